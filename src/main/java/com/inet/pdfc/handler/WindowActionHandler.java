/*
 * Executes title bar commands for MainWindow and keeps the maximize button's command in step with
 * the window state. Commands arrive as ActionEvents whose command string is a TitleBarAction name,
 * from title bar buttons, macOS menu events and double clicks on the window. As a
 * WindowStateListener registered in the constructor, it remembers the state the window had before
 * it was iconified and swaps the maximize button between MAXIMIZE and NORMALIZE. setMaximizeButton
 * must be called before the frame reaches the normal or maximized state, or windowStateChanged
 * dereferences null.
 */
package com.inet.pdfc.handler;

import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.TitleBarAction;
import com.inet.pdfc.gui.WindowRegistration;
import com.inet.pdfc.gui.info.LicenseDialog;
import com.inet.pdfc.gui.configuration.ConfigurationDialog;
import com.inet.pdfc.gui.settings.ProfileSettings;
import com.inet.pdfc.gui.settings.SettingsSidebar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Handles the actions on the title bar of the main window.
 */
public class WindowActionHandler implements ActionListener, WindowStateListener {

    private final MainWindow frame;
    private SettingsSidebar settings;
    private JButton maximizeButton;
    /**
     * Extended state the frame had just before it was last iconified; 0 equals JFrame.NORMAL.
     */
    private int lastState = 0;

    public WindowActionHandler(MainWindow frame, SettingsSidebar settings) {
        this.frame = frame;
        this.settings = settings;
        this.frame.addWindowStateListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // valueOf throws IllegalArgumentException for a command that is not exactly a
        // TitleBarAction constant name, so every sender must pass one.
        TitleBarAction action = TitleBarAction.valueOf( e.getActionCommand() );

        switch (action) {
            case INFO:
                LicenseDialog.showLicenseDialog(frame);
                break;
            case CLOSE:
                // The title bar close follows the frame's configured close operation;
                // DO_NOTHING_ON_CLOSE falls to default and leaves the window open.
                switch(frame.getDefaultCloseOperation()) {
                    case JDialog.HIDE_ON_CLOSE: frame.setVisible(false); break;
                    case JDialog.DISPOSE_ON_CLOSE: frame.dispose(); break;
                    case JDialog.EXIT_ON_CLOSE: System.exit(0); break;
                    default:
                        break;
                }
                break;
            case CONFIG:
                // When the side panel is closed and the frame is not maximized, the sidebar is not
                // opened here. It is opened from onUnregister of a WindowRegistration, deferred
                // onto the event queue with invokeLater. Otherwise the command toggles the profile
                // settings page, closing it when it is already showing and opening it when it is
                // not.
                if (!frame.isPanelOpen() && frame.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
                    new WindowRegistration(frame) {
                        @Override
                        protected void onUnregister() {
                            SwingUtilities.invokeLater(() ->  {
                                settings.setOpen(true);
                            });
                        }
                    }.setRegistered(true);
                } else if(settings.isOpen() && settings.isSelected(ProfileSettings.class)) {
                    settings.setOpen(false);
                } else {
                    settings.openPanel(ProfileSettings.class);
                }
                break;
            case CONFIGURATION:
                ConfigurationDialog.showDialog(frame);
                break;
            case HELP:
                GUIUtils.openHelp(frame, settings.getPanelClass());
                break;
            case MAXIMIZE:
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                // storeGuiState follows each explicit maximize or normalize so the saved state
                // matches the window; minimizing is not stored.
                frame.storeGuiState();
                break;
            case NORMALIZE:
                frame.setExtendedState(JFrame.NORMAL);
                frame.storeGuiState();
                break;
            case MINIMIZE:
                frame.setExtendedState(JFrame.ICONIFIED);
                break;
        }
    }

    @Override
    public void windowStateChanged(WindowEvent e) {
        //remember the state the window had before it was iconified
        if(e.getNewState()== JFrame.ICONIFIED) {
            lastState = e.getOldState();
        }
        switch (e.getNewState()) {
            case JFrame.NORMAL:
                //when coming back from iconified, restore the state from before iconifying
                if(e.getOldState()==JFrame.ICONIFIED && lastState!=JFrame.NORMAL) {
                    // Example: a maximized window that is iconified stores lastState
                    // MAXIMIZED_BOTH. Restoring it to NORMAL calls
                    // setExtendedState(MAXIMIZED_BOTH), which fires this listener again and flips
                    // the button to NORMALIZE.
                    frame.setExtendedState(lastState);
                } else {
                    // The button command is replaced only when it differs, so repeated NORMAL
                    // events do not call setCommand again.
                    if (!TitleBarAction.MAXIMIZE.name().equals(maximizeButton.getActionCommand())) {
                        GUIUtils.setCommand(maximizeButton, TitleBarAction.MAXIMIZE, this);
                    }
                }
                break;
            case JFrame.MAXIMIZED_BOTH:
                if(!TitleBarAction.NORMALIZE.name().equals(maximizeButton.getActionCommand())) {
                    GUIUtils.setCommand(maximizeButton, TitleBarAction.NORMALIZE, this);
                }
                break;
        }
    }

    public void setMaximizeButton(JButton maximizeButton) {
        this.maximizeButton = maximizeButton;
    }
}
