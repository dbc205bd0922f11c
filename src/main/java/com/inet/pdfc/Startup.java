/*
 * Starts the Swing comparison GUI: main marks the "pdfc.gui" plugin as activated, then builds
 * Startup on the event thread, which shows a splash screen and hands the real work to a background
 * "initializer" thread. That thread configures logging, plugins, UI and profiles, enforces the
 * version and parser-plugin checks, applies a "-c" profile argument, builds and places the main
 * window, applies the license, registers a shutdown hook that saves the window position and
 * finally opens up to two PDFs from the command line. The mainFrame field is shared by the
 * initializer, the shutdown hook and openStartupFiles, so those helpers rely on it being set
 * first. A RuntimeException or Error that escapes the inner handlers ends the process with exit
 * code 1.
 */
package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.lib.core.OS;
import com.inet.lib.json.Json;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.ProgressDisplayer;
import com.inet.pdfc.gui.animation.SplashScreen;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.info.LicenseDialog;
import com.inet.pdfc.gui.info.LicenseErrorDialog;
import com.inet.pdfc.gui.plugin.PDFCGuiPlugin;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.permissions.PdfcLoginProcessor;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.presenter.Preview;
import com.inet.pdfc.ui.PDFCFileChooserFactory;
import com.inet.pdfc.ui.UIUtils;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;
import com.inet.swing.LaF;
import com.inet.usersandgroups.api.user.UserAccount;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;

/**
 * Shows a splashscreen and starts initialization while display the progress in a progress bar.
 * Its also checks the java and PDFC version an perforom other checks.
 */
@InternalApi
public class Startup {

    /**
     * Logger named "PDFC-GUI", also used by LoggingConfigurator; the static block below registers
     * the same name with CoreLoggers.
     */
    public static final Logger LOGGER_GUI = LogManager.getLogger("PDFC-GUI");

    static {
        CoreLoggers.addLoggers(new String[]{"PDFC-GUI"});
        // Set at class load and again at the start of the initializer thread.
        AbstractStructureProvider.IS_DESIGNER = true;
        try {
            // The spec version is parsed as a double, e.g. "17" gives 17.0 and passes, while "23"
            // gives 23.0 and triggers the too-new message; a non-numeric value throws and is only
            // printed by the catch below. In every case startup continues after the message.
            AccessController.doPrivileged((PrivilegedAction<String>) () -> {
                String javaVersionString = System.getProperty("java.vm.specification.version");

                double javaVersion = Double.parseDouble(javaVersionString);

                String message = null;
                if (javaVersion < 17) {
                    message = "Your Java version " + javaVersionString
                            + " is too old. Please try a newer version of Java. The minimum version is 17"
                            + "\nCurrent Java installation directory: " + System.getProperty("java.home");
                } else if (javaVersion >= 23) {
                    message = "Your Java version " + javaVersionString
                            + " is too new and has never been tested with this software. Please update to the latest version of the product or switch to Java version 22"
                            + "\nCurrent Java installation directory: " + System.getProperty("java.home");
                }
                if (message != null) {
                    // Headless runs get the text on stderr; otherwise a modal dialog blocks class
                    // initialization until it is dismissed.
                    if (GraphicsEnvironment.isHeadless()) {
                        System.err.println(message);
                    } else {
                        JOptionPane.showMessageDialog(null, message, "Setup Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
                return null;
            });
        } catch (Throwable e) {
            e.printStackTrace(System.err);
        }
    }
    /**
     * Null until the initializer creates the window; the shutdown hook, openStartupFiles and the
     * final block all read it.
     */
    private MainWindow mainFrame;

    /**
     * Constructor of the Startup class. It sests up all gui environment, runs the checks
     * and opens the main window.
     *
     * @param args application arguments.
     * @param plugin the gui plugin.
     */
    public Startup(String[] args, PDFCGuiPlugin plugin) {
        // Runs on the event thread (main uses invokeLater); the splash is shown here and the heavy
        // work goes to a separate thread so the event thread is not blocked while progress is
        // painted.
        SplashScreen splash = new SplashScreen();
        splash.show(Msg.getMsg("Gui.dialog.title"));

        Runnable init = new Runnable() {
            @Override
            public void run() {
                try {
                    AbstractStructureProvider.IS_DESIGNER = true;

                    splash.setCurrentProgress(15, ProgressDisplayer.State.NORMAL);

                    // configure logging
                    PDFCCorePlugin.setLogLevel(LogLevel.INFO);
                    boolean loggingConfigured;
                    // First attempt uses "pdfcgui.log" relative to the working directory, because
                    // the persistence folder is not known until the plugin manager is initialized.
                    File logFolder = new File("pdfcgui.log");
                    loggingConfigured = LoggingConfigurator.setupLogging(logFolder);
                    splash.setCurrentProgress(50, ProgressDisplayer.State.NORMAL);

                    PluginManager.initConditionally();
                    // because the log file is on the savedPersistenceFolder and this is not available on start of the logging we replace the logging config
                    Persistence persistence = Persistence.getInstance();

                    // The retry inside the persistence folder happens only if the first attempt
                    // failed and persistence is file-based; the result of the second attempt is
                    // ignored.
                    if (!loggingConfigured && persistence instanceof FilePersistence) {
                        logFolder = new File(((FilePersistence) persistence).getPersistenceFolder().toFile(), "pdfcgui.log");
                        LoggingConfigurator.setupLogging(logFolder);
                    }
                    splash.setCurrentProgress(60, ProgressDisplayer.State.NORMAL);

                    //config UI
                    UIUtils.initUI();

                    GUIUtils.migrateOldProfiles();
                    GUIUtils.activateNotificationSettings();
                    splash.setCurrentProgress(65, ProgressDisplayer.State.NORMAL);

                    // activate the legacy merge sort algorithm
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

                    try {
                        // "lastConfig" holds the GUID string of the last used profile; if nothing
                        // matches, no profile is set, and the loop does not break, so the last
                        // match wins.
                        String profileUsed = ProfileManager.getSettings().getProperty("lastConfig");
                        for (ProfilePersistence config : GUIUtils.getAllConfiguration()) {
                            if (config.getGUID().toString().equals(profileUsed)) {
                                ProfileManager.setPersistence(config);
                            }
                        }
                    } catch (IOException ioe) {
                        String error = Msg.getMsg("Gui.setting.error.configurationread.failed");
                        ErrorDialog dialog = new ErrorDialog(null, "Error", error, null, 0);
                        dialog.setVisible(true);
                    }
                    splash.setCurrentProgress(70, ProgressDisplayer.State.NORMAL);

                    // initialize the preview engine in background once the plugin manager is initialized
                    Thread previewPresenterLoader = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ServerPluginManager pm = ServerPluginManager.getInstance();
                                // wait for server init
                                while (pm.getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
                                    Thread.sleep(500);
                                }
                                Preview preview = PluginManager.getSingleInstance(Preview.class);
                                preview.initEngine();
                            } catch (Throwable t) {
                                LOGGER_GUI.error(Msg.getMsg("Gui.preview.error.engine"));
                                LOGGER_GUI.error(t);
                            }
                        }
                    });
                    previewPresenterLoader.setDaemon(true);
                    previewPresenterLoader.start();
                    splash.setCurrentProgress(75, ProgressDisplayer.State.NORMAL);

                    // check version of pdfc and pdfcgui
                    Version guiVersion = ServerPluginManager.getInstance().getPluginDescription("pdfc.gui").getVersion();
                    Version pdfcVersion = new Version(PDFC.getVersion(false, false));

                    // Exact equality is required; a mismatch shows a dialog and then throws, which
                    // the outer catch turns into exit code 1.
                    if (guiVersion.compareTo(pdfcVersion) != 0) {
                        String message = "The version of PDFC (" + pdfcVersion + ") and PDFCGui ( " + guiVersion + ") must not be different!";
                        ErrorDialog ed = new ErrorDialog(null, "Error", message, null, 0);
                        ed.setVisible(true);
                        throw new IllegalStateException(message);
                    }

                    //check parser plugins
                    if (PluginManager.get(DocumentFactory.class).size() == 0) {
                        String error1 = Msg.getMsg("Error.MissingParserPlugin");
                        ErrorDialog d1 = new ErrorDialog(null, Msg.getMsg("Error.Title.Error"), error1, null, 0);
                        d1.setVisible(true);
                        throw new IllegalStateException(error1);
                    }
                    splash.setCurrentProgress(80, ProgressDisplayer.State.NORMAL);

                    // check required plugins
                    checkPlugins();
                    splash.setCurrentProgress(85, ProgressDisplayer.State.NORMAL);

                    // migrate old configuration from file
                    migrateLegacyConfig();

                    //activate config if a "-c" exist before the main window opens.
                    String[] remainingArgs = loadConfigArgument(args);

                    // set the login processor for all threads
                    LoginProcessor.setCurrentForAllThreads(new PdfcLoginProcessor());

                    // Stays null if reading the license model throws, in which case the license
                    // dialog below receives null.
                    LicenseModel model = null;
                    splash.setCurrentProgress(100, ProgressDisplayer.State.NORMAL);
                    // Show the main window
                    try {

                        // Any Throwable while building or showing the window shows an error dialog
                        // and returns without exiting the JVM; the shutdown hook and startup files
                        // are then skipped.
                        mainFrame = new MainWindow();
                        if (LaF.FILECHOOSERFACTORY instanceof PDFCFileChooserFactory) {
                            ((PDFCFileChooserFactory) LaF.FILECHOOSERFACTORY).setOwnerFrame(mainFrame);
                        }

                        // Notifications raised before the window exists are flushed once it is
                        // visible.
                        plugin.getSwingNotificationDispatcher().setParentWindow(mainFrame);

                        // now open the main window and center it, for reach it to the saved place.
                        mainFrame.pack();

                        Properties settings = ProfileManager.getSettings();

                        // Coordinates come from the shutdown hook; a saved (0,0) is treated as no
                        // position and centers the window. A non-numeric or missing "frame.y"
                        // throws NumberFormatException, which lands in the window error handler.
                        if (settings.containsKey("frame.x")) {
                            int x = Integer.valueOf(settings.getProperty("frame.x"));
                            int y = Integer.valueOf(settings.getProperty("frame.y"));

                            if (x == 0 && y == 0) {
                                mainFrame.centerOnScreen();
                            } else {
                                Rectangle originalBonds = mainFrame.getBounds();
                                originalBonds.x = x;
                                originalBonds.y = y;
                                // The restored bounds are adjusted to lie within the visible
                                // screen area, e.g. a position saved on a now disconnected
                                // monitor.
                                GUIUtils.ensureBoundsInVisibleArea(null, originalBonds);
                                mainFrame.setBounds(originalBonds);
                            }
                        } else {
                            mainFrame.centerOnScreen();
                        }

                        // Closes the splash the first time the window is shown and unregisters
                        // itself so it runs only once.
                        mainFrame.addComponentListener(new ComponentAdapter() {

                            @Override
                            public void componentShown(final ComponentEvent e) {
                                splash.close();
                                mainFrame.removeComponentListener(this);

                                mainFrame.setTitle(Msg.getMsg("Gui.dialog.title"));
                            }
                        });

                        // show the main window.
                        mainFrame.setVisible(true);
                        mainFrame.setResizable(true);

                        plugin.getSwingNotificationDispatcher().flushPendingNotifications();

                    } catch (Throwable t) {
                        t.printStackTrace(System.err);
                        // one error happened open an error dialog
                        ErrorDialog errorDialog = new ErrorDialog(null, Msg.getMsg("Error.Title.Error"),
                                                                  t.getLocalizedMessage(),
                                                                  ExceptionDataFactory.createExceptionData(t),
                                                                  0);
                        errorDialog.setVisible(true);
                        return;
                    }
                    try {
                        model = PDFCLicenseChecker.getCurrentLicenseModel();
                        boolean isLoginMode = false;
                        // simulate a missing license for debugging
                        if ("true".equals(System.getProperty("debug.simulatenolicense"))) {
                            new LicenseErrorDialog(mainFrame, "License.Gui.ActivationError", //$NON-NLS-1$
                                    null, LicenseErrorDialog.LicenseNotice.AutoActivatonError).setVisible(true);
                        }
                        // Login mode is always false here.
                        mainFrame.applyLicense(model, isLoginMode);
                    } catch (Throwable t) {
                        // Any failure while reading or applying the license falls back to the
                        // license dialog.
                        LicenseDialog.showLicenseDialog(model, mainFrame);
                    }

                    // Registered only after the window exists, because the hook reads mainFrame.
                    registerWindowStateSaver();

                    initMacKeyBindings();

                    //check first and second file
                    if (openStartupFiles(remainingArgs)) {
                        mainFrame.startWork();
                    }
                } catch (RuntimeException | Error f) {
                    LOGGER_GUI.error(f);
                    f.printStackTrace(System.err);
                    System.exit(1);
                } finally {
                    // Runs on every other path, including the early return after a window error,
                    // so the splash is always closed and the title reset.
                    splash.close();
                    if (mainFrame != null) {
                        mainFrame.setTitle(Msg.getMsg("Gui.dialog.title"));
                    }
                }
            }
        };
        new Thread(init, "initializer").start();
    }

    /**
     * The plugin is pre-initialized and activated on the main thread before any Swing work is
     * queued.
     */
    public static void main(final String[] args) {
        // plugin initialization as early as possible
        final PDFCGuiPlugin plugin = new PDFCGuiPlugin();
        plugin.preInit(null);
        activateGuiPlugin();

        SwingUtilities.invokeLater(() -> new Startup(args, plugin));
    }

    /**
     * Reads the JSON map of plugin id to activation flag from the current configuration and writes
     * it back only when "pdfc.gui" is missing or false. For example {"ocr.tesseract":false}
     * becomes {"ocr.tesseract":false,"pdfc.gui":true}; a map that already has "pdfc.gui":true is
     * left untouched. A missing entry starts from an empty map.
     */
    private static void activateGuiPlugin() {
        String activatedPluginsList = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.PLUGINS_ACTIVATED);
        Map<String, Boolean> activatedPlugins = new HashMap<>();
        if (activatedPluginsList != null) {
            activatedPlugins = new Json().fromJson(activatedPluginsList, Map.class);
        }
        Boolean gui = activatedPlugins.get("pdfc.gui");
        // The null check comes first so the Boolean is never unboxed when absent.
        if (gui == null || !gui) { // not activated so far, so activate the gui plugin
            activatedPlugins.put("pdfc.gui", Boolean.TRUE);
            ConfigurationManager.getInstance().getCurrent().put(ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson(activatedPlugins));
        }
    }

    /**
     * Method to set mac keybinding for shortcuts which are using the command key.
     */
    private static void initMacKeyBindings() {
        // For the copy/paste shortcut in the fields, the defaults are not working for Mac.
        if (OS.isMac()) {
            // Adds Command+C/V/X/A to the focus input maps held by UIManager, modifying them in
            // place.
            InputMap textFieldMap = (InputMap) UIManager.get("TextField.focusInputMap");
            textFieldMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.META_DOWN_MASK), DefaultEditorKit.copyAction);
            textFieldMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.META_DOWN_MASK), DefaultEditorKit.pasteAction);
            textFieldMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.META_DOWN_MASK), DefaultEditorKit.cutAction);
            textFieldMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.META_DOWN_MASK), DefaultEditorKit.selectAllAction);

            InputMap textAreaMap = (InputMap) UIManager.get("TextArea.focusInputMap");
            textAreaMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.META_DOWN_MASK), DefaultEditorKit.copyAction);
            textAreaMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.META_DOWN_MASK), DefaultEditorKit.pasteAction);
            textAreaMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.META_DOWN_MASK), DefaultEditorKit.cutAction);
            textAreaMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.META_DOWN_MASK), DefaultEditorKit.selectAllAction);
        }
    }

    private void registerWindowStateSaver() {
        // The hook runs at JVM shutdown and stores the window position and screen id in the
        // profile settings; a failed save is silently dropped.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void run() {
                super.run();

                Point location = mainFrame.getLocation();
                Properties settings = ProfileManager.getSettings();
                settings.put("frame.x", String.valueOf(location.x));
                settings.put("frame.y", String.valueOf(location.y));
                settings.put("frame.screenId", mainFrame.getGraphicsConfiguration().getDevice().getIDstring());
                try {
                    ProfileManager.saveSettings();
                } catch (IOException e) {
                    // ignore
                }

            }
        });
    }

    /**
     * Check the app arguments for a "-c" and activate the profile (config) if the profile
     * if valid. In case argument is "-c xy.analyse" the XY.analyse is loaded as profile
     * to work with.
     *
     * @param args the arguments to search for "-c" profiles.
     * @return the remaining arguments if "-c" exist.
     */
    @SuppressFBWarnings(value = {"PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD"}, justification = "SwingGui - local user filesystem.")
    private String[] loadConfigArgument(String[] args) {
        // Only the first "-c" is handled because every branch inside returns. For
        // ["-c","a.analyse","x.pdf","y.pdf"], success removes two entries and leaves
        // ["x.pdf","y.pdf"]; a read failure removes only "-c", so "a.analyse" becomes the first
        // startup file. A trailing "-c" with no path is logged and removed.
        for (int n = 0; n < args.length; n++) {
            if (args[n].equalsIgnoreCase("-c")) {
                if (n + 1 < args.length) {
                    File file = new File(args[n + 1]);
                    try {
                        // InvalidPropertiesFormatException and MalformedURLException are
                        // subclasses of IOException, so they must be caught before it; an
                        // IOException from createOrReplaceProfile also ends up in the "cannot
                        // read" branch.
                        SourceProfile profile = new SourceProfile(file.toURI().toURL().openStream(), "gui parameter config");
                        ProfileManager.setPersistence(createOrReplaceProfile(profile, Msg.getMsg("Gui.args.defaultconfig.name"),
                                Msg.getMsg("Gui.args.defaultconfig.description")));
                        return removeArguments(args, n, 2);
                    } catch (InvalidPropertiesFormatException e) {
                        LOGGER_GUI.error(Msg.getMsg("Gui.args.error.unknowformat", file.getName()));
                    } catch (MalformedURLException mue) {
                        LOGGER_GUI.error(Msg.getMsg("Gui.args.error.filepath", file.getAbsolutePath()));
                    } catch (IOException ioe) {
                        LOGGER_GUI.error(Msg.getMsg("Gui.args.error.cannotread", file.getName()));
                    }
                } else {
                    LOGGER_GUI.error(Msg.getMsg("Gui.args.error.missingconfigfile"));
                }
                // just remove the argument from the list
                return removeArguments(args, n, 1);
            }
        }
        return args;
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "SwingGui - local user filesystem.")
    private void migrateLegacyConfig() {
        // The legacy file "~/.pdfc" is imported as a profile and deleted only after the import
        // succeeded; on IOException it is kept and an info message logged.
        File oldConfig = new File(System.getProperty("user.home"), ".pdfc");
        if (oldConfig.isFile()) {
            try {
                SourceProfile profile = new SourceProfile(oldConfig.toURI().toURL().openStream(), "Old Configuration");
                ProfileManager.setPersistence(createOrReplaceProfile(profile, Msg.getMsg("Gui.migrate.config.name"),
                        Msg.getMsg("Gui.migrate.config.description")));
                oldConfig.delete();
            } catch (IOException ioe) {
                String errorString = Msg.getMsg("Gui.migrate.error");
                LOGGER_GUI.info(errorString);
            }
        }
    }

    /**
     * Create or replace a existing profile with the same profile name.
     *
     * @param profile the profile to store
     * @param profileName the name of the profile
     * @param profileDescription the description of the profile
     * @return the new profile persistence object
     * @throws IOException if the profiles cannot be read or written
     */
    private ProfilePersistence createOrReplaceProfile(SourceProfile profile, @Nonnull String profileName, String profileDescription) throws IOException {
        // Only the first profile of the user with the same name is looked at. Both have equal
        // properties: reuse it. Only one side has a profile, or they differ: remove the old one
        // and create a new one. Neither has a profile: reuse the existing entry.
        ProfilePersistenceManager persistenceManager = GUIUtils.getConfigurationManager();
        UserAccount user = GUIUtils.getUser();
        //if name is equals but the profile map the same don't fire a new persistence they are some.
        for (ProfilePersistence profilePers : persistenceManager.getAllProfiles(user.getID())) {
            if (!profileName.equals(profilePers.getName())) {
                continue;
            }
            if (profilePers.getProfile() != null || profile != null) {
                if (profilePers.getProfile() != null && profile != null) {
                    if (propertiesEqual(profilePers.getProfile().getProperties(), profile.getProperties())) {
                        LOGGER_GUI.info(Msg.getMsg("Gui.debug.info.configuration.exist",
                                profileName, user));
                        return profilePers;
                    }
                }
                //if are different remove the old if one or more of the object are not null.
                LOGGER_GUI.info(Msg.getMsg("Gui.debug.info.configuration.old",
                        profileName, user));
                persistenceManager.remove(profilePers.getGUID(), user.getID());
                break;
            } else {
                // same name and only name exist, take it.
                LOGGER_GUI.info(Msg.getMsg("Gui.debug.info.configuration.exist",
                        profileName, user));
                return profilePers;
            }
        }

        // Name and description are written into the profile before it is stored, so the created
        // persistence carries them.
        profile.putValue("PROFIL_NAME", profileName);
        profile.putValue("PROFIL_DESCRIPTION", profileDescription);
        ProfilePersistence pp = persistenceManager.create(user.getID(), profile);
        LOGGER_GUI.info(Msg.getMsg("Gui.debug.info.configuration.create",
                profileName, user));
        return pp;
    }

    /**
     * The first pass compares string names and values through getProperty, which also consults
     * defaults. The second pass walks p1's names, compares each raw value with p2's own entries
     * and counts them, then subtracts p2's names, so c ends at zero only when both expose the same
     * number of names. For example {a=1,b=2} against {a=1,b=2} counts 2, then subtracts 2, giving
     * 0 and true.
     */
    private boolean propertiesEqual(Properties p1, Properties p2) {
        if (p1.stringPropertyNames().size() != p2.stringPropertyNames().size()) {
            return false;
        }
        for (final String name : p1.stringPropertyNames()) {
            String property = p2.getProperty(name);
            if (property == null || !p1.getProperty(name).equals(property)) {
                return false;
            }
        }

        int c = 0;
        Enumeration<?> keys1 = p1.propertyNames();
        while (keys1.hasMoreElements()) {
            c++;
            Object key = keys1.nextElement();
            Object value = p2.get(key);
            if (value == null || !p1.get(key).equals(value)) {
                return false;
            }
        }
        Enumeration<?> keys2 = p2.propertyNames();
        while (keys2.hasMoreElements()) {
            c--;
            keys2.nextElement();
        }
        return c == 0;
    }

    // remove count values starting at position n from the args array
    private String[] removeArguments(String[] args, int n, int count) {
        // Needs 0 ≤ n and n + count ≤ args.length. For a length-4 array with n=0 and count=2, the
        // first copy moves nothing and the second moves args[2..3] to positions 0..1.
        String[] newArgs = new String[args.length - count];
        System.arraycopy(args, 0, newArgs, 0, n);
        System.arraycopy(args, n + count, newArgs, n, args.length - n - count);
        return newArgs;
    }

    /**
     * Checking for the two import arguments of the app.
     *
     * @param args the arguments with the files to open
     * @return false if the method cannot load both files.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - local user filesystem.")
    private boolean openStartupFiles(String[] args) {
        // Returns true only when both args[0] and args[1] are PDFs; further arguments are ignored.
        // For ["a.pdf","b.txt"], the first file opens and sets ready, then the second check resets
        // it to false. If the first file fails but the second is a PDF, the second is still opened
        // while ready stays false. An exception is logged and the value reached so far is
        // returned.
        boolean ready = false;
        try {
            if (args.length < 1) {
                return ready;
            }

            //first loaded file
            File firstImagePath = new File(args[0]);
            if (GUIUtils.isPDFFile(firstImagePath)) {
                // true opens the file as the first document, false as the second.
                mainFrame.openFile(firstImagePath, true);
                ready = true;
                LOGGER_GUI.info(Msg.getMsg("Status.SettingFirstFile", firstImagePath));
            } else {
                if (firstImagePath.exists()) {
                    LOGGER_GUI.error(Msg.getMsg("Error.ParamNotAPDFFile", firstImagePath));
                } else {
                    LOGGER_GUI.error(Msg.getMsg("Error.ParamFileNotFound", firstImagePath));
                }
            }

            if (args.length > 1) {
                //second loaded file
                File secondImagePath = new File(args[1]);
                if (GUIUtils.isPDFFile(secondImagePath)) {
                    mainFrame.openFile(secondImagePath, false);
                    LOGGER_GUI.info(Msg.getMsg("Status.SettingSecondFile", secondImagePath));
                } else {
                    ready = false;
                    if (secondImagePath.exists()) {
                        LOGGER_GUI.error(Msg.getMsg("Error.ParamNotAPDFFile", secondImagePath));
                    } else {
                        LOGGER_GUI.error(Msg.getMsg("Error.ParamFileNotFound", secondImagePath));
                    }
                }
            } else {
                ready = false;
            }

        } catch (final Exception e) {
            LOGGER_GUI.error("Cannot start Example Compare" + " with parameters " //$NON-NLS-1$ //$NON-NLS-2$
                    + "\"" + Arrays.toString(args) + "\""
                    + ": " + e.getMessage());
            LOGGER_GUI.warn(e);
        }
        return ready;
    }

    /**
     * checking required plugins
     */
    private void checkPlugins() {

        ServerPluginManager pm = ServerPluginManager.getInstance();

        List<String> failedPlugins = new ArrayList<>();
        // Failures come from hasLoadFailure, so filtered or disabled plugins are not reported.
        String[] pluginIds = pm.getAvailablePlugins();
        Set<String> availablePlugins = new HashSet<>(Arrays.asList(pluginIds));

        for (String pluginId : pluginIds) {
            if (hasLoadFailure(pluginId, availablePlugins)) {
                failedPlugins.add(pluginId);
            }
        }

        String tesseractPlugin = "ocr.tesseract";
        Properties props = ProfileManager.getSettings();
        // On Mac and Linux a Tesseract failure is reported at most once, guarded by the persisted
        // "tesseract.checked" flag, and is always removed from the generic list. On other systems
        // it stays in the generic list.
        if (failedPlugins.contains(tesseractPlugin) && (OS.isMac() || OS.isLinux())) {
            if (!Boolean.parseBoolean(props.getProperty("tesseract.checked"))) {

                Object error = ServerPluginManager.getInstance().getPluginLoadError(tesseractPlugin);

                String message = Msg.getMsg(OS.isMac() ? "Gui.plugin.error.tesseract.mac" : "Gui.plugin.error.tesseract.linux", "24.4.338");

                String title = Msg.getMsg("Gui.plugin.error.tesseract.title");
                ExceptionData ex = null;
                if (error instanceof Throwable) {
                    ex = ExceptionDataFactory.createExceptionData((Throwable) error);
                }
                // The flag is set before the dialog; if saving fails, it is logged, the dialog
                // still appears and the flag stays set in memory.
                props.setProperty("tesseract.checked", Boolean.TRUE.toString());
                try {
                    ProfileManager.saveSettings();
                } catch (IOException e) {
                    LOGGER_GUI.error(e);
                }
                ErrorDialog ed = new ErrorDialog(null, title, message, ex, 1);
                ed.setVisible(true);
            }
            failedPlugins.remove(tesseractPlugin);
        }
        // Uses isPluginLoaded rather than hasLoadFailure, so a filtered or disabled help plugin
        // also triggers this dialog; help is then dropped from the generic list to avoid a second
        // report.
        if (!pm.isPluginLoaded("help")) {
            String error = Msg.getMsg("Gui.plugin.error.load.failed.help");
            ErrorDialog ed = new ErrorDialog(null, "Error", error, null, 0);
            ed.setVisible(true);
            failedPlugins.remove("help");
        }

        if (!failedPlugins.isEmpty()) {

            // loading of plugin failed
            String error = Msg.getMsg("Gui.plugin.error.load.failed", "\n" + String.join(", ", failedPlugins));
            ErrorDialog ed = new ErrorDialog(null, "Error", error, null, 0);
            ed.setVisible(true);
        }
    }

    /**
     * Verifies if the plugin is laoded, or not laoded because of filter or an disabled state. All other failures will create an error.
     *
     * @param pluginId the id of the plugin
     * @param availablePlugins the availablePlugins, containing the plugin id.
     * @return true, if the plugin has an load error and not only filtered or disabled
     */
    private boolean hasLoadFailure(String pluginId, Set<String> availablePlugins) {
        // An id outside the available set counts as a failure, which matters for dependency ids.
        // Null, FILTER and DISABLED are no failure. DEPENDENCY is a failure only if some
        // dependency itself fails, checked recursively. For example, A failing on DEPENDENCY with
        // dependency B DISABLED is not a failure, while a dependency C that is not available makes
        // A fail. Any other cause is a failure.
        if (!availablePlugins.contains(pluginId)) {
            return true;
        }
        ServerPluginManager pm = ServerPluginManager.getInstance();
        Object error = pm.getPluginLoadError(pluginId);
        if (error == null || error == ServerPluginManager.PluginLoadFailCause.FILTER || error == ServerPluginManager.PluginLoadFailCause.DISABLED ) {
            return false;
        } else if (error == ServerPluginManager.PluginLoadFailCause.DEPENDENCY ) {
            Collection<String> ids = pm.getPluginDescription(pluginId).getDependencyIds();
            if (ids.size() == 0) {
                return false;
            }
            for (String id : ids) {
                if (hasLoadFailure(id, availablePlugins)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


}
