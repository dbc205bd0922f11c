/*
 * Launches the Swing GUI that compares two PDF files. Before main runs, a static initializer sets
 * the look and feel, adds a shutdown hook that saves the window position, configures logging and
 * switches sorting to the legacy merge sort. main checks that the core library version matches the
 * GUI build, then on the event thread restores the frame position, loads two PDFs named on the
 * command line, checks the license, and starts the comparison worker only if both files were
 * accepted. showLicenseStatus may start verifyTrialLicense, whose worker calls showLicenseStatus
 * again with active set to true so a second failure ends in a dialog instead of another
 * activation.
 */
package com.inet.pdfc;

import com.inet.pdfc.LicenseInfo.LicenseCodes;
import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.DiffGroupImpl.LicenseException;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.gui.ProgressSlidePanel;
import com.inet.pdfc.gui.ResultBanner;
import com.inet.pdfc.gui.info.LicenseDialog;
import com.inet.pdfc.gui.info.LicenseDialog2;
import com.inet.pdfc.gui.info.LicenseDialog2.LicenseProblem;
import com.inet.pdfc.handler.MacAppHandlers;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.UIUtils;
import com.inet.pdfc.util.RsaUtils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Startup of the GUI to compare 2 pdf files.
 */
public class Startup {

    /** The Logger */
    private static final Logger ROOT_LOGGER = Logger.getRootLogger();
    /**
     * Used for startup messages, including a failure to open the log file. This matters because
     * configureLogger runs from the static initializer, before main.
     */
    private static final Logger STARTUP_LOG = Logger.getLogger( "PDFC-Startup" );

    static {
        // 1. Init the Look&Feel
        initLookAndFeel();

        // 2. Store the window location on exit
        registerShutdownHook();

        // 3. Initialize the Logging
        configureLogger();

        // 4. Use the legacy merge sort
        System.setProperty( "java.util.Arrays.useLegacyMergeSort", "true" );
    }

    public static void main( final String[] args ) throws Exception {
        if( isMac() ) {
            // On macOS, standard output is sent to a file, since the GUI has no visible console
            // there.
            System.setOut( new PrintStream( new File("/tmp/pdfc.log") ) );
        }

        // The GUI build string must equal the core library version exactly. Any difference shows a
        // blocking error dialog and throws before a window is built.
        final String versionGUI = "3.1.77";
        final String version = PDFC.getVersion( false, false );
        if( !version.equals( versionGUI ) ) {
            String error = ("The version of PDFC (" + version + ") and PDFCGui ( " + versionGUI + ") must not be different!");
            new ErrorDialog( (Frame)null, "Error", error, null, 0 ).setVisible( true );
            throw new IllegalStateException( error );
        }

        // All frame and dialog work runs on the Swing event thread. main returns right after
        // queueing this task.
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                LicenseInfo info = null;
                AnimatedFrame frame = Repository.get( AnimatedFrame.class );
                frame.pack();

                Properties guiProps = Repository.get( GuiConstants.guiPropsKey );
                // frame.x and frame.y are written by the shutdown hook on the previous exit. They
                // are checked before the frame becomes visible, so the window appears directly at
                // its saved place, kept on screen by GuiUtils.clampToScreen. With no saved
                // position, the frame is centered.
                if( guiProps.containsKey( "frame.x" ) ) {
                    int x = Integer.valueOf( guiProps.getProperty( "frame.x" ) );
                    int y = Integer.valueOf( guiProps.getProperty( "frame.y" ) );
                    Rectangle frameBounds = frame.getBounds();
                    frameBounds.x = x;
                    frameBounds.y = y;
                    GuiUtils.clampToScreen( frame, frameBounds );
                    frame.setBounds( frameBounds );
                } else {
                    frame.centerOnScreen();
                }

                frame.setVisible( true );
                frame.setResizable( true );
                // Files are put into the compare panel before the license check, but the worker is
                // only started after it. For example, passing "a.pdf b.pdf" fills both panels and
                // start becomes true.
                boolean start = applyCommandLineFiles( args );
                try {
                    info = LicenseChecker.getLicense();
                    showLicenseStatus( info, false );
                } catch( Throwable t ) {
                    // If reading or showing the license throws, the generic license dialog opens
                    // with whatever info was read; this is null if getLicense itself failed.
                    LicenseDialog.show( info );
                }
                if( start ) {
                    Repository.get( GuiConstants.workerKey ).start();
                }
            }
        } );

    }

    /**
     * The Mac bindings run after UIUtils.initUI, so they change the text input maps that UIManager
     * holds after that call. Command+C, V, X and A are mapped to the standard copy, paste, cut and
     * select-all actions for text fields and text areas.
     */
    private static void initLookAndFeel() {
        UIUtils.initUI();

        if( isMac() ) {
            MacAppHandlers.init();

            InputMap textMap = (InputMap)UIManager.get( "TextField.focusInputMap" );
            textMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.META_DOWN_MASK ), "copy-to-clipboard" );
            textMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.META_DOWN_MASK ), "paste-from-clipboard" );
            textMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_X, InputEvent.META_DOWN_MASK ), "cut-to-clipboard" );
            textMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_A, InputEvent.META_DOWN_MASK ), "select-all" );

            textMap = (InputMap)UIManager.get( "TextArea.focusInputMap" );
            textMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.META_DOWN_MASK ), "copy-to-clipboard" );
            textMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.META_DOWN_MASK ), "paste-from-clipboard" );
            textMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_X, InputEvent.META_DOWN_MASK ), "cut-to-clipboard" );
            textMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_A, InputEvent.META_DOWN_MASK ), "select-all" );
        }
    }

    /**
     * Saves the frame location into the shared GUI properties, then writes them to file, so the
     * next start can restore the position in main.
     */
    private static void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook( new Thread() {

            @Override
            public void run() {
                // This thread is built without a Runnable, so super.run() does nothing here.
                super.run();
                AnimatedFrame window = Repository.get( AnimatedFrame.class );
                Point loc = window.getLocation();
                Properties props = Repository.get( GuiConstants.guiPropsKey );
                props.put( "frame.x", String.valueOf( loc.x ) );
                props.put( "frame.y", String.valueOf( loc.y ) );

                Repository.storeGUIConfigurationToFile();
            }
        } );
    }

    /**
     * Configures the root logger with a console appender and sets the log level. If {@link PDFCProperty#LOG_FILE log.file} is set,
     * a file appender is used instead of the console appender. Setting of {@link PDFCProperty#LOG_LEVEL log.level} should look like 'INFO', 'DEBUG', ...
     */
    public static void configureLogger() {
        // The console appender is added first, so messages are still logged if the log file cannot
        // be used.
        PatternLayout layout = new PatternLayout( "%-5p %20.20c{1} %d{ISO8601}: %m%n" );
        ConsoleAppender consoleAppender = new ConsoleAppender( layout );
        ROOT_LOGGER.addAppender( consoleAppender );

        DefaultConfiguration configuration = Repository.get( DefaultConfiguration.class );

        String logFile = configuration.getString( PDFCProperty.LOG_FILE );
        if( logFile != null && !logFile.isEmpty() ) {
            try {
                // Opening and closing the stream creates or truncates the file, which shows it is
                // writable before the console appender is replaced. The FileAppender also
                // overwrites the file rather than appending.
                new FileOutputStream( logFile ).close();
                ROOT_LOGGER.addAppender( new FileAppender( layout, logFile, false ) );
                ROOT_LOGGER.removeAppender( consoleAppender );
            } catch( IOException e ) {
                STARTUP_LOG.error( "Cannot log to file:" + logFile, e );
            }
        }
        // Level.toLevel falls back to DEBUG when the configured value is missing or not a known
        // level name.
        ROOT_LOGGER.setLevel( Level.toLevel( configuration.getString( PDFCProperty.LOG_LEVEL ) ) );
    }

    private static void showLicenseStatus( LicenseInfo info, boolean active ) {
        // A null info counts as STATE_UNKNOWN, so the licensed check fails and the next branch
        // handles it as not activated.
        int licenseState = info != null ? info.getState() : LicenseCodes.STATE_UNKNOWN;
        if( (licenseState == LicenseCodes.STATE_LICENSED) || (licenseState == LicenseCodes.STATE_LICENSED_ALT) ) {
            // Licensed
            return;
        } else if( info == null || info.getState() == LicenseCodes.LT || info.getState() == LicenseCodes.EX && info.getVersion() < 3 ) {
            // Not activated, try to activate.
            if( !active ) {
                // When active is true, this branch does nothing and control falls through to
                // LicenseDialog.show. This ends the cycle after one activation attempt.
                verifyTrialLicense();
                return;
            }
        } else if( info.getState() == LicenseCodes.EX ) {
            // Expired
            new LicenseDialog2( Repository.get( AnimatedFrame.class ), "License.Gui.LicenseProblem", info, LicenseProblem.Expired ).setVisible( true );
            return;
        } else if( info.getState() == LicenseCodes.STATE_PERPETUAL_VERSION_EXPIRED ) {
            // Version expired
            new LicenseDialog2( Repository.get( AnimatedFrame.class ), "License.Gui.LicenseProblem", info, LicenseProblem.ExpiredVersion ).setVisible( true );
            return;
        } else if( info.getState() == LicenseCodes.STATE_BETA_EXPIRED ) {
            // Beta expired
            new LicenseDialog2( Repository.get( AnimatedFrame.class ), "License.Gui.LicenseProblem", info, LicenseProblem.ExpiredBeta ).setVisible( true );
            return;
        }
        LicenseDialog.show( info );
    }

    /**
     * The progress panel is shown on the event thread before the worker starts. The worker's
     * result comes back through done(), which calls showLicenseStatus with active set to true.
     */
    private static void verifyTrialLicense() {

        final ProgressSlidePanel progressPanel = Repository.get( ProgressSlidePanel.class );
        progressPanel.showProgress();
        progressPanel.setText( Messages.getMsg("License.Gui.Trial.verify") );

        new SwingWorker<LicenseInfo, Void>() {

            // Written by activateTrial on the worker thread and read in done(). It stays true
            // unless storeLicense returns false.
            private boolean scopeValid = true;

            protected LicenseInfo activateTrial() throws Exception {
                // that part should be executed in a second thread
                PDFCLicenseResponse response = LicenseChecker.requestTrialActivation();
                String msg;
                Color c;
                long wait = 500;
                LicenseInfo info;
                // A null response is turned into an INVALID LicenseInfo scoped to this machine's
                // hardware key. This lets done() pass a non-null info on to showLicenseStatus.
                if( response == null ) {
                    msg = Messages.getMsg("License.Invalid");
                    c = ResultBanner.redColors[0];
                    info = new LicenseInfo();
                    info.setState( LicenseCodes.STATE_INVALID );
                    info.setScope( LicenseChecker.getInstance().getHardwareKey() );
                } else {
                    String licenseKeyEncrypted = response.getLicenseKeyEncrypted();
                    String licenseKey = RsaUtils.rsaClientDecrypt( licenseKeyEncrypted );
                    info = LicenseChecker.getInstance().decodeLicense( licenseKey, null );
                    try {
                        try {
                            // A BackingStoreException from storing the key is rethrown as a
                            // LicenseException. The catch below then shows its message in red,
                            // just like a verification failure.
                            scopeValid = LicenseChecker.getInstance().storeLicense( licenseKeyEncrypted, info.getLicenseType(), info.getVersion() );
                        } catch( BackingStoreException e ) {
                            throw new LicenseException( Messages.getMsg("License.FailedToWrite", e.getMessage() ) );
                        }
                        DiffGroupImpl.verifyLicense( info, false, false );
                        msg = Messages.getMsg("License.Gui.Trial.verifyed", Integer.toString( info.getDaysLeft() ) );
                        c = ResultBanner.greenColors[0];
                        wait = 2000;
                    } catch( LicenseException lE ) {
                        msg = lE.getMessage();
                        c = ResultBanner.redColors[0];
                    }
                }
                progressPanel.setText( msg );
                progressPanel.setBackground( c );

                // The result message stays visible for 500 ms by default, or for 2000 ms after a
                // successful trial, before done() runs.
                Thread.sleep( wait );

                return info;
            }

            @Override
            protected void done() {
                AnimatedFrame owner = Repository.get( AnimatedFrame.class );
                try {
                    // get() wraps any exception from activateTrial in an ExecutionException, so
                    // the message is taken from its cause. An IOException opens the activation
                    // dialog without a message text; any other cause passes its message to the
                    // dialog.
                    showLicenseStatus( get(), true );
                } catch( Exception e ) {
                    Throwable cause = e.getCause();
                    progressPanel.setText( cause.getMessage() );
                    progressPanel.setBackground( ResultBanner.redColors[0] );
                    e.printStackTrace();
                    LicenseDialog2 errorDialog;
                    if( cause instanceof IOException ) {
                        errorDialog = new LicenseDialog2( owner, "License.Gui.ActivationError", null, LicenseProblem.AutoActivatonError );
                    } else {
                        errorDialog = new LicenseDialog2( owner, "License.Gui.ActivationError", LicenseProblem.AutoActivatonError, cause.getMessage() );
                    }
                    errorDialog.setVisible( true );
                }
                // The license is read again after the dialogs, whether activation succeeded or
                // not. The progress panel is only hidden when isLicenseActive accepts the fresh
                // state.
                LicenseInfo license = LicenseChecker.getLicense();
                if( isLicenseActive( license ) ) {
                    progressPanel.setBackground( ResultBanner.greenColors[0] );
                    progressPanel.hideProgress();
                    if( !scopeValid ) {
                        new ErrorDialog( owner, Messages.getMsg("License.WrongScope.Title"), Messages.getMsg("License.WrongScope.Body"), null,
                            1 ).setVisible( true );
                    }
                }
            }

            @Override
            protected LicenseInfo doInBackground() throws Exception {
                return activateTrial();
            }

        }.execute();
    }

    /**
     * Unlike the first check in showLicenseStatus, LT also counts as active here. So a trial
     * license in state LT hides the progress panel after activation.
     */
    private static boolean isLicenseActive( LicenseInfo license ) {
        int licenseState = license != null ? license.getState() : LicenseCodes.STATE_UNKNOWN;
        return (licenseState == LicenseCodes.STATE_LICENSED) || (licenseState == LicenseCodes.STATE_LICENSED_ALT) || licenseState == LicenseCodes.LT;
    }

    /**
     * Initialize the GUI according to the parameters from the command line as file names.
     *
     * @param args The first parameters is the file for the left panel and the second for the right panel.
     * @return true if the GUI initialized with the PDF-Files in the left and the right panel and the processing can be started.
     */
    private static boolean applyCommandLineFiles( final String[] args ) {
        boolean filesOK = false;
        try {
            // Fewer than two arguments means no files are set at all. Arguments after the second
            // are ignored.
            if( args.length < 2 ) {
                return false;
            }
            ComparePanel comparePanel = Repository.get( ComparePanel.class );
            if( comparePanel == null ) {
                STARTUP_LOG.error( "Initialization according to the command line parameters failed, starting with defaults." );
                return false;
            }
            File file1 = new File( args[0] );
            // filesOK becomes true only if the first file is a PDF, and it is reset to false if
            // the second is not. For example, "notes.txt b.pdf" still puts b.pdf in the right
            // panel, but returns false, so no comparison starts.
            if( GuiUtils.isPdfFile( file1 ) ) {
                comparePanel.setFromFile( file1 );
                filesOK = true;
                STARTUP_LOG.info( Messages.getMsg( "Status.SettingFirstFile", file1 ) );
            } else {
                STARTUP_LOG.error( Messages.getMsg( "Error.ParamNotAPDFFile", file1 ) );
            }

            file1 = new File( args[1] );
            if( GuiUtils.isPdfFile( file1 ) ) {
                comparePanel.setToFile( file1 );
                STARTUP_LOG.info( Messages.getMsg( "Status.SettingSecondFile", file1 ) );
            } else {
                filesOK = false;
                STARTUP_LOG.error( Messages.getMsg( "Error.ParamNotAPDFFile", file1 ) );
            }
        } catch( Exception e ) {
            STARTUP_LOG.error( "Cannot start i-net PDFC with parameters \"" + Arrays.toString( args ) + "\": " + e.getMessage() );
            STARTUP_LOG.warn( e );
        }
        return filesOK;
    }

    /**
     * Check if this application run on OSX
     *
     * @return true if we run on Mac OSX
     */
    public static boolean isMac() {
        // The os.name property is matched case-insensitively against "mac".
        return (System.getProperty( "os.name" ).toLowerCase().indexOf( "mac" ) >= 0);
    }
}
