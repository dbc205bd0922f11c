/*
 * Wires macOS desktop events into the comparison GUI. On a Mac it points user.dir at the folder
 * holding pdfcgui.jar, sets Apple-specific Swing system properties and registers handlers on
 * java.awt.Desktop. Files and URIs opened through the OS fill the FileSelectionPanel, the first
 * going to the input slot and a further one to the output slot. Quit, Preferences and About menu
 * events become ActionEvents whose command is a TitleBarAction name, and they go to the given
 * WindowActionHandler, which decides what each does. On other systems the call returns without
 * changing anything.
 */
package com.inet.pdfc.handler;

import static com.inet.pdfc.Startup.LOGGER_GUI;

import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.FileSelectionPanel;
import com.inet.pdfc.gui.TitleBarAction;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.swing.JOptionPane;

/**
 * This is a handler for Mac-related actions, e.g. OSX-Handler.
 */
public class OsxDesktopHandler {

    /**
     * Sets the Menu Bar, the About Menu Item, and other relevant OS X JVM properties.
     *
     * @param fileSelect  the {@link FileSelectionPanel} where the selected files are stored.
     *                    This panel will be updated if the user selects other files
     * @param actionHandler the handler for the quit, preferences and about actions
     */
    public static void setupMacHandlers( final FileSelectionPanel fileSelect, final WindowActionHandler actionHandler) {
        //setup mac for drop and menu
        if (!OS.isMac()) {
            // Off macOS neither system properties nor Desktop handlers are touched.
            return;
        }
        // The code source location is the jar or class folder this class was loaded from. Any
        // failure here is only logged at debug level, so the rest of the setup still runs.
        try {
            //try to get the .jar file on mac
            File jarFile = IOFunctions.getFile(OsxDesktopHandler.class.getProtectionDomain().getCodeSource().getLocation());
            LOGGER_GUI.debug("Jar is at: " + jarFile.getCanonicalPath());
            // Only when running from pdfcgui.jar is user.dir moved to the jar's directory, so
            // relative paths resolve beside the jar rather than in the launch directory.
            if (jarFile.getName().equalsIgnoreCase("pdfcgui.jar")) {
                //we now have the file to the .jar (which might be in a .app file)
                System.setProperty("user.dir", jarFile.getParentFile().getCanonicalPath());
            } else {
                LOGGER_GUI.debug("Setting of new user.dir for OSX Application seems not to be needed.");
            }
        } catch (Exception e) {
            LOGGER_GUI.debug(e);
        }

        // These are set as system properties for the Mac look and feel to pick up;
        // useScreenMenuBar puts Swing menu bars into the macOS screen menu bar.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        // App title if no frame is opened
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "i-net PDFC");
        System.setProperty("com.apple.mrj.application.growbox.intrudes", "false");
        System.setProperty("com.apple.macos.smallTabs", "true");
        System.setProperty("com.apple.mrj.application.live-resize", "true");

        Desktop desktop = Desktop.getDesktop();
        LOGGER_GUI.debug("Registering OSX Handler");
        // One try covers all five registrations. If a setter throws, for example
        // UnsupportedOperationException when the platform lacks that action, the handlers after it
        // are not registered and the error is only logged at debug level.
        try {
            desktop.setOpenURIHandler( new OpenURIHandler() {
                @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - no user access possible." )
                @Override
                public void openURI( OpenURIEvent e ) {
                    LOGGER_GUI.debug( "Opening an URI on osx: " + e.getURI().toString() );
                    try {
                        // new File(URI) accepts only absolute file: URIs; any other URI throws and
                        // is reported through the error dialog below.
                        File file = new File( e.getURI() );
                        // Each URI fills the input slot while it is empty and otherwise overwrites
                        // the output slot, so a third URI replaces the second.
                        if( fileSelect.getInputFile() == null ) {
                            fileSelect.setInputFile( file );
                        } else {
                            fileSelect.setOutputFile( file );
                        }
                    } catch( Exception e1 ) {
                        LOGGER_GUI.error( e1.getMessage() );
                        ErrorDialog errorDialog = new ErrorDialog( null, "Error", e1.getLocalizedMessage(), null, JOptionPane.OK_OPTION );
                        errorDialog.setVisible( true );
                    }
                }
            });

            desktop.setOpenFileHandler( ( event ) -> {
                try {
                    List<File> files = event.getFiles();
                    LOGGER_GUI.debug( "Opening a bunch of files on osx:  size:" + files.size());
                    // A single file goes to the output slot when an input is already chosen; every
                    // other case takes the else branch.
                    if( files.size() < 2 && fileSelect.getInputFile() != null ) {
                        if( fileSelect.getInputFile() == null ) {
                            LOGGER_GUI.debug( "Setting first File only: " + files.get( 0 ) );
                            fileSelect.setInputFile( files.get( 0 ) );
                        } else {
                            LOGGER_GUI.debug( "Setting second File only: " + files.get( 0 ) );
                            fileSelect.setOutputFile( files.get( 0 ) );
                        }
                    } else {
                        // With two or more files the first two become input and output, and any
                        // further ones are ignored, so [a, b, c] gives input a and output b. An
                        // empty list makes get(0) throw, which is caught and shown in the error
                        // dialog.
                        LOGGER_GUI.debug( "Setting first File: " + files.get( 0 ) );
                        fileSelect.setInputFile( files.get( 0 ) );
                        if( files.size() >= 2 ) {
                            LOGGER_GUI.debug( "Setting second File: " + files.get( 1 ) );
                            fileSelect.setOutputFile( files.get( 1 ) );
                        }
                    }
                } catch( Exception e ) {
                    LOGGER_GUI.error( "Error while opening the file: " + e.getMessage() );
                    new ErrorDialog(null, "Error", e.getLocalizedMessage(), ExceptionDataFactory.createExceptionData(e), JOptionPane.OK_OPTION ).setVisible(true);
                }
            });

            // Quit, Preferences and About reuse the title bar command path: the command is a
            // TitleBarAction name that WindowActionHandler parses back with valueOf, and the file
            // panel is the event source.
            desktop.setQuitHandler((QuitEvent e, QuitResponse response) -> {
                actionHandler.actionPerformed(new ActionEvent( fileSelect, 0, TitleBarAction.CLOSE.name()));
            });

            desktop.setPreferencesHandler((PreferencesEvent e) -> {
                actionHandler.actionPerformed(new ActionEvent( fileSelect, 0, TitleBarAction.CONFIGURATION.name()));
            });

            desktop.setAboutHandler((AboutEvent e) -> {
                actionHandler.actionPerformed(new ActionEvent( fileSelect, 0, TitleBarAction.INFO.name()));
            });
        } catch( Throwable e ) {
            LOGGER_GUI.debug(e);
        }
    }
}
