/*
 * Connects macOS application events to the comparison window: files and URIs opened with the app
 * fill the compare panel's from and to slots, while the Quit, Preferences and About menu items are
 * sent as toolbar commands to the WindowActionHandler held in the Repository. init must run after
 * the ComparePanel and WindowActionHandler are in the Repository, because each handler looks them
 * up when its event arrives. Every handler is registered inside a single try, and anything thrown
 * while registering is swallowed, so startup goes on without them.
 */
package com.inet.pdfc.handler;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.OpenURIHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.inet.lib.core.OS;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.ToolbarIcon;
import com.inet.report.ReportHelper;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * MacAppHandlers deals with changes on Mac. The Mac System offers the
 * opportunity to reply to special events like files opened in with the app or
 * the "Exit" menu item. If this events occure, we do what they say.
 */
public class MacAppHandlers {

    private static final Logger logger = Logger.getLogger("PDFC-Startup"); //$NON-NLS-1$

    /**
     * Initialize the mac handlers.
     */
    public static void init() {
        // On any other system nothing is registered, so the com.apple.eawt handlers are set up
        // only on a Mac.
        if (!OS.isMac())
            return;

        // Create the Application
        final Application application = Application.getApplication();
        ReportHelper.debug("Registering OSX Handler");

        // Catching Throwable also covers errors from the Apple classes at run time, such as a
        // NoClassDefFoundError, and not just exceptions.
        try {
            // open URIs passed to the application
            application.setOpenURIHandler(new OpenURIHandler() {

                @Override
                public void openURI( AppEvent.OpenURIEvent e ) {
                    logger.debug("Opening an URI on osx: " + e.getURI().toString()); //$NON-NLS-1$
                    try {
                        ComparePanel comparePanel = Repository.get(ComparePanel.class);
                        File f = new File(e.getURI());
                        // The first URI fills the empty from slot; after that, each further URI
                        // goes to the to slot and replaces any file already there.
                        if (comparePanel.getFromFile() == null)
                            comparePanel.setFromFile(f);
                        else
                            comparePanel.setToFile(f);
                    } catch (final Exception ex) {
                        logger.error(ex.getMessage());
                        // The dialog has no parent frame, because the event can arrive before a
                        // frame exists.
                        new ErrorDialog((Frame) null, "Error", ex.getLocalizedMessage(), null, 0).setVisible(true); //$NON-NLS-1$
                    }
                }

            });

            // open files passed to the application
            application.setOpenFileHandler(new OpenFilesHandler() {

                @Override
                public void openFiles( AppEvent.OpenFilesEvent event ) {
                    try {
                        List<File> files = event.getFiles();
                        logger.debug("Opening a bunch of files on osx:  size:" + files.size()); //$NON-NLS-1$

                        ComparePanel comparePanel = Repository.get(ComparePanel.class);
                        // When one file comes in and a from file is already set, that file goes to
                        // the to slot. Otherwise the first file replaces the from file and a
                        // second file, if given, replaces the to file.
                        if (files.size() < 2 && comparePanel.getFromFile() != null) {
                            if (comparePanel.getFromFile() == null) {
                                logger.debug("Setting first File only: " + files.get(0)); //$NON-NLS-1$
                                comparePanel.setFromFile(files.get(0));
                            } else {
                                logger.debug("Setting second File only: " + files.get(0)); //$NON-NLS-1$
                                comparePanel.setToFile(files.get(0));
                            }
                        } else {
                            // An empty list reaches files.get(0), which throws; the catch below
                            // then logs the error and shows a dialog.
                            logger.debug("Setting first File: " + files.get(0)); //$NON-NLS-1$
                            comparePanel.setFromFile(files.get(0));
                            if (files.size() >= 2) {
                                logger.debug("Setting second File: " + files.get(1)); //$NON-NLS-1$
                                // Any files after the second are ignored.
                                comparePanel.setToFile(files.get(1));
                            }
                        }
                    } catch (final Exception e) {
                        logger.error("Error while opening the file: " + e.getMessage()); //$NON-NLS-1$
                        new ErrorDialog((Frame) null, "Error", e.getLocalizedMessage(), e, 0).setVisible(true); //$NON-NLS-1$
                    }
                }
            });

            // Make the icon behave on quit
            application.setQuitHandler(new QuitHandler() {

                @Override
                public void handleQuitRequestWith( AppEvent.QuitEvent event, QuitResponse response ) {
                    // Quit runs the same CLOSE command as the toolbar button, so the frame's
                    // default close operation decides whether the app exits, disposes the frame or
                    // hides it.
                    Repository.<WindowActionHandler>get(WindowActionHandler.class).actionPerformed(
                            new ActionEvent(this, 0, ToolbarIcon.CLOSE.name()));
                }
            });

            // Make the icon behave on config
            application.setPreferencesHandler(new PreferencesHandler() {

                @Override
                public void handlePreferences( AppEvent.PreferencesEvent event ) {
                    // Preferences runs CONFIG, which toggles the settings bar when the frame is
                    // expanded or maximized and otherwise opens it after the frame is detached.
                    Repository.<WindowActionHandler>get(WindowActionHandler.class).actionPerformed(
                            new ActionEvent(this, 0, ToolbarIcon.CONFIG.name()));
                }
            });

            // Make the icon behave on info
            application.setAboutHandler(new AboutHandler() {

                @Override
                public void handleAbout( AppEvent.AboutEvent event ) {
                    // About runs INFO, which shows the license information dialog.
                    Repository.<WindowActionHandler>get(WindowActionHandler.class).actionPerformed(
                            new ActionEvent(this, 0, ToolbarIcon.INFO.name()));
                }
            });
        } catch (Throwable e) {
            // ignore
        }
    }

}
