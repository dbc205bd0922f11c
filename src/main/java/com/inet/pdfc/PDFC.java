package com.inet.pdfc;

import static com.inet.pdfc.PDFCCore.LOGGER_CORE;

import com.inet.annotations.PublicApi;
import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.NetworkFunctions;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.XMLProfile;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.permissions.PdfcLoginProcessor;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.presenter.DifferencesImagePresenter;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;
import com.inet.pdfc.presenter.DifferencesPNGPresenter;
import com.inet.pdfc.presenter.DifferencesPrintPresenter;
import com.inet.pdfc.presenter.ExportPresenter;
import com.inet.pdfc.presenter.ReportPDFPresenter;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.util.FileNameUtil;
import com.inet.pdfc.util.LicenseSupport;
import com.inet.pdfc.util.VersionData;
import com.inet.plugin.ServerPluginManager;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JOptionPane;

/**
 * Command line tool that compares two PDF files or two folders of PDF files.
 */
@PublicApi
public class PDFC {

    /**
     * Matching is case-insensitive and must cover the whole argument.
     */
    private static final Pattern HELP_FLAG_PATTERN = Pattern.compile("-(\\?|h|help|-help )", Pattern.CASE_INSENSITIVE);

    private File originalFile;

    private File fileToCompare;

    private Map<CommandLineParameter, String> parameterValues;

    private PDFComparer comparer;

    static {
        // The API plugin filter is set before plugins are initialised.
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();

        try {
            // show a message if the Java version is not supported.
            AccessController.doPrivileged(new PrivilegedAction<String>() {

                @Override
                public String run() {
                    final String specVersion = System.getProperty("java.vm.specification.version");
                    // The spec version is parsed as a number, for example "17" gives 17.0.
                    // Versions 17 through 23 pass without a message; 24 and above are reported as
                    // too new, with 23 suggested. The check only warns and never stops startup.
                    double version = Double.parseDouble(specVersion);
                    String message = null;
                    int minMajorVersion = 17;
                    if (version < minMajorVersion) {
                        message = "Your Java version " + specVersion + " is too old. Please try a newer version of Java."
                            + " The minimum version is " + minMajorVersion + "\n"
                            + "Current Java installation directory: " + System.getProperty("java.home");
                    } else {
                        int maxMajorVersion = 24;
                        if (version >= maxMajorVersion) {
                            message =
                                "Your Java version " + specVersion + " is too new and has never been tested with this software." + " Please update to the latest version of the product or switch to Java version "
                                    + (maxMajorVersion - 1) + "\n" + "Current Java installation directory: "
                                    + System.getProperty("java.home");
                        }
                    }
                    if (message != null) {
                        if (GraphicsEnvironment.isHeadless()) {
                            // without a display the message goes to the error output.
                            System.err.println(message);
                        } else {
                            // if this is a desktop application then show the message as swing dialog.
                            JOptionPane.showMessageDialog(null, message, "Setup Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    return null;
                }
            });
        } catch (Throwable tw) {
            tw.printStackTrace(System.err);
        }
    }

    /**
     * all options that can be set per console execution
     */
    protected enum ConsoleOption implements CommandLineParameter {
        // general parameters
        /** Activation key or license key to activate */
        ACTIVATE("activate", '\0', "ConsoleTool.MissingActivationKey"),
        /** Print license information */
        INFO("generateinfo", '\0', false),
        REUQESTANDACTIVATETRIAL("triallicense", 'a', false),
        /** Path to the profile file */
        CONFIG("config", 'c', "ConsoleTool.MissingConfigName"),

        /** Path of the root folder */
        ROOT("root", 'r', "ConsoleTool.MissingFolder"),

        // Presenters
        /** Activates (and configures) the presenters */
        PRESENTERS("export", (char)0, true),
        OPTION_PRINT('p'),
        OPTION_EXPORT('e'),
        /**
         * The output format for the report presenter
         */
        EXPORT_FORMAT("format", (char)0, true),
        /** Additionally the password to open the export PDF */
        EXPORT_PW("exportpw", (char)0, true),

        EXPORT_FONT_EMBEDDING("fontembedding", (char)0, true),

        // Report Options
        /** Show only pages with differences */
        COLLAPSE("minimize", 'm', false),
        /** Type of differences to be shown in the diff report */
        TYPES("types"),
        /** Types of highlights to be shown in the diff report */
        HIGHLIGHTS("highlights"),
        /** Which sides are painted: left, right or both */
        SIDES("sides"),
        /** If {@code true} page header and footer are painted to each page */
        HEADER("header"),
        /** if {@code true} the content of the input pages is scales to fit into the page */
        SCALE("scaletofit"),
        /**
         * Overlaps the content of the input pages in the report, using the given transparency ratio
         */
        OVERLAP("overlap"),
        /** If {@code true} a PDF was only generated when a difference was found */
        @Deprecated
        ONLYDIFFERENCES("exportonlyondifferences"),
        EXPORTALWAYS("exportAlways", (char)0, false),

        // Batch Options
        /** Retry on low memory */
        RETRY_BATCH("retryFailed", (char)0, false),

        // Options for cmd-menu comparisons:

        /** Get XOR page compare images */
        OPTION_XOR_IMAGES('x'),
        /** Get original page images */
        OPTION_ORIGINAL_IMAGES('o'),
        /** Get first page for xor-image */
        OPTION_CREATE_FIRST_IMAGES('f'),
        /** Get second page for xor-image */
        OPTION_CREATE_SECOND_IMAGES('s'),
        /** Get difference image pair */
        OPTION_CREATE_DIFF_IMAGES('i'),


        /** The password for the first file */
        PASSWORD1("p1", (char)0, true),
        /** The password for the second file */
        PASSWORD2("p2", (char)0, true);


        private String key;

        private char shortcut;

        private boolean hasValue;

        private String missingArgMsg;

        /**
         * A null key means the option has only a shortcut, and a shortcut of 0 means it has none.
         * ParameterRegistry skips both when indexing.
         */
        private ConsoleOption(String key, char shortcut, boolean hasValue) {
            this.key = key;
            this.shortcut = shortcut;
            this.hasValue = hasValue;
        }

        private ConsoleOption(char shortcut) {
            this(null, shortcut, false);
        }

        /**
         * Options defined by a key alone always take a value.
         */
        private ConsoleOption(String key) {
            this(key, (char)0, true);
        }

        /**
         * missingArgMsg is a message key. When it is null, printMissingArgument falls back to
         * "ConsoleTool.NeedParam".
         */
        private ConsoleOption(String key, char shortcut, String missingArgMsg) {
            this(key, shortcut, true);
            this.missingArgMsg = missingArgMsg;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public char getShortcut() {
            return shortcut;
        }

        @Override
        public boolean hasValue() {
            return hasValue;
        }

        @Override
        public String getMissingArgMsg() {
            return missingArgMsg;
        }

        @Override
        public String getHelpMessage() {
            return null;
        }

        /**
         * Each option runs here in the order of ParameterRegistry.getAll(), which is the
         * declaration order of this enum followed by plugin parameters, not the order on the
         * command line. So CONFIG runs before ROOT, and ROOT before PRESENTERS, which means every
         * presenter is built with the folder given by -root. EXPORT_FORMAT and EXPORT_PW run after
         * PRESENTERS and OPTION_EXPORT, which is why they also push their value into presenters
         * that already exist. Reordering the constants changes behaviour.
         */
        @Override
        public void execute(ComparisonParameters parameters, String value) {
            BasePresenter presenter = null;
            switch (this) {
                case ACTIVATE:
                    activateLicenseKey(value);
                    break;
                case INFO:
                    printLicenseInfo();
                    break;
                case CONFIG:
                    try {
                        XMLProfile profile = new XMLProfile(FileNameUtil.getUserFile(value));
                        // Merge the values of the profile file
                        parameters.getProfile().putValues(profile.getProperties());
                    } catch (IllegalArgumentException | InvalidPropertiesFormatException e) {
                        LOGGER_CORE.error(e);
                    }
                    break;
                case ROOT:
                    parameters.setRootFolder(FileNameUtil.getUserFile(value));
                    break;
                case PRESENTERS:
                    // The list is lowercased and split on commas or semicolons with optional
                    // spaces around them, e.g. "Report, printpdf;image" gives report, printpdf and
                    // image. Unknown names are reported and skipped.
                    for (String format : value.toLowerCase().split("\\s*[,;]\\s*")) {
                        switch (format) {
                            case "printpng":
                                parameters.addPresenter(new DifferencesPNGPresenter(parameters.getRootFolder()));
                                break;
                            case "printpdf":
                                DifferencesPDFPresenter pdfPresenter = new DifferencesPDFPresenter(parameters.getRootFolder());
                                parameters.addPresenter(pdfPresenter);

                                // values only holds EXPORT_PW once that option has executed.
                                pdfPresenter.setPassword(parameters.values.get(EXPORT_PW.name()));
                                String exportFontEmbedding = parameters.values.get(EXPORT_FONT_EMBEDDING.name());
                                if (exportFontEmbedding != null) {
                                    pdfPresenter.setReplaceSystemFonts(Boolean.parseBoolean(exportFontEmbedding));
                                }
                                break;
                            case "print":
                                parameters.addPresenter(createPrintPresenter());
                                break;
                            case "image":
                                parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                                break;
                            case "report":
                                ReportPDFPresenter reportPresenter = new ReportPDFPresenter(true, true, parameters.getRootFolder());
                                String exportFormat = parameters.values.get(EXPORT_FORMAT.name());
                                if (exportFormat != null) {
                                    reportPresenter.setExportFormat(exportFormat);
                                }
                                reportPresenter.setPassword(parameters.values.get(EXPORT_PW.name()));
                                parameters.addPresenter(reportPresenter);
                                break;
                            default:
                                System.err.println(Msg.getMsg("ConsoleTool.UnknownPresenter", format));
                        }
                    }
                    break;
                case EXPORT_FORMAT:
                    parameters.values.put(EXPORT_FORMAT.name(), value);
                    ReportPDFPresenter reportPresenter = parameters.getPresenter(ReportPDFPresenter.class);
                    if (reportPresenter != null) {
                        reportPresenter.setExportFormat(value);
                    }
                    break;
                case EXPORT_PW:
                    parameters.values.put(EXPORT_PW.name(), value);
                    ReportPDFPresenter reportPresenter2 = parameters.getPresenter(ReportPDFPresenter.class);
                    if (reportPresenter2 != null) {
                        reportPresenter2.setPassword(value);
                    }
                    DifferencesPDFPresenter pdfPresenter = parameters.getPresenter(DifferencesPDFPresenter.class);
                    if (pdfPresenter != null) {
                        pdfPresenter.setPassword(value);
                    }
                    break;
                case OPTION_EXPORT:
                    presenter = new ReportPDFPresenter(true, true, parameters.getRootFolder());
                    String exportFormat = parameters.values.get(EXPORT_FORMAT.name());
                    if (exportFormat != null) {
                        ((ReportPDFPresenter)presenter).setExportFormat(exportFormat);
                    }
                    parameters.addPresenter(presenter);
                    break;
                case OPTION_PRINT:
                    parameters.addPresenter(new DifferencesPDFPresenter(parameters.getRootFolder()));
                    break;
                case OPTION_XOR_IMAGES:
                    parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                    // Flags parsed by parseOption carry the value "true", so Boolean.valueOf gives
                    // true here.
                    parameters.getSettings().setEnabled(Boolean.valueOf(value), Settings.EXPORT.CREATE_XORIMAGES);
                    ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_XORIMAGES.name());
                    break;
                case OPTION_ORIGINAL_IMAGES:
                    parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                    parameters.getSettings().setEnabled(Boolean.valueOf(value), Settings.EXPORT.CREATE_ORIGIMAGES);
                    ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_ORIGIMAGES.name());
                    break;
                case OPTION_CREATE_FIRST_IMAGES:
                    parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                    parameters.getSettings().setEnabled(Boolean.valueOf(value), Settings.EXPORT.CREATE_DIFFIMAGES_FIRST);
                    ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_DIFFIMAGES.name());
                    break;
                case OPTION_CREATE_SECOND_IMAGES:
                    parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                    parameters.getSettings().setEnabled(Boolean.valueOf(value), Settings.EXPORT.CREATE_DIFFIMAGES_SECOND);
                    ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_DIFFIMAGES.name());
                    break;
                case OPTION_CREATE_DIFF_IMAGES:
                    parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                    // This option ignores its value and always enables both sides.
                    parameters.getSettings().setEnabled(true, Settings.EXPORT.CREATE_DIFFIMAGES_FIRST);
                    parameters.getSettings().setEnabled(true, Settings.EXPORT.CREATE_DIFFIMAGES_SECOND);
                    ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_DIFFIMAGES.name());
                    break;
                case COLLAPSE:
                    parameters.getSettings().setEnabled(true, Settings.OPTION.ONLYPAGESWITHDIFFS);
                    break;
                case EXPORTALWAYS:
                    parameters.exportAlways = true;
                    parameters.getSettings().setEnabled(false, Settings.EXPORT.ONLY_ON_DIFFERENCES);
                    ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.EXPORT_PDF_ALWAYS.name());
                    break;
                // ONLYDIFFERENCES is declared before EXPORTALWAYS, so exportAlways is still false
                // here. EXPORTALWAYS runs afterwards and forces the setting off, so it wins
                // whenever both are given.
                case ONLYDIFFERENCES:
                    if (!parameters.exportAlways) {
                        parameters.getSettings().setEnabled(Boolean.valueOf(value), Settings.EXPORT.ONLY_ON_DIFFERENCES);
                    }
                    ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.EXPORT_PDF_ALWAYS.name());
                    break;
                case TYPES:
                    List<DiffGroup.GroupType> diffTypes = new ArrayList<>();
                    // For example "modified,meta" shows modified and metadata differences only.
                    for (String diffType : value.toLowerCase().split("\\s*[,;]\\s*")) {
                        switch (diffType) {
                            case "modified":
                                diffTypes.add(DiffGroup.GroupType.Modified);
                                break;
                            case "addremove":
                                diffTypes.add(DiffGroup.GroupType.AddedOrRemoved);
                                break;
                            case "replaced":
                                diffTypes.add(DiffGroup.GroupType.Replaced);
                                break;
                            case "meta":
                                diffTypes.add(DiffGroup.GroupType.MetadataChanged);
                                break;
                            default:
                                System.err.println("Unknown difference type '" + diffType + "'");
                        }
                    }
                    if (diffTypes.size() == 0) {
                        System.err.println("Warning: All difference types are hidden by parameter '-types'");
                    }
                    // All visible group types are switched off first, so only the listed ones stay
                    // on. An empty or fully unknown list hides every type, which the warning above
                    // reports.
                    parameters.getSettings().setEnabled(false, DiffGroup.GroupType.valuesVisible());
                    parameters.getSettings().setEnabled(true, diffTypes.toArray(new DiffGroup.GroupType[0]));
                    break;
                case HIGHLIGHTS:
                    List<String> filterCategories = new ArrayList<>();
                    for (String filter : value.toLowerCase().split("\\s*[,;]\\s*")) {
                        switch (filter) {
                            case "headerfooter":
                                filterCategories.add("HEADERFOOTER");
                                break;
                            case "annotation":
                                filterCategories.add("ANNOTATION");
                                break;
                            case "invisible":
                                filterCategories.add("INVISIBLEELEMENTS");
                                break;
                            case "unicode":
                                filterCategories.add("TEXTTRANSFORM");
                                break;
                            case "regexp":
                                filterCategories.add("REGEXP");
                                break;
                            case "multicolumn":
                                filterCategories.add("MULTICOLUMN");
                                break;
                            default:
                                System.err.println("Unknown filter type '" + filter + "'");
                        }
                    }
                    if (filterCategories.size() == 0) {
                        System.err.println("Warning: All difference types are hidden by parameter '-highlights'");
                    }
                    // Only the listed categories are enabled. Categories that are not listed keep
                    // their current state.
                    for (String category : filterCategories) {
                        parameters.getSettings().setEnabled(true, new Painter.HighlightColorSetting(category));
                    }
                    break;
                case OVERLAP:
                    float transparency = 0;
                    try {
                        transparency = Float.parseFloat(value);
                    } catch (NumberFormatException nfe) {
                        System.err.println("Option 'overlap' requires a transparency ratio instead of '" + value + "'");
                        // An unparsable ratio ends the handling of this option only; no presenter
                        // is changed.
                        return;
                    }
                    // Only ExportPresenter instances already in the list receive the overlap.
                    for (BasePresenter pres : parameters.getPresenters()) {
                        if (pres instanceof ExportPresenter) {
                            ((ExportPresenter)pres).setPaintOverlap(true);
                            ((ExportPresenter)pres).setOverlapAlpha(transparency);
                        }
                    }
                    break;
                case SIDES:
                    // 1 paints the left side, 2 the right side and 3 both. An unknown value is
                    // reported and keeps 3.
                    byte sides = 3;
                    switch (value.toLowerCase()) {
                        case "left":
                            sides = 1;
                            break;
                        case "right":
                            sides = 2;
                            break;
                        case "both":
                            sides = 3;
                            break;
                        default:
                            System.err.println("Unkown side to print '" + value + "'");
                    }
                    for (BasePresenter pres : parameters.getPresenters()) {
                        if (pres instanceof ExportPresenter) {
                            ((ExportPresenter)pres).setPaintSides(sides);
                        }
                    }
                    break;
                case HEADER:
                    parameters.getSettings().setEnabled(Boolean.valueOf(value), Settings.EXPORT.FOOTER, Settings.EXPORT.HEADER);
                    break;
                case SCALE:
                    parameters.getSettings().setEnabled(Boolean.valueOf(value), Settings.EXPORT.SCALETOPAGEHEIGHT);
                    break;
                case REUQESTANDACTIVATETRIAL: {
                    LicenseSupport.activateLicense("ConsoleTool.ActivateLicenseFine", false, true, false);
                    LicenseModel lm = PDFCLicenseChecker.getCurrentLicenseModel();
                    if (!lm.isValid()) {
                        String msg = Msg.getMsg("ConsoleTool.NeedLicense");
                        System.out.println(msg); // Also to console
                        // Without a valid license after the trial request, the process exits with
                        // status 2.
                        System.exit(2);
                    }
                }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Create a new instance.
     *
     * @param original PDF file or folder to compare with
     * @param toCompare PDF file or folder to compare
     * @param props compare properties
     */
    protected PDFC(File original, File toCompare, Map<ConsoleOption, String> props) {
        this.originalFile = original;
        fileToCompare = toCompare;
        // The options are copied in insertion order, so the caller's map is not shared. A null map
        // leaves it empty.
        this.parameterValues = new LinkedHashMap();
        if (props != null) {
            parameterValues.putAll(props);
        }
    }

    /**
     * Run the PDFC tool from the command line
     *
     * @param args command line parameters, first parameter is the old pdf and second parameter is the new pdf
     * @throws InvalidPropertiesFormatException
     */
    public static void main(String[] args) throws InvalidPropertiesFormatException {
        // This is set before any AWT use, so printing and image output run without a display.
        System.setProperty("java.awt.headless", "true");
        // The streams are replaced before anything is printed, so every message uses the chosen
        // encoding.
        configureConsoleEncoding();

        PDFCCorePlugin.setCommandLineMode();

        if (args == null || args.length == 0) {
            printHelp();
            return;
        }

        // Merge quoted arguments
        args = parseQuotedArguments(args);

        applyPluginFilter();

        // Set the login processor for all threads
        LoginProcessor.setCurrentForAllThreads(new PdfcLoginProcessor());

        Map<CommandLineParameter, String> parameters = new LinkedHashMap();
        ParameterRegistry registry = new ParameterRegistry();
        // The first positional argument becomes the original and the second the file to compare. A
        // third one prints the help and stops.
        File original = null, copy = null;

        ArrayList<String> parameterFilesLoaded = new ArrayList<>();
        // args can grow inside this loop when a parameters file is expanded. The bound is read
        // again on every pass, so the appended arguments are parsed by this same loop.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-D")) { // is define system property
                int indx = args[i].indexOf('=');
                if (indx == -1) {
                    System.setProperty(args[i].substring(2), "");
                } else {
                    System.setProperty(args[i].substring(2, indx), args[i].substring((indx + 1)));
                }
                continue;
            }
            if (args[i].startsWith("-parameters")) {
                File file = null;
                String filename = null;
                // Both "-parameters file" and "-parameters=file" are accepted. A missing or empty
                // name prints an error and ends main.
                if (args[i].indexOf("=") < 0) {
                    if (i >= (args.length - 1)) {
                        // Does not have correct params after the parameters
                        System.out.println(Msg.getMsg("ConsoleTool.ParamError", "-parameters"));
                        return;
                    }
                    filename = args[++i];
                } else {
                    filename = args[i].substring(args[i].indexOf("=") + 1);
                }

                if (filename.isEmpty()) {
                    System.out.println(Msg.getMsg("ConsoleTool.ParamError", "-parameters"));
                    return;
                }

                file = FileNameUtil.getUserFile(filename);
                // Each parameters file is expanded at most once, keyed by absolute path. A file
                // that names itself therefore cannot append its contents again and again.
                if (!parameterFilesLoaded.contains(file.getAbsolutePath())) {
                    args = expandParametersFile(args, file);
                    parameterFilesLoaded.add(file.getAbsolutePath());
                }
            } else if (HELP_FLAG_PATTERN.matcher(args[i]).matches()) {
                printHelp();
                return;
            } else {
                // consumed is the number of extra arguments the option used, -1 for a positional
                // argument and -2 after an error message has been printed.
                int consumed = parseOption(args, i, parameters, registry);
                if (consumed >= 0) {
                    i += consumed;
                } else if (consumed == -2) {
                    return;
                } else if (original != null && copy == null && args[i].startsWith("-")) {
                    System.out.println(Msg.getMsg("ConsoleTool.MissingSecondPDFfile", original));
                    return;
                } else if (original == null) {
                    original = FileNameUtil.getUserFile(args[i]);
                } else if (copy == null) {
                    copy = FileNameUtil.getUserFile(args[i]);
                } else {
                    System.out.println(Msg.getMsg("ConsoleTool.ParamError", args[i]));
                    System.out.println();
                    printHelp();
                    return;
                }
            }
        }

        // A comparison needs both files, unless a license option runs on its own.
        if ((original != null && copy != null)
            || (parameters.get(ConsoleOption.ACTIVATE) != null)
            || (parameters.get(ConsoleOption.INFO) != null)
            || (parameters.get(ConsoleOption.REUQESTANDACTIVATETRIAL) != null)) {

            // Check if parser was found
            int parserCount = PluginManager.get(DocumentFactory.class).size();
            // Without any document parser plugin nothing can be compared, so the process exits
            // with status 1.
            if (parserCount == 0) {
                final String key = "Error.MissingParserPlugin";
                String msg = Msg.getMsg(key);
                LOGGER_CORE.fatal(msg);
                System.exit(1);
            }

            // The raw cast lets plugin parameters ride in a map typed for ConsoleOption. Generics
            // are erased, so this works at runtime, but the keys are not only ConsoleOption
            // values.
            PDFC pdfc = new PDFC(original, copy, (Map)parameters);
            pdfc.setRegistry(registry);
            pdfc.runComparison();
        } else {
            printHelp();
        }
    }

    /**
     * Given a string built from commandline arguments beginning with -parameters, expands the file name to an argument string
     * containing the file's text and appends it to the existing arguments
     *
     * @param args The string array of all commandline arguments
     * @param file The file of parameters to load
     */
    private static String[] expandParametersFile(String[] args, File file) {
        // A missing file is reported and the arguments are returned unchanged.
        if (!file.exists()) {
            System.err.println(Msg.getMsg("ConsoleTool.MissingParametersFile", file.getAbsolutePath()));
            return args;
        }

        StringBuilder fileArgs = new StringBuilder();

        try {
            Scanner scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                // All lines are joined with spaces and then split on single spaces. Quoted tokens
                // are merged again below, e.g. the line -c "my profile.xml" yields -c and my
                // profile.xml.
                fileArgs.append(scanner.nextLine().replace("\n", " "));
                fileArgs.append(" ");
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            System.err.println(e);
        }

        String[] pathArgs = parseQuotedArguments(fileArgs.toString().split(" "));
        // The file's arguments are appended after all existing ones, so they are parsed after the
        // rest of the command line.
        String[] newArgs = new String[args.length + pathArgs.length];
        System.arraycopy(args, 0, newArgs, 0, args.length);
        System.arraycopy(pathArgs, 0, newArgs, args.length, pathArgs.length);
        return newArgs;
    }

    /**
     * Transforms the commandline arguments array for to remove the quoting, merging
     * any separated arguments that are inside quotes into a single argument string.
     *
     * @param cmdArgs The string array of arguments
     * @return goodCmdArgs The array with the accumulated arguments
     */
    private static String[] parseQuotedArguments(String[] cmdArgs) {
        List<String> goodCmdArgs = new ArrayList();
        String accumulator = null;
        for (String a : cmdArgs) {
            // Empty tokens, such as those from doubled spaces, are dropped.
            if (a.isEmpty()) {
                continue;
            }
            boolean startSingleQuote = a.startsWith("'") && a.endsWith("'");
            boolean startDoubleQuote = a.startsWith("\"") && a.endsWith("\"");
            if ((startSingleQuote || startDoubleQuote) && a.length() > 2 && accumulator == null) {
                // A token quoted at both ends and longer than two characters loses its outer
                // quotes, e.g. 'a b' gives a b.
                goodCmdArgs.add(a.length() > 2 ? a.substring(1, a.length() - 1) : a);
            } else if ((a.startsWith("'") && accumulator == null) || a.startsWith("\"")) {
                accumulator = a;
            } else if (a.endsWith("\"") || a.endsWith("'") && accumulator != null) {
                // Merged tokens are joined with single spaces, and every quote character in them
                // is removed.
                goodCmdArgs.add((accumulator + " " + a).replaceAll("[\"']", ""));
                accumulator = null;
            } else if (accumulator == null) {
                goodCmdArgs.add(a);
            } else {
                accumulator += " " + a;
            }
        }
        return goodCmdArgs.toArray(new String[] {});
    }

    private void setRegistry(ParameterRegistry registry) {
        this.registry = registry;
    }

    private ParameterRegistry registry;

    /**
     * Exits the process with status 2 when no valid license is present. Otherwise it compares two
     * folders as a batch or two files directly, and reports every other combination as an error.
     */
    protected void runComparison() throws InvalidPropertiesFormatException {
        boolean isbatch = parameterValues.containsKey(ConsoleOption.RETRY_BATCH);
        // The comparer is created before the file check. All options, including ACTIVATE and INFO,
        // therefore execute even when no files were given.
        PDFComparer comparer = createComparer(isbatch);
        if (this.originalFile == null || fileToCompare == null) {
            return; // nothing to do
        }

        {
            LicenseModel lm = PDFCLicenseChecker.getCurrentLicenseModel();
            if (!lm.isValid()) {
                final String key = "ConsoleTool.NeedLicense";
                String msg = Msg.getMsg(key);
                LOGGER_CORE.fatal(msg);
                System.exit(2);
            }
        }

        try {
            if (!originalFile.exists()) {
                System.err.println(Msg.getMsg("Error.DoesNotExist", originalFile.getPath()));
            } else if (!fileToCompare.exists()) {
                System.err.println(Msg.getMsg("Error.DoesNotExist", fileToCompare.getPath()));
            } else if (originalFile.isDirectory() && fileToCompare.isDirectory()) {
                // Per-file passwords cannot apply to a batch, so they are ignored with a warning.
                if (parameterValues.get(ConsoleOption.PASSWORD1) != null || parameterValues.get(ConsoleOption.PASSWORD2) != null) {
                    final String key = "Error.Password.NotForBatch";
                    LOGGER_CORE.warn(Msg.getMsg(key));
                }
                comparer.batchCompare(originalFile, fileToCompare);
            } else if (originalFile.isFile() && fileToCompare.isFile()) {
                PdfSource source1 = new FilePdfSource(originalFile);
                if (parameterValues.get(ConsoleOption.PASSWORD1) != null) {
                    source1.setPassword(parameterValues.get(ConsoleOption.PASSWORD1));
                }
                PdfSource source2 = new FilePdfSource(fileToCompare);
                if (parameterValues.get(ConsoleOption.PASSWORD2) != null) {
                    source2.setPassword(parameterValues.get(ConsoleOption.PASSWORD2));
                }
                comparer.compare(source1, source2);
            } else {
                System.err.println(Msg.getMsg("Error.ParametersMustBeEqualTypes", originalFile, fileToCompare));
            }
        } catch (IllegalArgumentException iae) {
            System.err.println(iae.getMessage());
        } catch (InvalidLicenseException iae) {
            System.err.println(iae.getMessage());
        } catch (DocumentFactory.PasswordException pde) {
            // The key tells a wrong password apart from a missing one, based on whether a password
            // was used.
            final String key = pde.wasUsingPassword() ? "Error.Password.Incorrect" : "Error.Password.Missing";
            String msg = Msg.getMsg(key, pde.getFilename());
            System.err.println(msg);
            LOGGER_CORE.debug(pde);
        } catch (Exception error) {
            LOGGER_CORE.error(error);
            // The stack trace is printed only when a log file is configured. Otherwise the error
            // goes to the logger alone.
            if (ConfigurationManager.getInstance().getCurrent().get(ConfigKey.LOG_FILE.getKey()) != null
                && !ConfigurationManager.getInstance().getCurrent().get(ConfigKey.LOG_FILE.getKey()).isEmpty()) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Create a comparer
     *
     * @param isbatch true if failed comparisons should be retried on low memory
     * @return the comparer or {@code null} if no files to compare are set
     * @throws IllegalArgumentException if the parameter values are not valid
     * @throws InvalidPropertiesFormatException if the profile is not valid
     */
    protected PDFComparer createComparer(boolean isbatch) throws IllegalArgumentException, InvalidPropertiesFormatException {
        // The profile starts without a file. Output goes to "differences" relative to the working
        // directory unless -root changes it.
        ComparisonParameters parameters = new ComparisonParameters(new XMLProfile((File)null), new File("differences"));
        // Always add the console presenter
        parameters.addPresenter(new ConsolePresenter());

        // Put any stated assignments on the parameters object
        for (CommandLineParameter param : registry.getAll()) {
            if (!parameterValues.containsKey(param)) {
                continue;
            }
            param.execute(parameters, parameterValues.get(param));
        }

        if (originalFile == null || fileToCompare == null) {
            return null; // no need to create comparer
        }

        // Set config properties of options, presenter and profile for the comparer
        parameters.configureComparer(getComparer(isbatch));
        // getComparer caches its instance, so the configured comparer is the same one returned
        // here.
        return getComparer(isbatch);
    }

    /**
     * The comparer is created once. isbatch from the first call is captured, and later calls
     * return that same instance whatever they pass.
     */
    private PDFComparer getComparer(final boolean isbatch) {
        if (comparer == null) {
            comparer = new PDFComparer() {

                @Override
                protected boolean isCreateTextSelectionData() {
                    return false;
                }

                @Override
                CompareRunner createCompareRunner() {
                    CompareRunner runner = super.createCompareRunner();
                    // Only batch runs retry a failed comparison on low memory.
                    if (isbatch) {
                        runner.setComparerProperty(ComparatorProperty.retryOnLowMemory, "true");
                    }
                    return runner;
                }
            };
        }
        return comparer;
    }

    /**
     * Creates a presenter for printing with the default print service and set some parameters
     *
     * @return the presenter
     */
    private static DifferencesPrintPresenter createPrintPresenter() {
        // lookupDefaultPrintService returns null when no printer is installed. Pages are requested
        // as A4 landscape.
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(MediaSizeName.ISO_A4);
        attributes.add(OrientationRequested.LANDSCAPE);
        return new DifferencesPrintPresenter(printService, attributes);
    }

    /**
     * Check if the parameter is really a parameter
     *
     * @param args all args
     * @param offset offset to the parameter
     * @param values destination of the values
     * @param lookup the known parameters
     * @return the count of additionally used arguments, -1 if the argument is no option, -2 on an error
     */
    private static int parseOption(String[] args, int offset, Map<CommandLineParameter, String> values, ParameterRegistry lookup) {
        String param = args[offset];
        if (!param.startsWith("-")) {
            return -1;
        }
        String value = null;
        int restParams = 0, eqPos;
        // One leading dash is removed. The option name is lowercased, while the value keeps its
        // case.
        param = param.substring(1);
        // An '=' at position 0 is not a separator, so "-=x" is looked up as the name "=x".
        if ((eqPos = param.indexOf('=')) > 0) {
            value = param.substring(eqPos + 1);
            param = param.substring(0, eqPos).toLowerCase();
        } else {
            param = param.toLowerCase();
        }
        CommandLineParameter paramObj = lookup.findByKey(param);
        // The full key is tried first. Only a one-character name falls back to a shortcut.
        if (paramObj == null && param.length() == 1) {
            paramObj = lookup.findByShortcut(param.charAt(0));
        }

        if (paramObj != null) {

            if (paramObj.hasValue()) {
                //handle value
                if (value == null) {
                    if (offset + 1 == args.length) {
                        printMissingArgument(paramObj);
                        return -2;
                    }
                    value = args[offset + 1];
                    restParams++;
                }
                // A value that starts with '-' is accepted only if it parses as an integer. "-root
                // -5" keeps "-5", while "-root -x" is treated as a missing value.
                if (value.startsWith("-")) {
                    try {
                        Integer.parseInt(value);
                    } catch (Exception e) {
                        printMissingArgument(paramObj);
                        return -2;
                    }
                }
                values.put(paramObj, value);
            } else {
                //shortcut flag
                values.put(paramObj, "true");
            }

            return restParams;
        }

        // ok may be a shortcut line like "-xtc <file>"
        for (int j = 0; j < param.length(); j++) {
            if (lookup.findByShortcut(param.charAt(j)) == null) {
                System.out.println(Msg.getMsg("ConsoleTool.ParamError", param));
                return -2;
            }
        }

        for (int j = 0; j < param.length(); j++) {
            paramObj = lookup.findByShortcut(param.charAt(j));
            if (paramObj.hasValue()) {
                // Inside a group, a value-taking shortcut needs the "=" form. "-xc=profile.xml"
                // works, but "-xc profile.xml" fails, because a group never consumes the next
                // argument.
                if (value == null) {
                    System.out.println(Msg.getMsg("ConsoleTool.NeedParam", param));
                    return -2;
                }
                values.put(paramObj, value);
            } else {
                values.put(paramObj, "true");
            }
        }
        // A shortcut group never uses the next argument, so this is always 0.
        return restParams;
    }

    private static void printMissingArgument(CommandLineParameter param) {
        System.out.println(
            Msg.getMsg(param.getMissingArgMsg() != null ? param.getMissingArgMsg() : "ConsoleTool.NeedParam"));
    }

    /**
     * Check the license and print license info to console
     */
    private static void printLicenseInfo() {
        System.out.println("Version: " + getVersion(true, true));
        LicenseModel license = PDFCLicenseChecker.getCurrentLicenseModel();
        System.out.println(Msg.getMsg("License.UID", PDFCLicenseChecker.getHashedHardwareKey(), NetworkFunctions.getLocalHostName()));

        String licensInfo = Msg.getMsg("License.Uk");
        // A null license keeps the "unknown" message. A perpetual license shows its major version,
        // any other its expiry date in the default locale's short format.
        if (license != null) {
            licensInfo = "'" + license.getLicenseTypeString() + "'";
            if (license.isPerpetual()) {
                licensInfo = licensInfo + " for major version " + license.getLicenseVersion();
            } else {
                licensInfo = licensInfo + " valid until " + DateFormat.getDateInstance(DateFormat.SHORT).format(license.getExpirationDate());
            }
        }
        System.out.println("License: " + licensInfo);

        // Only the first active license entry has its details printed.
        Optional<LicenseEntry> activeLicenseOpt = PDFCLicenseChecker.getLicenseList().stream().filter(e -> e.isActive()).findFirst();
        if (activeLicenseOpt.isPresent()) {
            LicenseEntry activeLicense = activeLicenseOpt.get();
            for (LocalizedKey key : activeLicense.getDetails()) {
                System.out.println(key.getKey() + " = " + key.getDisplayName());
            }
            if (activeLicense.getError() != null) {
                System.out.println("License error = " + activeLicense.getError());
            }
        }

        Date betaExpiry = PDFCVersion.getBetaExpiry();
        // The beta message is shown only once the expiry time has passed.
        if (betaExpiry != null && betaExpiry.getTime() < new Date().getTime()) {
            System.out.println(Msg.getMsg("License.BetaExpired"));
        }
    }

    /**
     * Activate a license key. A short activation key is sent to the license server to request the license key.
     *
     * @param activationKey private activation key
     */
    private static void activateLicenseKey(String activationKey) {
        String key = null;
        // Strings longer than 100 characters are treated as a full license key. Shorter ones are
        // sent to the license server as activation keys.
        if (activationKey.length() > 100) {
            key = activationKey;
        } else {
            try {
                key = PDFCLicenseChecker.requestLicenseKeyAndWait(activationKey);
            } catch (ConnectException ce) {
                System.out.println(Msg.getMsg("License.NoConnConsole"));
                System.out.println(Msg.getMsg("License.UID", PDFCLicenseChecker.getHashedHardwareKey(), NetworkFunctions.getLocalHostName()));
                System.out.println(Msg.getMsg("License.ActivationKey", activationKey));
            } catch (Exception ignore) {
                // ignore other errors
            }
            if (key == null) {
                System.out.println(Msg.getMsg("License.ActivationKeyInvalid", activationKey));
            }
        }

        LicenseModel model = PDFCLicenseChecker.createModelFromEncryptedLicenseKey(key);
        if (model.isValid()) {
            String extraInfo = model.getAdditionalInfo() != null && model.getAdditionalInfo().length() > 0
                    ? (" (" + model.getAdditionalInfo() + ")")
                    : "";
            System.out.println(Msg.getMsg("License.Activated", model.getLicensee() + extraInfo));

            // A false result means the license could not be stored, which is reported with the
            // wrong-scope message.
            if (!PDFCLicenseChecker.storeLicense(key)) {
                System.out.println(Msg.getMsg("License.WrongScope.Body"));
            }
        } else {
            System.out.println(model.getLicenseInfoText());
        }
    }

    /**
     * Sets the standard console streams to the encoding of the system property "file.encoding.actual", if set.
     */
    private static void configureConsoleEncoding() {
        // This reads "file.encoding.actual", not "file.encoding". Both streams autoflush. An
        // unsupported name is logged and the streams stay unchanged.
        String encoding = System.getProperty("file.encoding.actual"); // not file.encoding
        if (encoding != null) {
            try {
                System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, encoding));
                System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, encoding));
            } catch (UnsupportedEncodingException e) {
                LOGGER_CORE.error(e);
            }
        }
    }

    /**
     * Get the current version.
     *
     * @param appendBeta if {@code false} no beta identifier is used
     * @param appendValidTime if {@code true} a time frame "valid until" is attached.
     * @return version name
     */
    public static String getVersion(boolean appendBeta, boolean appendValidTime) {
        return PDFCVersion.getVersion(appendBeta, appendValidTime);
    }

    private static void printHelp() {
        StringBuilder availablePresenters = new StringBuilder();
        ServerPluginManager manager = ServerPluginManager.getInstance();
        for (CommandLineParameter s : manager.get(CommandLineParameter.class)) {
            if (s.getHelpMessage() != null) {
                availablePresenters.append('\n').append(s.getHelpMessage());
            }
        }
        String msg = Msg.getMsg("ConsoleTool.Help", Msg.getMsg("ConsoleTool.Help.Command"), availablePresenters.toString());
        System.out.println(msg);
    }

    /**
     * Request the license for the hardware of this computer and set as current. If any network error or any other code that
     * prevents access to a valid license happen then this method will throw an {@link InvalidLicenseException} with a
     * human-readable error message
     *
     * @throws InvalidLicenseException on any error with a human-readable message.
     * @throws IOException On IO error
     * @deprecated use {@link #activateLicense(String)} or
     *             {@link com.inet.pdfc.util.LicenseSupport#activateLicense(String, boolean, boolean, boolean)}
     */
    @Deprecated
    public final static void requestAndSetTrialLicenseIfRequired() throws IOException, InvalidLicenseException {
        // Nothing is requested while the current license is valid.
        LicenseModel currentModel = PDFCLicenseChecker.getCurrentLicenseModel();
        if (currentModel.isValid()) {
            return;
        }

        List<LicenseInfo> all = new ConfigKeyParser().getLicenseInfo(PDFCLicenseChecker.getLicenseKeyValue()).getAll();
        int version = VersionData.getMajor();
        // Reaching this loop means the current license is invalid. Any stored license for this
        // app, other than a trial for an older major version, is reported with its error instead
        // of requesting a trial.
        for (LicenseInfo license : all) {
            Object app = license.getAttributes().get("app");
            if (!"i-net PDFC".equals(app)) {
                continue;
            }
            LicenseModel licenseModel = new LicenseModel(license);
            if (licenseModel.isTrial() && licenseModel.getLicenseVersion() < version) {
                continue; // skip old trial license
            }
            throw new InvalidLicenseException(license.getErrorMessage());
        }

        LOGGER_CORE.status(Msg.getMsg("License.RequestingTrial"));
        String trialkey = PDFCLicenseChecker.requestTrialKeyAndWait(false);
        all = new ConfigKeyParser().getLicenseInfo(trialkey).getAll();
        // Only the first entry of the returned trial key is checked. An empty result means no
        // trial could be obtained.
        if (all.size() > 0) {
            LicenseInfo lic = all.get(0);

            if (!lic.isValid()) {
                throw new InvalidLicenseException(lic.getErrorMessage());
            }

            PDFCLicenseChecker.storeLicense(trialkey);
            LOGGER_CORE.status(Msg.getMsg("License.TrialRunning", PDFCLicenseChecker.getCurrentLicenseModel().getExpirationDate()));
        } else {
            // no license and no trial
            throw new InvalidLicenseException(Msg.getMsg("License.NoConnConsole"));
        }
    }

    /**
     * Activate an license key.
     * <p>
     * If the given part is the full license key string then this license is stored in the configuration.
     * Otherwise, the license server is asked for the license key of the private activation key.
     *
     * @param activationOrLicenseKey private activation key or a full (valid) license key
     * @throws IOException if there is not connection to the installation server and the private key is not a valid license.
     */
    public final static void activateLicense(String activationOrLicenseKey) throws IOException {
        String activationKey = activationOrLicenseKey;

        String lk = null;
        // Null or fewer than 8 characters is rejected at once. More than 100 characters is treated
        // as a full license key.
        if (activationKey == null || activationKey.length() < 8) {
            throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationKey));
        } else if (activationKey.length() > 100) {
            // Full license key
            lk = activationKey;
        } else {
            try {
                // Short private key. Ask license server if license is existing
                lk = PDFCLicenseChecker.requestLicenseKeyAndWait(activationKey);
            } catch (IOException ce) {
                // Connection problems reach the caller as IOException. Any other failure leaves lk
                // null and is reported as an invalid key.
                throw ce;
            } catch (Exception ignore) {
            }
            if (lk == null) {
                // Activation key not known
                throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationKey));
            }
        }
        // Wait 500 ms, retrying if interrupted
        synchronized (lk) {
            // The wait ends after its first normal return. An interrupt only restarts it, at most
            // 100000 times.
            for (int i = 0; i < 100000; i++) {
                try {
                    lk.wait(500);
                    break;
                } catch (InterruptedException ignore) {
                }
            }
        }
        LicenseModel model;
        try {
            String shortVersion = lk.substring(1);
            model = PDFCLicenseChecker.createModelFromEncryptedLicenseKey(shortVersion);
        } catch (Exception e) {
            throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationKey));
        }
        if (model.isValid()) {
            throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationKey));
        }
        try {
            model = PDFCLicenseChecker.createModelFromEncryptedLicenseKey(lk);
        } catch (Exception e) {
            throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationKey));
        }
        // Only a valid license is stored.
        if (model.isValid()) {
            // License is valid. Store and finish
            PDFCLicenseChecker.storeLicense(lk);
            return;
        }
        // License is not valid. Get error message and respond with activation failure
        String errorTxt = model.getLicenseInfoText();
        // When there is no license, or its info text is empty, the generic invalid-key message is
        // used.
        if (model.isNoLicense()) {
            errorTxt = Msg.getMsg("License.ActivationKeyInvalid", activationKey);
        }
        if (errorTxt == null || errorTxt.length() == 0) {
            errorTxt = Msg.getMsg("License.ActivationKeyInvalid", activationKey);
        }
        throw new InvalidLicenseException(errorTxt);
    }

    private static void applyPluginFilter() {
        PluginManager.setPluginFilterForAPI();
    }

    /**
     * Lookup of all command line parameters, the built-in ones and those created by plugins.
     */
    private static class ParameterRegistry {

        private Map<Character, CommandLineParameter> shortcutMap;

        private Map<String, CommandLineParameter> keyMap;

        private List<CommandLineParameter> allParameters;

        {
            shortcutMap = new HashMap<>();
            keyMap = new HashMap<>();
            allParameters = new ArrayList<>();
        }

        /**
         * Built-in options are registered before plugin parameters. A plugin key overwrites a
         * built-in key of the same name without notice. A shared shortcut prints an error and the
         * plugin entry wins. allParameters keeps this order, which is the execution order.
         */
        public ParameterRegistry() {
            for (CommandLineParameter param : ConsoleOption.values()) {
                String key = param.getKey();
                if (key != null) {
                    // Keys are stored lowercased, and findByKey lowercases too, so lookups ignore
                    // case.
                    keyMap.put(key.toLowerCase(), param);
                }
                char shortcut = param.getShortcut();
                if (shortcut != 0) {
                    shortcutMap.put(shortcut, param);
                }
                allParameters.add(param);
            }

            for (CommandLineParameter param : ServerPluginManager.getInstance().get(CommandLineParameter.class)) {
                String key = param.getKey();
                if (key != null) {
                    keyMap.put(key.toLowerCase(), param);
                }
                char shortcut = param.getShortcut();
                if (shortcut != 0) {
                    if (shortcutMap.get(Character.valueOf(shortcut)) != null) {
                        System.out.println(
                            "ERROR: Shortcut parameter '" + shortcut + "' has multiple mappings and is thus ambiguous!");
                    }
                    shortcutMap.put(shortcut, param);
                }
                allParameters.add(param);
            }
        }

        public CommandLineParameter findByKey(String key) {
            return keyMap.get(key.toLowerCase());
        }

        public CommandLineParameter findByShortcut(char shortcut) {
            return shortcutMap.get(shortcut);
        }

        public List<CommandLineParameter> getAll() {
            return allParameters;
        }
    }

    /**
     * Parameters for the comparision defined by the console.
     */
    @PublicApi
    public class ComparisonParameters {

        private List<BasePresenter> presenters;

        private File rootFolder;

        private IProfile profile;

        private Settings settings;

        private Map<String, String> values;

        private boolean exportAlways;

        /**
         * Creates a new instance
         *
         * @param profile source of the configuration or {@code null}
         * @param rootFolder default root folder for output creation
         */
        private ComparisonParameters(IProfile profile, File rootFolder) {
            {
                presenters = new ArrayList<>();
                values = new HashMap<>();
                exportAlways = false;
            }
            // A null profile falls back to a DefaultProfile and a null root folder to
            // "differences".
            this.profile = profile != null ? profile : new DefaultProfile();
            this.settings = new DefaultSetting();
            this.rootFolder = rootFolder != null ? rootFolder : new File("differences");
        }

        /**
         * Returns the current store handler for the compare properties
         *
         * @return Properties instance
         */
        public IProfile getProfile() {
            return profile;
        }

        /**
         * Returns the settings for the comparer
         *
         * @return the settings
         */
        public Settings getSettings() {
            return settings;
        }

        /**
         * Adds a presenter to the parameters.
         *
         * @param presenter the presenter to add
         */
        public void addPresenter(BasePresenter presenter) {
            // Only one presenter per class, a previous one is replaced
            for (BasePresenter p : presenters) {
                // Only one presenter per exact class is kept. The replacement goes to the end of
                // the list.
                if (p.getClass() == presenter.getClass()) {
                    presenters.remove(p);
                    // Leaving the loop right after remove avoids a ConcurrentModificationException
                    // from the iterator.
                    break;
                }
            }

            presenters.add(presenter);
        }

        /**
         * Returns a presenter of a special type
         *
         * @param <T> type of the presenter
         * @param presenterClass class to verify
         * @return presenter or {@code null}
         */
        @SuppressWarnings("unchecked")
        public <T extends BasePresenter> T getPresenter(Class<T> presenterClass) {
            for (BasePresenter p : presenters) {
                // Matching is on the exact class, so subclasses are not found.
                if (presenterClass == p.getClass()) {
                    return (T)p;
                }
            }
            return null;
        }

        /**
         * Get all output presenters that must be configured with settings and compare properties.
         * <p>
         * This list contains only the presenters and does not contains any commands that must be used but are handled directly
         * by the definitions of {@link CommandLineParameter}.
         *
         * @return the presenters
         * @see CommandLineParameter
         * @see CommandLineParameter#execute(ComparisonParameters, String)
         */
        public List<BasePresenter> getPresenters() {
            // This is a read-only view of the live list; later additions show through it.
            return Collections.unmodifiableList(presenters);
        }

        /**
         * Get the default root folder for all output that must saved as file.
         *
         * @return The root folder as folder relative to the environment directory
         */
        public File getRootFolder() {
            return rootFolder;
        }

        /**
         * Set the default root folder for all output that must saved as file.
         *
         * @param rootFolder The root folder as folder relative to the environment directory
         */
        public void setRootFolder(File rootFolder) {
            this.rootFolder = rootFolder;
        }

        /**
         * Configure a comparer so that the parameter are used for comparison
         *
         * @param comparer the comparer
         */
        private void configureComparer(PDFComparer comparer) {
            comparer.setProfile(profile);
            comparer.setSettings(settings);
            for (BasePresenter presenter : presenters) {
                // Each presenter is configured with the profile before it is handed to the
                // comparer, in list order.
                presenter.configure(profile);
                comparer.addPresenter(presenter);
            }
        }
    }
}
