package com.inet.pdfc.handler;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.gui.ToolbarIcon;
import com.inet.pdfc.gui.info.LicenseDialog;
import com.inet.pdfc.gui.settings.SettingsBar;
import com.inet.pdfc.gui.settings.SettingsPanel2;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.WindowConstants;

/**
 * This Action handler is registered to all exit, informational and mode
 * controlling buttons. It is also a {@link WindowStateListener} of the
 * {@link AnimatedFrame}: it restores the state the frame had before it was
 * minimized and keeps the maximize button in sync with the frame state.
 */
public class WindowActionHandler implements ActionListener, WindowStateListener {

    private final AnimatedFrame frame;
    /**
     * Holds the state the frame had before it was iconified, so restoring from minimized can go
     * back to maximized. It starts as NORMAL.
     */
    private int savedState = Frame.NORMAL;

    /**
     * Creates a new {@link WindowActionHandler} and registers it as window
     * state listener of the frame.
     * 
     * @param frame
     *            the frame used to exit and to maximize/minimize
     */
    public WindowActionHandler(AnimatedFrame frame) {
        this.frame = frame;
        // The handler registers itself here, so a second handler for the same frame would get
        // every state event twice.
        frame.addWindowStateListener(this);
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent event ) {

        // valueOf throws IllegalArgumentException for a command that is not a ToolbarIcon constant
        // name. Every button bound to this handler therefore needs such a name as its action
        // command.
        ToolbarIcon button = ToolbarIcon.valueOf(event.getActionCommand());

        switch( button ) {

        case INFO:
            LicenseDialog.showInfoDialog();
            break;
        case CLOSE:
            // CLOSE follows the frame's default close operation, so the button behaves like the
            // window's own close control.
            switch( frame.getDefaultCloseOperation() ) {
            case WindowConstants.EXIT_ON_CLOSE:
                System.exit(0);
                break;
            case WindowConstants.DISPOSE_ON_CLOSE:
                frame.dispose();
                break;
            case WindowConstants.HIDE_ON_CLOSE:
                frame.setVisible(false);
                break;
            default:
                // DO_NOTHING_ON_CLOSE is not handled here
                break;
            }
            break;
        case CONFIG:
            // An expanded or maximized frame toggles the settings panel in place. Otherwise a
            // DetachHandler is registered, which opens the settings bar once the frame has been
            // detached.
            if (frame.isExpanded() || frame.getExtendedState() == Frame.MAXIMIZED_BOTH) {
                SettingsBar m = Repository.get(SettingsBar.class);
                if (m.isOpen() && m.isSelected(SettingsPanel2.class)) {
                    m.setOpen(false);
                } else {
                    m.removePanel(SettingsPanel2.class);
                }
            } else {
                // neither expanded nor maximized
                DetachHandler d = new DetachHandler(this);
                d.setRegistered(true);
            }
            break;
        case HELP:
            // Throwable is caught so a missing help file or a failed browser launch only prints a
            // stack trace and never leaves the event handler. On Mac the URI is opened even when
            // the file does not exist.
            try {
                String helpName = resolveDocumentPath("index.html");
                File file = new File(helpName);
                if (file.exists()) {
                    GuiUtils.browseUri(file.toURI());
                } else if (Startup.isMac()) {
                    GuiUtils.browseUri(file.toURI());
                } else {
                    throw new IllegalArgumentException("Missing help file 'regex.html'");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            break;
        case MAXIMIZE:
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
            break;
        case NORMALIZE:
            frame.setExtendedState(Frame.NORMAL);
            break;
        case MINIMIZE: 
            frame.setExtendedState(Frame.ICONIFIED);
            break;
        default:
            break;
        }
    }

    /**
     * Resolves the path of a file in the GUI documentation folder. On Mac the
     * folder is searched next to the jar. If the file does not exist there,
     * the parent folders of the code source are searched.
     * 
     * @param fileName
     *            of the resource
     * @return resolved file path
     */
    public static String resolveDocumentPath( String fileName ) {
        // Relative path, resolved against the working directory unless one of the searches below
        // replaces it.
        String home = "documentation/gui/" + fileName;
        if (Startup.isMac()) {
            String name = "";
            try {
                // The URL of the class's own resource gives the jar location. "%20" is turned back
                // into spaces so the path can be used as a file name. Example:
                // "jar:file:/a/b/pdfc.jar!/com/inet/pdfc/Startup.class" gives
                // "/a/b/documentation/gui/index.html".
                name = WindowActionHandler.class.getResource("/com/inet/pdfc/Startup.class").toURI().toString()
                        .replaceAll("%20", " ");
            } catch (URISyntaxException e) {
                // If this fails, name stays empty, indexOf returns -1 and home stays relative.
                e.printStackTrace();
            }

            int index = name.indexOf(".jar");
            if (index != -1) {
                String jarPath = name.substring(0, index);
                String folder = jarPath.substring(0, jarPath.lastIndexOf('/') + 1);
                home = folder + home;

                if (home.startsWith("jar:file:")) {
                    home = home.substring("jar:file:".length());
                }
            }
        }
        if (!(new File(home)).exists()) {
            // search the parent folders of the code source
            try {
                File f = new File(WindowActionHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                // Walks up from the code source to the nearest folder named java, dotnet or bin.
                // The path inside that folder is returned without checking that the file exists.
                // If no such folder is found, the relative path is returned.
                while (f != null && !"java".equals(f.getName()) && !"dotnet".equals(f.getName()) && !"bin".equals(f.getName())) {
                    f = f.getParentFile();
                }
                if (f == null) {
                    return home;
                }
                return new File(f, "documentation/gui/" + fileName).getAbsolutePath();
            } catch (URISyntaxException e) {
                // do nothing
            }
        }
        return home;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.WindowStateListener#windowStateChanged(java.awt .event.WindowEvent)
     */
    @Override
    public void windowStateChanged( WindowEvent event ) {

        // remember the state before minimizing to restore it later
        if (event.getNewState() == Frame.ICONIFIED) {
            // Only a change into ICONIFIED records the old state. Later changes leave savedState
            // as it is.
            savedState = event.getOldState();
        }

        JButton maximize = Repository.get(GuiConstants.maximizeButtonKey);

        switch( event.getNewState() ) {

        case Frame.NORMAL:
            // When de-iconified to NORMAL from a saved non-normal state, that state is applied
            // again. This fires another state event, which then goes through the MAXIMIZED_BOTH
            // branch.
            if (event.getOldState() == Frame.ICONIFIED && savedState != Frame.NORMAL) {
                frame.setExtendedState(savedState);
            } else {
                // The maximize button toggles between MAXIMIZE and NORMALIZE. It is rebound only
                // when its command differs, so repeated events do not bind it again.
                if (!ToolbarIcon.MAXIMIZE.name().equals(maximize.getActionCommand())) {
                    GuiUtils.bindAction(maximize, ToolbarIcon.MAXIMIZE, this);
                }
            }
            break;
        case Frame.MAXIMIZED_BOTH:
            if (!ToolbarIcon.NORMALIZE.name().equals(maximize.getActionCommand())) {
                GuiUtils.bindAction(maximize, ToolbarIcon.NORMALIZE, this);
            }
            break;
        default:
            break;
        }
    }

}
