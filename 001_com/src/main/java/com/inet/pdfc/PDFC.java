/*
 * Command line entry point that parses the arguments, sets up log4j output and loads the XML
 * configuration. It then overrides some configuration values from the flags and runs a PDFComparer
 * with presenters chosen by those flags. Arguments are read in a single pass: help, generateinfo,
 * activate and every argument error return at once, while the remaining options only set local
 * variables. The first two non-option arguments become the reference path and the compared path.
 * Only after parsing does main build the configuration, register it with ConfigurationFactory and
 * check that both paths exist; license activation and version output go through LicenseChecker.
 */
package com.inet.pdfc;

import com.inet.pdfc.config.ConfigurationFactory;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.XMLConfiguration;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.ModelChecks;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.presenter.DifferencesImagePresenter;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;
import com.inet.pdfc.presenter.ReportPDFPresenter;
import com.inet.pdfc.results.diffimage.PageDiffImage;

import inet.DotNetUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.prefs.BackingStoreException;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Command line tool for comparing two PDF files or two folders of PDF files.
 * <pre>
 * Arguments:
 *
 *  [reference] [new]                           Compare the reference with the new file. If both are folders,
 *                                              the files of the folders are compared.
 *
 *  Options:
 *
 *  -e                                          Create a PDF report of the differences.
 *  -i                                          Create difference images of both files.
 *  -f                                          Create difference images of the reference file.
 *  -s                                          Create difference images of the new file.
 *  -o                                          Create images of the original pages.
 *  -x                                          Create XOR images.
 *  -p                                          Create a PDF with the differences.
 *  -m                                          With -p, show only pages with differences.
 *  -minimize                                   Same as -m.
 *  -c &lt;config file&gt;                            Configuration file.
 *  -r &lt;folder&gt;                                 Output folder, by default "differences".
 *  -generateinfo                               Print version and license information.
 *  -activate &lt;key&gt;                             Activate a license key.
 *  -D[option]=[value]                          Set a system property.
 *  -?, -h, -help, --help                       Print the help.
 * </pre>
 */
@SuppressWarnings("restriction")
public class PDFC {

    /**
     * Every option starts with this dash; any argument that does not is taken as a path.
     */
    private final static String DASH_PREFIX = "-";

    /**
     * Single-letter flags, several of which may be combined in one argument, such as -ex.
     */
    private final static char PAGES_FLAG = 'p';

    private final static char REPORT_FLAG = 'e';

    private final static char XOR_FLAG = 'x';

    private final static char ORIGINAL_FLAG = 'o';

    private final static char ORIGINAL_FILE_FLAG = 'f';

    private final static char NEW_FILE_FLAG = 's';

    private final static char IMAGE_FLAG = 'i';

    private final static char MINIMIZE_FLAG = 'm';

    /**
     * Any argument starting with this text sets minimize. It is checked before the generic flag
     * parsing, which would otherwise leave letters such as n unconsumed and reject the argument.
     */
    private final static String MINIMIZE_OPTION = DASH_PREFIX + "minimize";
    // matches -?, -h, -help and --help
    private final static Pattern HELP_PATTERN = Pattern.compile(DASH_PREFIX + "(\\?|h|help|-help)", Pattern.CASE_INSENSITIVE);

    private final static String DEFINE_PREFIX = DASH_PREFIX + "D";

    private final static String ACTIVATE_OPTION = DASH_PREFIX + "activate";

    private final static String GENERATE_INFO_OPTION = DASH_PREFIX + "generateinfo";

    private final static String CONFIG_OPTION = DASH_PREFIX + "c";

    private final static String REPORT_FOLDER_OPTION = DASH_PREFIX + "r";

    /**
     * System property naming the console encoding. It is read both by redirectConsoleEncoding and
     * when the console log appender is built.
     */
    private final static String ENCODING_PROPERTY = "file.encoding.actual";

    private static final Logger rootLogger = Logger.getRootLogger();

    /**
     * Separate logger for startup messages such as the chosen log target and the version.
     */
    private static final Logger startupLogger = Logger.getLogger("PDFC-Startup");

    private static final String VERSION = "3.1.77";

    /**
     * Runs a single PDF Comparison.
     * @param programArguments Command line as described above.
     */
    public static void main(String[] programArguments) throws InvalidPropertiesFormatException {

        // Runs before anything is printed, so even the help text uses the requested encoding.
        redirectConsoleEncoding();

        if (programArguments == null || programArguments.length == 0) {
            printHelp();
            return;
        }

        File referenceFileOrFolder = null;
        File fileOrFolderToCompare = null;
        File configFileOrFolder = null;
        // Default output folder, relative to the working directory; replaced by -r.
        File differenceFolder = new File("differences");
        String imageCreationMode = null;
        // These Boolean options stay null unless their flag is given. The configuration file's
        // values are therefore only overridden for flags actually present on the command line.
        Boolean createOriginalImage = null;
        Boolean createXorImage = null;
        Boolean createReportPdf = null;
        boolean createPdfFile = false;
        boolean minimize = false;
        for (int i = 0; i < programArguments.length; i++) {
            // Options may come before the first path or after both paths, but not between them.
            // For "a.pdf -e b.pdf", the -e stops the program with a missing-second-file message.
            if (referenceFileOrFolder != null && fileOrFolderToCompare == null && programArguments[i].startsWith(DASH_PREFIX)) {
                System.out.println(Messages.getMsg("ConsoleTool.MissingSecondPDFfile", referenceFileOrFolder));
                return;
            }
            // The help pattern ignores case, so -H or -HELP also print the help.
            if (HELP_PATTERN.matcher(programArguments[i]).matches()) {
                printHelp();
                return;
            }
            if (REPORT_FOLDER_OPTION.equals(programArguments[i])) {
                String folder;
                // The value is consumed with ++i so the loop skips it. A missing value, or one
                // that starts with a dash, ends the program with an error message.
                if ((i < programArguments.length - 1) && ((folder = programArguments[++i]) != null) && !folder.startsWith(DASH_PREFIX)) {
                    differenceFolder = new File(folder);
                } else {
                    System.out.println(Messages.getMsg("ConsoleTool.MissingFolder"));
                    return;
                }
            } else if (CONFIG_OPTION.equals(programArguments[i])) {
                String folder;
                if ((i < programArguments.length - 1) && ((folder = programArguments[++i]) != null) && !folder.startsWith(DASH_PREFIX)) {
                    configFileOrFolder = new File(folder);
                } else {
                    System.out.println(Messages.getMsg("ConsoleTool.MissingConfigName"));
                    return;
                }
            } else if (GENERATE_INFO_OPTION.equals(programArguments[i].toLowerCase())) {
                System.out.println("Version: " + PDFC.getVersion(true, true));
                LicenseChecker license = LicenseChecker.getInstance();
                LicenseInfo info = LicenseChecker.getLicense();
                System.out.println(Messages.getMsg("License.UID", license.getHardwareKey(), LicenseChecker.getHostName()));
                String licenseText;
                if (info != null) {
                    licenseText = "'" + info.getLicenseTypeName() + "'";
                    // For a known license, the type decides the suffix: type 4 and above print the
                    // major version, lower types print the short-format expiry date. When there is
                    // no license info, the unknown-license text is printed instead.
                    if (info.getLicenseType() >= 4) {
                        licenseText += " for major version " + info.getVersion();
                    } else {
                        licenseText += " valid until " + DateFormat.getDateInstance(DateFormat.SHORT).format(info.getExpiryDate());
                    }
                } else {
                    licenseText = Messages.getMsg("License.Uk");
                }
                System.out.println("License: " + licenseText);
                Date buildCreation = license.getCutoffDate();
                // A cutoff date that already lies in the past adds the BetaExpired message. Either
                // way, the program ends after printing the info.
                if (buildCreation != null && buildCreation.getTime() < new Date().getTime()) {
                    System.out.println(Messages.getMsg("License.BetaExpired"));
                }
                return;
            } else if (ACTIVATE_OPTION.equals(programArguments[i])) {
                // The key must be a non-empty next argument; unlike the values of -r and -c, it
                // may start with a dash. Activation ends the program without running a comparison.
                if (i < programArguments.length - 1 && programArguments[i + 1] != null && programArguments[i + 1].length() > 0) {
                    activateLicense(programArguments[++i]);
                    return;
                } else {
                    System.out.println(Messages.getMsg("ConsoleTool.MissingActivationKey"));
                    return;
                }
            } else if (programArguments[i].startsWith(DEFINE_PREFIX)) {
                // Set property values.
                String value = programArguments[i];
                // Only the first '=' splits the argument, and the two-character "-D" prefix is
                // dropped. So -Dfoo=a=b sets foo to "a=b", and -Dfoo without '=' sets foo with an
                // empty value.
                int sep = value.indexOf('=');
                if (sep == -1) {
                    System.setProperty(value.substring(2), "");
                } else {
                    System.setProperty(value.substring(2, sep), value.substring(sep + 1));
                }
            } else if (programArguments[i].startsWith(MINIMIZE_OPTION)) {
                minimize = true;
            } else if (programArguments[i].startsWith(DASH_PREFIX)) {
                // Each recognized letter is removed once after it is applied, so whatever is left
                // over is unknown. Example: -fs first sets the reference-file mode for f; s then
                // finds a mode already set and switches to both files. -ez removes e, leaves "z"
                // and prints a parameter error.
                String command = programArguments[i].substring(1);
                if (command.indexOf(IMAGE_FLAG) != -1) {
                    // The i flag always selects both files, whether or not f or s are also given.
                    imageCreationMode = PageDiffImage.IMAGE_CONFIG.bothFiles.getConfigKey();
                    command = removeFlag(command, IMAGE_FLAG);
                }
                if (command.indexOf(ORIGINAL_FILE_FLAG) != -1) {
                    imageCreationMode = imageCreationMode != null ? PageDiffImage.IMAGE_CONFIG.bothFiles.getConfigKey()
                            : PageDiffImage.IMAGE_CONFIG.originalFile.getConfigKey();
                    command = removeFlag(command, ORIGINAL_FILE_FLAG);
                }
                if (command.indexOf(NEW_FILE_FLAG) != -1) {
                    imageCreationMode = imageCreationMode != null ? PageDiffImage.IMAGE_CONFIG.bothFiles.getConfigKey()
                            : PageDiffImage.IMAGE_CONFIG.newFile.getConfigKey();
                    command = removeFlag(command, NEW_FILE_FLAG);
                }
                if (command.indexOf(ORIGINAL_FLAG) != -1) {
                    createOriginalImage = Boolean.TRUE;
                    command = removeFlag(command, ORIGINAL_FLAG);
                }
                if (command.indexOf(XOR_FLAG) != -1) {
                    createXorImage = Boolean.TRUE;
                    command = removeFlag(command, XOR_FLAG);
                }
                if (command.indexOf(REPORT_FLAG) != -1) {
                    createReportPdf = Boolean.TRUE;
                    command = removeFlag(command, REPORT_FLAG);
                }
                if (command.indexOf(PAGES_FLAG) != -1) {
                    createPdfFile = true;
                    command = removeFlag(command, PAGES_FLAG);
                }
                if (command.indexOf(MINIMIZE_FLAG) != -1) {
                    minimize = true;
                    command = removeFlag(command, MINIMIZE_FLAG);
                }
                // Leftover text means an unknown or repeated letter. For example, -ee leaves one e
                // behind, because removeFlag removes only the first occurrence.
                if (command.length() > 0) {
                    System.out.println(Messages.getMsg("ConsoleTool.ParamError", command));
                    printHelp();
                    return;
                }
            } else {
                // The first path is the reference and the second is the one to compare; a third
                // path is a parameter error.
                if (referenceFileOrFolder == null) {
                    referenceFileOrFolder = new File(programArguments[i]);
                } else if (fileOrFolderToCompare == null) {
                    fileOrFolderToCompare = new File(programArguments[i]);
                } else {
                    System.out.println(Messages.getMsg("ConsoleTool.ParamError", programArguments[i]));
                    System.out.println();
                    printHelp();
                    return;
                }
            }
        }

        // Both paths are required; a single path, or none, prints the help.
        if (referenceFileOrFolder == null || fileOrFolderToCompare == null) {
            printHelp();
            return;
        }

        final String logPattern = "%-5p %20.20c{1} %d{ISO8601}: %m%n";
        // Appenders with this pattern that are already on the root logger are removed first. The
        // appender added below is then the only console appender using this pattern.
        removeConsoleAppenders(rootLogger, logPattern);
        PatternLayout layout = new PatternLayout(logPattern);
        ConsoleAppender consoleAppender = new ConsoleAppender(layout);
        // The encoding comes from the same property as the console stream redirect.
        // activateOptions below applies that setting before the appender is attached.
        consoleAppender.setEncoding(System.getProperty(ENCODING_PROPERTY));
        consoleAppender.activateOptions();
        rootLogger.addAppender(consoleAppender);

        try {
            // The configuration is registered globally before any presenter is built, since the
            // presenters below are configured from it.
            ConfigurationFactory.setInstance(new XMLConfiguration(configFileOrFolder));
            IConfiguration conf = ConfigurationFactory.getConfiguration();
            try {
                String logFile = conf.getString(PDFCProperty.LOG_FILE);
                if (logFile != null && !logFile.isEmpty()) {
                    try {
                        // check if the file can be written
                        (new FileOutputStream(new File(logFile))).close();
                        startupLogger.info(Messages.getMsg("Config.logToFile", logFile));
                        FileAppender fileAppender = new FileAppender(layout, logFile, false);
                        rootLogger.addAppender(fileAppender);
                        // Once the file appender is in place, the console appender is removed, so
                        // with a configured log file the log goes only to that file. The file is
                        // overwritten on each run, because append is false.
                        removeConsoleAppenders(rootLogger, logPattern);
                    } catch (IOException iox) {
                        startupLogger.info(Messages.getMsg("Config.logToFileFailed", logFile, iox.getMessage()));
                    }
                }
                // The logfile system property (for example -Dlogfile=run.log) is handled after the
                // configured file, and it appends instead of overwriting. When both are given, the
                // log goes to both files.
                String param = System.getProperty("logfile", "");
                if (param.length() > 0) {
                    startupLogger.info(Messages.getMsg("Config.logToFile", param));
                    // Remove the console appender with this pattern, the log goes to the file
                    removeConsoleAppenders(rootLogger, logPattern);
                    FileAppender fileAppender = new FileAppender(layout, param, true);
                    rootLogger.addAppender(fileAppender);
                }
            } catch (IOException iox) {
                iox.printStackTrace();
            }

            // Flag values are written into the configuration before the presenters call
            // configure(conf), so they take effect for this run.
            if (imageCreationMode != null) {
                conf.putObject(PDFCProperty.CREATE_DIFFIMAGES, imageCreationMode);
            }
            if (createOriginalImage != null) {
                conf.putObject(PDFCProperty.CREATE_ORIGIMAGES, createOriginalImage);
            }
            if (createXorImage != null) {
                conf.putObject(PDFCProperty.CREATE_XORIMAGES, createXorImage);
            }
            // The root level comes from the configuration; the startup messages logged above were
            // emitted before it was set.
            rootLogger.setLevel(Level.toLevel(conf.getString(PDFCProperty.LOG_LEVEL)));

            startupLogger.info("Version: " + PDFC.getVersion(true, true));

            // Existence is only checked after logging is set up. A missing path ends the run with
            // a message on standard error.
            if (!referenceFileOrFolder.exists()) {
                System.err.println(Messages.getMsg("Error.DoesNotExist", referenceFileOrFolder.getPath()));
                return;
            }

            if (!fileOrFolderToCompare.exists()) {
                System.err.println(Messages.getMsg("Error.DoesNotExist", fileOrFolderToCompare.getPath()));
                return;
            }

            PDFComparer comparer = new PDFComparer();
            comparer.setConfiguration(conf);
            // The image and console presenters are attached on every run; the PDF and report
            // presenters are attached only for -p and -e.
            comparer.addPresenter(new DifferencesImagePresenter(differenceFolder).configure(conf));
            comparer.addPresenter(new ConsolePresenter().configure(conf));
            if (createPdfFile) {
                DifferencesPDFPresenter differencesPdf;
                // Minimize is only read here, so it has an effect only together with -p.
                if (minimize) {
                    differencesPdf = new DifferencesPDFPresenter(differenceFolder) {
                        @Override
                        public void onComparisonDone() throws Exception {
                            // The model change runs on the Swing event thread. invokeAndWait
                            // blocks until it finishes, so super.onComparisonDone runs only after
                            // the group type is made visible.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    getModel().setTypeVisible(DiffGroup.GroupType.OnlyPagesWithDiffs, true);
                                }
                            });
                            super.onComparisonDone();
                        }
                    };
                } else {
                    differencesPdf = new DifferencesPDFPresenter(differenceFolder);
                }
                differencesPdf.setExportOnlyOnDifferences(true);
                comparer.addPresenter(differencesPdf);
            }
            // Only the presence of -e matters, since createReportPdf is never set to false.
            if (createReportPdf != null) {
                comparer.addPresenter(new ReportPDFPresenter(true, true, differenceFolder));
            }

            // Two folders run a batch comparison and two files run a single comparison; a file
            // paired with a folder is rejected.
            if (referenceFileOrFolder.isDirectory() && fileOrFolderToCompare.isDirectory()) {
                comparer.batchCompare(referenceFileOrFolder, fileOrFolderToCompare);
            } else if (referenceFileOrFolder.isFile() && fileOrFolderToCompare.isFile()) {
                comparer.compare(referenceFileOrFolder, fileOrFolderToCompare);
            } else {
                System.err.println(Messages.getMsg("Error.ParametersMustBeEqualTypes", referenceFileOrFolder, fileOrFolderToCompare));
                return;
            }
        } catch (IllegalArgumentException iax) {
            System.err.println(iax.getMessage());
            return;
        } catch (ModelChecks.LicenseException ex) {
            System.err.println(ex.getMessage());
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

    }

    /**
     * Turns a key or activation code into a stored license and prints the outcome. Strings longer
     * than 100 characters are taken as the license key itself. Shorter ones are sent to
     * LicenseChecker.activateLicense, and the encrypted key of its result is used.
     */
    private static void activateLicense(String licenseString) {
        String licenseKey = null;
        if (licenseString.length() > 100) {
            licenseKey = licenseString;
        } else {
            try {
                licenseKey = LicenseChecker.activateLicense(licenseString).getLicenseKeyEncrypted();
            } catch (ConnectException ce) {
                System.out.println(Messages.getMsg("License.NoConnConsole"));
                System.out.println(Messages.getMsg("License.UID", LicenseChecker.getInstance().getHardwareKey(), LicenseChecker.getHostName()));
                System.out.println(Messages.getMsg("License.ActivationKey", licenseString));
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (licenseKey == null) {
                System.out.println(Messages.getMsg("License.ActivationKeyInvalid", licenseString));
                return;
            }
        }

        LicenseInfo license = LicenseChecker.getInstance().parseLicense(licenseKey);
        // States 99 and 82 both lead to storing the key, and the other listed states each print
        // their own message. For any remaining state, matchesThisMachine decides between the
        // machine-problem message and the invalid-key message.
        if (license.getState() == 99 || license.getState() == 82) {
            String keyName = "";
            // The key name is appended in parentheses only when the parsed license has one.
            if (license.getLicenseKey() != null && license.getLicenseKey().length() > 0) {
                keyName = " (" + license.getLicenseKey() + ")";
            }
            System.out.println(Messages.getMsg("License.Activated", license.getName() + keyName));
            try {
                // If storeLicense returns false, the WrongScope text is printed; if the
                // preferences store fails, its error message is printed instead.
                if (!LicenseChecker.getInstance().storeLicense(licenseKey, license.getLicenseType(), license.getVersion())) {
                    System.out.println(Messages.getMsg("License.WrongScope.Body"));
                }
            } catch (BackingStoreException ex) {
                System.out.println(Messages.getMsg("License.FailedToWrite", ex.getMessage()));
            }
        } else if (license.getState() == 66) {
            System.out.println(Messages.getMsg("License.Expired"));
        } else if (license.getState() == 61) {
            System.out.println(Messages.getMsg("License.PerpetualVersionAPI", Integer.toString(license.getVersion())));
        } else if (license.getState() == -12) {
            System.out.println(Messages.getMsg("License.BetaExpired"));
        } else if (license.getState() == -53) {
            System.out.println(Messages.getMsg("License.NoConnConsole"));
            System.out.println(Messages.getMsg("License.UID", LicenseChecker.getInstance().getHardwareKey(), LicenseChecker.getHostName()));
            System.out.println(Messages.getMsg("License.ActivationKey", licenseString));
        } else if (!LicenseChecker.getInstance().matchesThisMachine(license)) {
            System.out.println(Messages.getMsg("License.Gui.Problem.Message"));
        } else {
            System.out.println(Messages.getMsg("License.LicenseKeyInvalid", licenseKey));
        }
    }

    private static String removeFlag(String arguments, char flag) {
        // replaceFirst removes only the first occurrence. It reads the flag as a regular
        // expression, which for these plain letters matches just the letter itself.
        return arguments.replaceFirst(flag + "", "");
    }

    /**
     * Removes appenders of type {@link ConsoleAppender}.
     *
     * @param logger
     *            to remove from
     * @param pattern
     *            or {@code null} for all console appenders
     */
    private static void removeConsoleAppenders(Logger logger, String pattern) {
        Enumeration<?> appenderList = logger.getAllAppenders();
        while (appenderList.hasMoreElements()) {
            Object appender = appenderList.nextElement();
            if (appender instanceof ConsoleAppender) {
                ConsoleAppender consoleAppender = (ConsoleAppender)appender;
                Layout layout = consoleAppender.getLayout();
                // A null pattern removes every console appender; otherwise only appenders whose
                // PatternLayout has exactly this conversion pattern are removed. Because && binds
                // tighter than ||, the layout check applies only when a pattern is given.
                if (pattern == null || layout instanceof PatternLayout && pattern.equals(((PatternLayout)layout).getConversionPattern())) {
                    logger.removeAppender(consoleAppender);
                }
            }
        }
    }

    /**
     * Ensures that the correct encoding is used by replacing the {@link PrintStream}.
     */
    private static void redirectConsoleEncoding() {
        String encoding = System.getProperty(ENCODING_PROPERTY);
        // Without the property, the standard streams stay untouched. Otherwise they are replaced
        // by auto-flushing streams on the process descriptors; an unsupported encoding name prints
        // a stack trace and leaves them as they were.
        if (encoding != null) {
            try {
                System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, encoding));
                System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, encoding));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the version and the state (Technical-Build, Expiry-Date) of the program.
     * @param inReleaseBuild if true, the technical build state will be included.
     * @param expiryDate if true, the expiry date will be included.
     * @return version and state info as string.
     */
    public static String getVersion(boolean inReleaseBuild, boolean expiryDate) {
        String version = VERSION;
        LicenseChecker info = LicenseChecker.getInstance();
        Date verifyDate = info.getCutoffDate();
        // With a cutoff date and both arguments true, the result is the version followed by "
        // Technical Build" and the localized valid-until date in parentheses. Without a cutoff
        // date, it is the bare version. expiryDate has no effect unless inReleaseBuild is true.
        if (inReleaseBuild && verifyDate != null) {
            version += " Technical Build";
            if (expiryDate) {
                version += " (" + Messages.getMsg("system.info.validUntil", DateFormat.getDateInstance(DateFormat.SHORT).format(verifyDate)) + ")";
            }
        }
        return version;
    }

    private static void printHelp() {
        // The command name shown in the help text depends on whether DotNetUtils reports a .NET
        // runtime.
        System.out.println(Messages.getMsg("ConsoleTool.Help", DotNetUtils.isDotNet() ? Messages.getMsg("ConsoleTool.Help.NET.Command") : Messages.getMsg("ConsoleTool.Help.Command")));
    }
}
