package com.inet.report;

import com.inet.lib.collections.StringIntMap;
import com.inet.report.biff.LocaleUtils;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The report settings, e.g. paper size, default locale.
 */
public class ReportSettings implements ElementHandler, Serializable
{
    /**
     * The paper orientation is not set, it's calculated from the page width and height.
     */
    public static final int ORIENTATION_DEFAULT = 0;

    /**
     * The paper is in portrait format.
     */
    public static final int PORTRAIT = 1;

    /**
     * The paper is in landscape format.
     */
    public static final int LANDSCAPE = 2;

    /**
     * Use the default paper size from the configuration.
     */
    public static final int PAPER_SIZE_0 = 0;

    /**
     * DMPAPER_LETTER Letter paper (8.5 in. by 11 in.)
     */
    public static final int PAPER_SIZE_1 = 1;

    /**
     * DMPAPER_LETTERSMALL Letter small paper (8.5 in. by 11 in.)
     */
    public static final int PAPER_SIZE_2 = 2;

    /**
     * DMPAPER_TABLOID Tabloid paper (11 in. by 17 in.)
     */
    public static final int PAPER_SIZE_3 = 3;

    /**
     * DMPAPER_LEDGER Ledger paper (17 in. by 11 in.)
     */
    public static final int PAPER_SIZE_4 = 4;

    /**
     * DMPAPER_LEGAL Legal paper (8.5 in. by 14 in.)
     */
    public static final int PAPER_SIZE_5 = 5;

    /**
     * DMPAPER_STATEMENT Statement paper (5.5 in. by 8.5 in.)
     */
    public static final int PAPER_SIZE_6 = 6;

    /**
     * DMPAPER_EXECUTIVE Executive paper (7.25 in. by 10.5 in.)
     */
    public static final int PAPER_SIZE_7 = 7;

    /**
     * DMPAPER_A3 A3 sheet (297 mm by 420 mm)
     */
    public static final int PAPER_SIZE_8 = 8;

    /**
     * DMPAPER_A4 A4 sheet (210 mm by 297 mm)
     */
    public static final int PAPER_SIZE_9 = 9;

    /**
     * DMPAPER_A4SMALL A4 small sheet (210 mm by 297 mm)
     */
    public static final int PAPER_SIZE_10 = 10;

    /**
     * DMPAPER_A5 A5 sheet (148 mm by 210 mm)
     */
    public static final int PAPER_SIZE_11 = 11;

    /**
     * DMPAPER_B4 B4 sheet (257 mm by 364 mm)
     */
    public static final int PAPER_SIZE_12 = 12;

    /**
     * DMPAPER_B5 B5 sheet (182 mm by 257 mm)
     */
    public static final int PAPER_SIZE_13 = 13;

    /**
     * DMPAPER_FOLIO Folio paper (8.5 in. by 13 in.)
     */
    public static final int PAPER_SIZE_14 = 14;

    /**
     * DMPAPER_QUARTO Quarto paper (215 mm by 275 mm)
     */
    public static final int PAPER_SIZE_15 = 15;

    /**
     * DMPAPER_10X14 10x14 sheet
     */
    public static final int PAPER_SIZE_16 = 16;

    /**
     * DMPAPER_11X17 11x17 sheet
     */
    public static final int PAPER_SIZE_17 = 17;

    /**
     * DMPAPER_NOTE Note paper (8.5 in. by 11 in.)
     */
    public static final int PAPER_SIZE_18 = 18;

    /**
     * DMPAPER_ENV_9 Envelope #9 (3.875 in. by 8.875 in.)
     */
    public static final int PAPER_SIZE_19 = 19;

    /**
     * DMPAPER_ENV_10 Envelope #10 (4.125 in. by 9.5 in.)
     */
    public static final int PAPER_SIZE_20 = 20;

    /**
     * DMPAPER_ENV_11 Envelope #11 (4.5 in. by 10.375 in.)
     */
    public static final int PAPER_SIZE_21 = 21;

    /**
     * DMPAPER_ENV_12 Envelope #12 (4.75 in. by 11 in.)
     */
    public static final int PAPER_SIZE_22 = 22;

    /**
     * DMPAPER_ENV_14 Envelope #14 (5 in. by 11.5 in.)
     */
    public static final int PAPER_SIZE_23 = 23;

    /**
     * Paper of 17 in. by 22 in.
     */
    public static final int PAPER_SIZE_24 = 24;

    /**
     * Paper of 22 in. by 34 in.
     */
    public static final int PAPER_SIZE_25 = 25;

    /**
     * Paper of 34 in. by 44 in.
     */
    public static final int PAPER_SIZE_26 = 26;

    /**
     * Paper of 110 mm by 220 mm
     */
    public static final int PAPER_SIZE_27 = 27;

    /**
     * Paper of 162 mm by 229 mm
     */
    public static final int PAPER_SIZE_28 = 28;

    /**
     * Paper of 324 mm by 458 mm
     */
    public static final int PAPER_SIZE_29 = 29;

    /**
     * Paper of 229 mm by 324 mm
     */
    public static final int PAPER_SIZE_30 = 30;

    /**
     * Paper of 114 mm by 162 mm
     */
    public static final int PAPER_SIZE_31 = 31;

    /**
     * Paper of 114 mm by 229 mm
     */
    public static final int PAPER_SIZE_32 = 32;

    /**
     * Paper of 250 mm by 353 mm
     */
    public static final int PAPER_SIZE_33 = 33;

    /**
     * Paper of 176 mm by 250 mm
     */
    public static final int PAPER_SIZE_34 = 34;

    /**
     * Paper of 176 mm by 125 mm
     */
    public static final int PAPER_SIZE_35 = 35;

    /**
     * Paper of 110 mm by 230 mm
     */
    public static final int PAPER_SIZE_36 = 36;

    /**
     * Paper of 3.875 in. by 7.5 in.
     */
    public static final int PAPER_SIZE_37 = 37;

    /**
     * Paper of 3.625 in. by 6.5 in.
     */
    public static final int PAPER_SIZE_38 = 38;

    /**
     * Paper of 14.875 in. by 11 in.
     */
    public static final int PAPER_SIZE_39 = 39;

    /**
     * Paper of 8.5 in. by 12 in.
     */
    public static final int PAPER_SIZE_40 = 40;

    /**
     * Paper of 8.5 in. by 13 in.
     */
    public static final int PAPER_SIZE_41 = 41;

    /**
     * Paper of 420 mm by 594 mm
     */
    public static final int PAPER_SIZE_42 = 42;

    /**
     * Paper of 100 mm by 148 mm
     */
    public static final int PAPER_SIZE_43 = 43;

    /**
     * Paper of 9 in. by 11 in.
     */
    public static final int PAPER_SIZE_44 = 44;

    /**
     * Paper of 10 in. by 11 in.
     */
    public static final int PAPER_SIZE_45 = 45;

    /**
     * Paper of 15 in. by 11 in.
     */
    public static final int PAPER_SIZE_46 = 46;

    /**
     * Number of paper types defined
     */
    public static final int MAX_PAPER_SIZE = 132;

    /**
     * Width and height in twips of each paper size, one pair per paper size starting with paper size 1.
     */
    public static final int[] PAPER_SIZE_DIMENSIONS = {
        12240,
        15840,
        12240,
        15840,
        15840,
        24480,
        24480,
        15840,
        12240,
        20160,
        7920,
        12240,
        10440,
        15120,
        16839,
        23814,
        11907,
        16839,
        11907,
        16839,
        8419,
        11907,
        14571,
        20638,
        10319,
        14571,
        12240,
        18720,
        12190,
        15592,
        14400,
        20160,
        15840,
        24480,
        12240,
        15840,
        5580,
        12780,
        5940,
        13680,
        6480,
        14940,
        6840,
        15840,
        7200,
        16560,
        24480,
        31680,
        31680,
        48960,
        48960,
        63360,
        6237,
        12474,
        9185,
        12984,
        18370,
        25968,
        12984,
        18370,
        6463,
        9185,
        6463,
        12984,
        14175,
        20015,
        9979,
        14175,
        9979,
        7087,
        6237,
        13041,
        5580,
        10800,
        5220,
        9360,
        21420,
        15840,
        12240,
        17280,
        12240,
        18720,
        23814,
        33679,
        5670,
        8391,
        12960,
        15840,
        14400,
        15840,
        21600,
        15840,
        12474,
        12474,
        12240,
        15840,
        12240,
        15840,
        13680,
        17280,
        13680,
        21600,
        16833,
        25920,
        13348,
        16833,
        12240,
        15840,
        11907,
        16839,
        13680,
        17280,
        12870,
        20185,
        17293,
        27612,
        12240,
        18273,
        11907,
        18711,
        8391,
        11907,
        10319,
        14571,
        18257,
        25231,
        9865,
        13324,
        11396,
        15649,
        23814,
        33679,
        16839,
        23814,
        18257,
        25231,
        11340,
        8391,
        5953,
        8391,
        12240,
        15840,
        12240,
        15840,
        12240,
        15840,
        12240,
        15840,
        15840,
        12240,
        23814,
        16839,
        16839,
        11907,
        11907,
        8419,
        1927,
        14571,
        14571,
        10319,
        8391,
        567,
        8391,
        11340,
        8391,
        5953,
        12240,
        15840,
        12240,
        15840,
        12240,
        15840,
        12240,
        15840,
        7257,
        10319,
        10319,
        7257,
        17280,
        15840,
        12240,
        15840,
        12240,
        15840,
        8278,
        12190,
        5499,
        8561,
        5499,
        8561,
        5783,
        9355,
        5783,
        9979,
        7087,
        9979,
        6237,
        11793,
        6237,
        12474,
        6804,
        13041,
        9072,
        13041,
        6804,
        17520,
        12984,
        18370,
        18370,
        25968,
        12240,
        15840,
        12240,
        15840,
        12240,
        15840,
        9355,
        5783,
        9979,
        5783,
        9979,
        7087,
        11793,
        6237,
        12474,
        6237,
        13041,
        6804,
        13041,
        9072,
        17520,
        6804,
        18370,
        12984,
        25968,
        18370,
        3600,
        4800,
        3600,
        6000,
        3600,
        6480,
        4800,
        7200,
        7200,
        12000,
        7200,
        12810,
        9600,
        14400,
        15360,
        11520,
        19200,
        10800,
        28800,
        16200,
        5669,
        8504,
        5760,
        8640,
        5953,
        8391,
        7937,
        8504
    };

    /**
     * The maximum of the paper sizes. These are only 66.
     */
    public static final int MAX_NAMED_PAPER_SIZE = 66;

    /**
     * The size of the page is not known because a custom size is specified.
     * The exact size is specified explicitly in {@link ReportSettings#setPageWidth width} in the page properties of the report.
     */
    public static final int PAPER_SIZE_CUSTOM = 256;

    final static int MAJOR_VERSION = 0xE3,
    MINOR_VERSION = 0xE4,
    MAJOR_XML_VERSION = 0xE5,
    MINOR_XML_VERSION = 0xE6,
    PAGE_WIDTH = 0xE7,
    PAGE_HEIGHT = 0xE8,
    PAGE_ORIENTATION = 0x18F4F,
    PAGE_MARGIN_LEFT = 0xE9,
    PAGE_MARGIN_RIGHT = 0xEA,
    PAGE_MARGIN_TOP = 0xEB,
    PAGE_MARGIN_BOTTOM = 0xEC;

    final static int FORMAT_WITH_MULTIPLE_COLUMNS = 0xED;
    final static int MAILING_LABEL_TYPE_1 = 0xEE;
    final static int MAILING_LABEL_TYPE_2 = 0xEF;
    final static int MAILING_LABEL_WIDTH = 0xF0;
    final static int MAILING_LABEL_HEIGHT = 0xF1;
    final static int MAILING_LABEL_DISTANCE_VERTICAL = 0xF2;
    final static int MAILING_LABEL_DISTANCE_HORIZONTAL = 0xF3;
    final static int ACROSS_THEN_DOWN = 0xF4;
    final static int TITLE = 0xF5;
    final static int AUTHOR = 0xF6;
    final static int KEYWORDS = 0xF7;
    final static int SUBJECT = 0xF8;
    final static int TEMPLATE = 0xF9;
    final static int COMMENTS = 0xFA;
    final static int LAST_SAVED = 0xFB;
    final static int CREATED = 0xFC;
    final static int CONVERT_DATE_TIME = 0xFD;
    final static int DISTINCT = 0xFE;
    final static int SHOW_SUPPRESSED_NODES = 0x9EF;
    final static int IGNORE_SORTING = 0x9ED;
    final static int IGNORE_FILTERING = 0x9EE;
    final static int ROWBUFFER = 0xFF; // 255
    final static int DATA_SOURCE = 0x102; //02
    final static int DATA_SOURCE_DESC = 0x103; //03
    final static int FORMAT_GROUPS_WITH_MULTIPLE_COLUMNS = 0xA28; //40
    final static int SUPPRESS_IF_NO_ROWS = 0xA29; //41
    final static int CONVERT_NULL_VALUES_TO_DEFAULT = 0xA2A; //42
    final static int HIDE_PAGE_FOOTER_INSIDE_REPORT_HEADER = 0xA2B; //43
    final static int FORM_PRINT = 0xA2C; //44
    final static int ENABLED_FORMATS = 0xA2D; //45
    final static int PRINTING_ENABLED = 0xA2E; //46
    final static int CLIPBOARD_ENABLED = 0xA2F; //47
    final static int EXPORT_ENABLED = 0xA30; //48
    final static int GROUP_TREE_VISIBLE = 0xA31; //49
    final static int REPORT_LOCALE = 0XA32;//50
    final static int SAVE_DATASOURCE = 0XA33;// 51

    final static String
    /**
     * The XML key for the major version
     */
    MAJOR_VERSION_KEY = "major_version",
    /**
     * The XML key for the minor version
     */
    MINOR_VERSION_KEY = "minor_version",
    /**
     * The XML key for the major XML version
     */
    MAJOR_XML_VERSION_KEY = "major_xml_version",
    /**
     * The XML key for the minor XML version
     */
    MINOR_XML_VERSION_KEY = "minor_xml_version",
    PAGE_WIDTH_KEY = "page width",
    PAGE_HEIGHT_KEY = "page height",
    PAGE_ORIENTATION_KEY = "page orientation",
    PAGE_MARGIN_LEFT_KEY = "page margin left",
    PAGE_MARGIN_RIGHT_KEY = "page margin right",
    PAGE_MARGIN_TOP_KEY = "page margin top",
    PAGE_MARGIN_BOTTOM_KEY = "page margin bottom";

    final static String FORMAT_WITH_MULTIPLE_COLUMNS_KEY = "format with multiple columns";
    final static String MAILING_LABEL_TYPE_1_KEY = "mailing label type 1";
    final static String MAILING_LABEL_TYPE_2_KEY = "mailing label type 2";
    final static String MAILING_LABEL_WIDTH_KEY = "mailing label width";
    final static String MAILING_LABEL_HEIGHT_KEY = "mailing label height";
    final static String MAILING_LABEL_DISTANCE_VERTICAL_KEY = "mailing label distance vertical";
    final static String MAILING_LABEL_DISTANCE_HORIZONTAL_KEY = "mailing label distance horizontal";
    final static String ACROSS_THEN_DOWN_KEY = "across then down";
    final static String FORMAT_GROUPS_WITH_MULTIPLE_COLUMNS_KEY = "format groups with multiple columns";
    final static String REPORT_TITLE_KEY = "report title";
    final static String REPORT_AUTHOR_KEY = "report author";
    final static String REPORT_KEYWORDS_KEY = "report keywords";
    final static String REPORT_SUBJECT_KEY = "report subject";
    final static String REPORT_TEMPLATE_KEY = "report template";
    final static String REPORT_COMMENTS_KEY = "report comments";
    final static String REPORT_LAST_SAVED_KEY = "report last saved";
    final static String REPORT_CREATED_KEY = "report created";
    final static String CONVERT_DATE_TIME_KEY = "convert date time";
    final static String DISTINCT_KEY = "distinct";
    final static String SHOW_SUPPRESSED_NODES_KEY = "show suppressed nodes";
    final static String IGNORE_SORTING_KEY = "ignore sorting";
    final static String IGNORE_FILTERING_KEY = "ignore filtering";
    final static String ROWBUFFER_KEY = "rowbuffer";
    final static String DATA_SOURCE_KEY = "data source";
    final static String DATA_SOURCE_DESC_KEY = "data source desc";
    final static String SUPPRESS_IF_NO_ROWS_KEY = "suppress if no rows";
    final static String CONVERT_NULL_VALUES_TO_DEFAULT_KEY = "convert null values to default";
    final static String HIDE_PAGE_FOOTER_KEY = "hide PageFooter inside ReportHeader";
    final static String FORM_PRINT_KEY = "form print";
    final static String ENABLED_FORMATS_KEY = "enabled formats";
    final static String PRINTING_ENABLED_KEY = "printing enabled";
    final static String CLIPBOARD_ENABLED_KEY = "clipboard enabled";
    final static String EXPORT_ENABLED_KEY = "export enabled";
    final static String GROUP_TREE_VISIBLE_KEY = "group tree visible";
    final static String REPORT_LOCALE_KEY = "report locale";
    final static String SAVE_DATASOURCE_KEY = "save datasource";

    /**
     * Element names of the XML report format. Each constant's name() is the tag that
     * writeProperties emits, and beginElement looks the same string up again, so renaming a
     * constant changes the file format.
     */
    private enum PropertyName {
        DefaultAttribute,
        PageWidth,
        PageHeight,
        PageOrientation,
        PageMarginLeft,
        PageMarginRight,
        PageMarginTop,
        PageMarginBottom,
        MailingLabelType1,
        MailingLabelType2,
        MailingLabelWidth,
        MailingLabelHeight,
        MailingLabelDistanceHorizontal,
        MailingLabelDistanceVertical,
        AcrossThenDown,
        FormatGroupsWithMultipleColumns,
        ConvertDateTime,
        Distinct,
        IgnoreFiltering,
        IgnoreSorting,
        Rowbuffer,
        DataSource,
        DataSourceDesc,
        FormatWithMultipleColumns,
        SuppressIfNoRows,
        ConvertNullValuesToDefault,
        HidePageFooterInsideReportHeader,
        FormPrint,
        EnabledFormats,
        PrintingEnabled,
        ClipboardEnabled,
        ExportEnabled,
        GroupTreeVisible,
        ShowSuppressedNodes,
        ReportLocale,
        SaveDatasource,
        Unknown;

        /**
         * Keys are spelled exactly like the constant names. Looking a tag up here returns null for
         * an unknown tag instead of throwing, which is what valueOf would do.
         */
        private static HashMap<String, PropertyName> map = new HashMap<>();
        static
        {
            map.put( "DefaultAttribute", DefaultAttribute );
            map.put( "PageWidth", PageWidth );
            map.put( "PageHeight", PageHeight );
            map.put( "PageOrientation", PageOrientation );
            map.put( "PageMarginLeft", PageMarginLeft );
            map.put( "PageMarginRight", PageMarginRight );
            map.put( "PageMarginTop", PageMarginTop );
            map.put( "PageMarginBottom", PageMarginBottom );
            map.put( "MailingLabelType1", MailingLabelType1 );
            map.put( "MailingLabelType2", MailingLabelType2 );
            map.put( "MailingLabelWidth", MailingLabelWidth );
            map.put( "MailingLabelHeight", MailingLabelHeight );
            map.put( "MailingLabelDistanceHorizontal", MailingLabelDistanceHorizontal );
            map.put( "MailingLabelDistanceVertical", MailingLabelDistanceVertical );
            map.put( "AcrossThenDown", AcrossThenDown );
            map.put( "FormatGroupsWithMultipleColumns", FormatGroupsWithMultipleColumns );
            map.put( "ConvertDateTime", ConvertDateTime );
            map.put( "Distinct", Distinct );
            map.put( "IgnoreFiltering", IgnoreFiltering );
            map.put( "IgnoreSorting", IgnoreSorting );
            map.put( "Rowbuffer", Rowbuffer );
            map.put( "DataSource", DataSource );
            map.put( "DataSourceDesc", DataSourceDesc );
            map.put( "FormatWithMultipleColumns", FormatWithMultipleColumns );
            map.put( "SuppressIfNoRows", SuppressIfNoRows );
            map.put( "ConvertNullValuesToDefault", ConvertNullValuesToDefault );
            map.put( "HidePageFooterInsideReportHeader", HidePageFooterInsideReportHeader );
            map.put( "FormPrint", FormPrint );
            map.put( "EnabledFormats", EnabledFormats );
            map.put( "PrintingEnabled", PrintingEnabled );
            map.put( "ClipboardEnabled", ClipboardEnabled );
            map.put( "ExportEnabled", ExportEnabled );
            map.put( "GroupTreeVisible", GroupTreeVisible );
            map.put( "ShowSuppressedNodes", ShowSuppressedNodes );
            map.put( "ReportLocale", ReportLocale );
            map.put( "SaveDatasource", SaveDatasource );
        }

        /**
         * Never returns null. Any tag that is not registered maps to Unknown, so a caller can test
         * for Unknown once instead of catching exceptions.
         */
        private static PropertyName fromKey(String key)
        {
            PropertyName name = map.get( key );
            if (name == null)
            {
                name = Unknown;
            }
            return name;
        }
    };

    private static final long serialVersionUID = 1911898014992552978L;

    /**
     * The owning table set. It holds the source index read and written under ConvertDateTime, and
     * it decides whether a row buffer can be used.
     */
    private final DatabaseTables settings;

    ReportEngine reportContext;

    private boolean suppressIfNoRows = false;

    private boolean distinct = false;

    private boolean convertNullValuesToDefault = false;

    private int bufferSize = 0;

    private boolean showSuppressedNodes = true;

    private boolean ignoreSorting = false;

    private boolean ignoreFiltering = false;

    boolean formatWithMultipleColumns;
    /**
     * An empty string still gets written, because writeProperties skips only null. Loading can
     * overwrite this with whatever string the file holds.
     */
    String mailingLabelType1 = "";
    String mailingLabelType2 = "";
    int mailingLabelWidth;
    int mailingLabelHeight;
    int mailingLabelDistanceHorizontal;
    int mailingLabelDistanceVertical;
    boolean acrossThenDown = false;
    boolean formatGroupsWithMultipleColumns;

    boolean hidePageFooterInsideReportHeader;

    /**
     * The page width.
     */
    private int pageWidth = 11907;

    /**
     * The page height.
     */
    private int pageHeight = 16839;

    /**
     * The paper size.
     */
    private int paperSize = PAPER_SIZE_CUSTOM;

    /**
     * The orientation, see {@link ReportSettings}.
     */
    private int pageOrientation = ORIENTATION_DEFAULT;

    /**
     * The margin to the left side.
     */
    private int marginLeft = 720;

    /**
     * The margin to the right side.
     */
    private int marginRight = 720;

    /**
     * The margin to the top side.
     */
    private int marginTop = 720;

    /**
     * The margin to the bottom side.
     */
    private int marginBottom = 720;

    private boolean formPrint;

    private boolean printingEnabled = true;

    /**
     * Null or empty means no list is stored. When set, the list is saved as one space-separated
     * string and read back with split(" "), so a format name must not contain a space.
     */
    private String[] enabledFormats;

    private boolean clipboardEnabled = true;

    private boolean exportEnabled = true;

    private boolean groupTreeVisible = true;

    /**
     * Null means "use the JVM default". setReportLocale still pushes the default into the report
     * data but keeps this field null, so nothing is written for it.
     */
    private Locale reportLocale;

    private boolean layoutValid = true;

    private int xmlMajorVersion;

    private int xmlMinorVersion;

    /**
     * Starts at the engine's own version. setMajorVersion overwrites it when a stored report is
     * loaded.
     */
    private int majorVersion = ReportEngine.getMajorVersion();

    private int minorVersion;

    private boolean saveDatasource = true;

    private boolean linkResolutionEnabled = true;

    private boolean autoAliasEnabled;

    /**
     * Flags of a report read from the binary format: no printer was set, the options record was read, and the page
     * format is kept apart from the printer's.
     */
    boolean noPrinter, optionsLoaded, dissociatePageFormat;

    /**
     * Create the object using the provided parent.
     *
     * @param settings The parent
     * @param reportEngine ReportEngine
     *
     * @design subreport
     */
    ReportSettings( DatabaseTables settings, ReportEngine reportEngine )
    {
        // The page starts at 11907 x 16839 twips (the A4 entry, index 9) with half-inch margins of
        // 720 twips, and paperSize is CUSTOM. getPaperSize then resolves this to 9 by an exact
        // table match.
        this.settings = settings;
        this.reportContext = reportEngine;
    }

    /**
     * Determine if the current report is suppressed if the result of the SQL is
     * empty.
     *
     * @return true if the current report is suppressed if the result of the SQL
     *         is empty, otherwise false
     */
    public boolean isSuppressIfNoRows()
    {
        return suppressIfNoRows;
    }

    /**
     * Set the status whether the report is suppressed if the result of the SQL is
     * empty.
     *
     * @param suppress true if the report should be suppressed
     * @design data
     * @design override
     */
    public void setSuppressIfNoRows( boolean suppress )
    {
        this.suppressIfNoRows = suppress;

    }

    /**
     * Set the status whether only distinct rows will be fetched from database.
     *
     * @param distinct true if only distinct rows will be fetched from database
     * @design data
     * @design override
     */
    public void setDistinct( boolean distinct )
    {
        this.distinct = distinct;
    }

    /**
     * Determine whether only distinct rows will be fetched from database.
     *
     * @return true if the current SQL query has the distinct flag, otherwise false
     */
    public boolean isDistinct()
    {
        return this.distinct;
    }

    /**
     * @design nomethod
     * @noreference This method is not intended to be referenced by clients.
     *
     * @return true if null values are converted to the data type default value, otherwise false
     */
    public boolean isConvertNullValuesToDefault()
    {
        return convertNullValuesToDefault;
    }

    /**
     * Sets if null values are converted to the data type default value or not.
     *
     * @param convertNullValuesToDefault true if the value should be converted.
     */
    public void setConvertNullValuesToDefault( boolean convertNullValuesToDefault )
    {
        this.convertNullValuesToDefault = convertNullValuesToDefault;
    }

    /**
     * Returns true if suppressed Nodes will be shown in the report.
     *
     * @return true if suppressed Nodes will be shown in the report, otherwise false
     */
    public boolean isShowSuppressedNodes()
    {
        return this.showSuppressedNodes;
    }

    /**
     * Sets if suppressed Nodes will be shown in the report.
     *
     * @param showSuppressedNodes true if suppressed Nodes will be shown in the report.
     */
    public void setShowSuppressedNodes( boolean showSuppressedNodes )
    {
        this.showSuppressedNodes = showSuppressedNodes;
    }

    /**
     * Set the rowbuffer for this report in rows.
     *
     * @param rowbuffer the number of rows to read before fetching the result set again.
     */
    public void setRowbuffer( int rowbuffer )
    {
        bufferSize = rowbuffer;
    }

    /**
     * @return Returns the rowbuffer size.
     */
    public int getRowbuffer()
    {
        return bufferSize;
    }

    /**
     * @return true if a row buffer can be used for the data of this report
     */
    public boolean isRowbufferUsable()
    {
        // The answer depends on the parent table set, not on bufferSize. writeProperties stores
        // the buffer size only when this is true.
        return BufferRowSources.canUseBufferRowSource( settings );
    }

    /**
     * Set the page size like letter, legal etc. and the orientation.
     *
     * @param orientation the orientation, {@link #PORTRAIT} or {@link #LANDSCAPE}
     * @param paperSize the paper size index
     * @throws ReportException2
     * @design layout
     */
    public void setPaperSize( int orientation, int paperSize ) throws ReportException2
    {
        // Accepts 0 (the configured default), 1..MAX_PAPER_SIZE, and PAPER_SIZE_CUSTOM. An index
        // that passes here but lies beyond the dimension table is turned into Letter by
        // applyPaperSize.
        if( paperSize != PAPER_SIZE_CUSTOM && ( paperSize < 0 || paperSize > MAX_PAPER_SIZE ) )
        {
            throw ArgumentExceptions.invalidPropertyArgument( "paperSize", paperSize, null );
        }
        // applyPaperSize overwrites this again for 0 and for indexes it cannot resolve, so the
        // stored value can differ from the argument.
        this.paperSize = paperSize;
        applyPaperSize( orientation, paperSize );
    }

    /**
     * Get the page orientation according to {@link #setPageWidth width} and {@link #setPageHeight height} parameters.
     * @return {@link #PORTRAIT} when pages are higher than wide, or {@link #LANDSCAPE} when pages are wide than high.
     * @design layout
     */
    public int getPageOrientation()
    {
        // With no explicit orientation, the orientation is derived from the shape. A square page
        // has width > height false, so it counts as PORTRAIT.
        if( pageOrientation == ORIENTATION_DEFAULT )
        {
            return pageWidth > pageHeight ? LANDSCAPE : PORTRAIT;
        }
        return pageOrientation;
    }

    /**
     * Get the page height.
     *
     * @return the page height in twips
     * @design layout
     */
    public int getPageHeight()
    {
        return this.pageHeight;
    }


    /**
     * Set the page height.
     *
     * @param height the page height in twips
     * @throws ArgumentException
     * @design layout
     */
    public void setPageHeight( int height )
    {
        if( height < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "height", height, null );
        }
        // Height is checked against the margins held by the data context, not against this
        // object's margin fields. Example: margins 720 + 720 and a height of 1000 fail, and -440
        // is reported as the shortfall.
        if( height < reportContext.reportData.getDataContext().getMarginTop() + reportContext.reportData.getDataContext().getMarginBottom() )
        {
            throw ArgumentExceptions.negativeArgument( "page height is lesser than margin top and margin bottom", height - reportContext.reportData.getDataContext().getMarginTop() -
                reportContext.reportData.getDataContext().getMarginBottom(), null );
        }
        this.pageHeight = height;
        // Any explicit height drops the named paper size. getPaperSize then matches the new
        // dimensions against the table again.
        this.paperSize = PAPER_SIZE_CUSTOM;
    }

    /**
     * Get the page width.
     *
     * @return the page width in twips.
     * @design layout
     */
    public int getPageWidth()
    {
        return this.pageWidth;
    }

    /**
     * Set the page width.
     *
     * @param width the page width in twips.
     * @throws ReportException2
     * @design layout
     */
    public void setPageWidth( int width ) throws ReportException2
    {
        if( width < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "width", width, null );
        }
        // Section widths are applied before the field is assigned. If the width is smaller than
        // the left plus right margins, the exception leaves pageWidth unchanged. Example: 12240 -
        // 720 - 720 gives sections 10800 twips wide.
        setSectionWidths( width - reportContext.reportData.getDataContext().getMarginLeft() - reportContext.reportData.getDataContext().getMarginRight() );
        this.pageWidth = width;
        this.paperSize = PAPER_SIZE_CUSTOM;
    }

    /**
     * Rejects a negative width, which means the margins exceed the page. Only group header and
     * footer areas are resized here.
     */
    void setSectionWidths( int sectionWidth ) throws ReportException2
    {
        if( sectionWidth < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "page width lesser than margins", sectionWidth, null );
        }

        /*
         * first we change the sub sections widths.
         */
        AreaPairRenderer[] groups = reportContext.reportData.getGroups();
        // Skips a missing groups array and any null group entry.
        if( groups != null )
        {
            for( AreaPairRenderer group : groups )
            {
                if( group != null )
                {
                    applyWidthToSections( group.header, sectionWidth );
                    applyWidthToSections( group.footer, sectionWidth );
                }
            }
        }
    }

    private void applyWidthToSections( Area2 area, int sectionWidth ) throws ReportException2
    {
        if( area != null )
        {
            // An area that is present is expected to carry a non-null sections array.
            ReportContainer[] sections = area.sections;
            for( int i = 0, max = sections.length; i < max; i++ )
            {
                sections[i].width = sectionWidth;
            }
        }
    }

    /**
     * @return the current page size index
     * @design layout
     */
    public int getPaperSize()
    {
        // An index that was set explicitly, or cached by an earlier approximate match, is returned
        // directly. Only CUSTOM triggers the table search.
        if( paperSize != PAPER_SIZE_CUSTOM )
        {
            return paperSize;
        }
        // first we look for exact same size
        int index = 1;
        // Table entries are width/height pairs, and the pair at i belongs to size i/2 + 1. Index 1
        // is therefore entries 0 and 1, 12240 x 15840 (8.5 x 11 in at 1440 twips per inch).
        for( int i = 0, max = PAPER_SIZE_DIMENSIONS.length; i < max; i += 2 )
        {
            int w = PAPER_SIZE_DIMENSIONS[i + 0];
            int h = PAPER_SIZE_DIMENSIONS[i + 1];

            if( w == pageWidth && h == pageHeight )
            {
                return index;
            }

            // A page that is the same size turned sideways also matches, so a landscape page still
            // reports its named size.
            if( w == pageHeight && h == pageWidth )
            {
                return index;
            }
            index++;
        }
        // we look for approximately same size
        index = 1;
        for( int i = 0, max = PAPER_SIZE_DIMENSIONS.length; i < max; i += 2 )
        {
            int w = PAPER_SIZE_DIMENSIONS[i + 0];
            int h = PAPER_SIZE_DIMENSIONS[i + 1];

            // The tolerance is 1% with exclusive bounds. For A4 the width must lie strictly
            // between 11788.93 and 12025.07.
            double lowerWidth = w * 0.99;
            double upperWidth = w * 1.01;
            double lowerHeight = h * 0.99;
            double upperHeight = h * 1.01;

            if( lowerWidth < pageWidth && upperWidth > pageWidth && lowerHeight < pageHeight && upperHeight > pageHeight )
            {
                // Only an approximate hit is cached into paperSize. Later calls return it without
                // searching, even though the exact dimensions are not those of the table entry.
                paperSize = index;
                return index;
            }

            if( lowerWidth < pageHeight && upperWidth > pageHeight && lowerHeight < pageWidth && upperHeight > pageWidth )
            {
                paperSize = index;
                return index;
            }

            index++;
        }

        // Nothing within 1% in either orientation was found, so the page stays custom.
        return PAPER_SIZE_CUSTOM;
    }

    /**
     * Compares all page formats and returns the index of that page format which is
     * closest to the given width and height. Use this method with caution because the width
     * and height may greatly differ from the given arguments.
     *
     * @param w_twips the width of current page in twips.
     * @param h_twips the height of current page in twips.
     * @param b_alternativeOrientation if this is true we search for page formats regarding the alternative orientation (portrait with
     *      landscape).
     * @return a number from 1 to 132 which is a valid page format. 9 is DIN A4 and is the default returning value, if something is
     *      going wrong.
     * @see #PAPER_SIZE_DIMENSIONS
     */
    public static int findPaperSizeIndex( int w_twips, int h_twips, boolean b_alternativeOrientation )
    {
        // Zero or negative sizes are rejected. Unlike getPaperSize, this always returns some table
        // index, however far away it is.
        if( w_twips <= 0 || h_twips <= 0 )
        {
            throw new IllegalArgumentException( "args must be positive values" );
        }

        // swap width and height if needed
        int w = w_twips;
        int h = h_twips;
        // The swap happens before the search. The exact-match test below compares in one
        // orientation only, so the caller chooses which one through this flag.
        if( b_alternativeOrientation )
        {
            int temp = w;
            w = h;
            h = temp;
        }

        // find parameter of minimal distance between current page format and
        // paper formats
        double t_min = (double)w * w + (double)h * h;
        int i_index = 9; // DIN A4 if nothing else returned
        float w_f = w;
        float h_f = h;
        // The starting bound w*w + h*h is computed in doubles because in int it overflows. A side
        // of 63360 gives 4,014,489,600, above the int maximum of 2,147,483,647.
        for( int i = 0; i < PAPER_SIZE_DIMENSIONS.length; i += 2 )
        {
            // Pair i maps to index i/2 + 1. The pair at i = 16 is 11907 x 16839, index 9.
            if( w == PAPER_SIZE_DIMENSIONS[i + 0] && h == PAPER_SIZE_DIMENSIONS[i + 1] )
            {
                // exact match
                i_index = i / 2 + 1;
                break;
            }
            else
            {
                // try to find minimal distance
                float delta_x = w - PAPER_SIZE_DIMENSIONS[i + 0];
                float delta_y = h - PAPER_SIZE_DIMENSIONS[i + 1];
                double t = delta_x * delta_x + delta_y * delta_y;
                // The strict less-than keeps the earliest entry when two sizes are equally close.
                if( t < t_min )
                {
                    t_min = t;
                    i_index = i / 2 + 1;
                }
            }
        }
        return i_index;
    }

    /**
     * Return the width of the labels in mailing label mode.
     *
     * @return the width of the labels in mailing label mode in twips
     * @design layout
     */
    public int getMailingLabelWidth()
    {
        return mailingLabelWidth;
    }

    /**
     * Set the width of the labels in mailing label mode.
     *
     * @param labelWidth the width of the labels in mailing label mode in twips
     * @design layout
     */
    public void setMailingLabelWidth( int labelWidth )
    {
        if( labelWidth < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "labelWidth", labelWidth, null );
        }
        this.mailingLabelWidth = labelWidth;
    }

    /**
     * Get the height of the labels in mailing label mode.
     *
     * @return the height of the labels in mailing label mode in twips
     * @design layout
     */
    public int getMailingLabelHeight()
    {
        return mailingLabelHeight;
    }

    /**
     * Set the height of the labels in mailing label mode.
     *
     * @param labelHeight the height of the labels in mailing label mode in twips
     * @design layout
     * @throws ArgumentException
     */
    public void setMailingLabelHeight( int labelHeight )
    {
        if( labelHeight < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "labelHeight", labelHeight, null );
        }
        this.mailingLabelHeight = labelHeight;
    }

    /**
     * Get the horizontal distance between the labels.
     *
     * @return the horizontal distance between the labels in twips
     * @design layout
     */
    public int getHorizontal()
    {
        return mailingLabelDistanceHorizontal;
    }

    /**
     * Set the horizontal distance between the labels.
     *
     * @param mailingLabelDistanceHorizontal the horizontal distance between the labels in twips
     * @design layout
     */
    public void setHorizontal( int mailingLabelDistanceHorizontal )
    {
        if( mailingLabelDistanceHorizontal < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "horizontal", mailingLabelDistanceHorizontal, null );
        }
        this.mailingLabelDistanceHorizontal = mailingLabelDistanceHorizontal;
    }

    /**
     * Get the vertical distance between the labels.
     *
     * @return the vertical distance between the labels in twips
     * @design layout
     */
    public int getVertical()
    {
        return mailingLabelDistanceVertical;
    }

    /**
     * Set the vertical distance between the labels.
     *
     * @param mailingLabelDistanceVertical the vertical distance between the labels in twips
     * @design layout
     */
    public void setVertical( int mailingLabelDistanceVertical )
    {
        if( mailingLabelDistanceVertical < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "vertical", mailingLabelDistanceVertical, null );
        }
        this.mailingLabelDistanceVertical = mailingLabelDistanceVertical;
    }

    /**
     * Set the mailing label type.
     *
     * @param type the mailing label type
     * @design layout
     */
    public void setMailingLabelType1( String type )
    {
        mailingLabelType1 = type;
    }

    /**
     * Get the mailing label type.
     *
     * @return the mailing label type
     * @design layout
     */
    public String getMailingLabelType1()
    {
        return mailingLabelType1;
    }

    /**
     * Return if the report is in "across then down" mode.
     *
     * @return <code>true</code> if the detail section is printed first horizontal then vertical, otherwise <code>false</code>
     * @design layout
     */
    public boolean isAcrossThenDown()
    {
        return acrossThenDown;
    }

    /**
     * Sets whether the report is in "across then down" mode.
     *
     * @param acrossThenDown true if the details group should be written left to right first then top to bottom.
     * @design layout
     */
    public void setAcrossThenDown( boolean acrossThenDown )
    {
        this.acrossThenDown = acrossThenDown;
    }

    /**
     * Return if the formatting is forced to multiple columns.
     *
     * @return <code>true</code> if the formatting is forced to multiple columns, default is <code>false</code>
     * @design layout
     */
    public boolean isFormatGroupsWithMultipleColumns()
    {
        return formatGroupsWithMultipleColumns;
    }

    /**
     * Set if the formatting is forced to multiple columns.
     *
     * @param formatGroupsWithMultipleColumns <code>true</code> if the formatting is forced to multiple columns
     * @design layout
     */
    public void setFormatGroupsWithMultipleColumns( boolean formatGroupsWithMultipleColumns )
    {
        this.formatGroupsWithMultipleColumns = formatGroupsWithMultipleColumns;
    }

    /**
     * Set the margin to the top.
     *
     * @param marginTop the margin in twips.
     * @throws ArgumentException
     * @design layout
     */
    public void setMarginTop( int marginTop )
    {
        if( marginTop < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "margin", marginTop, null );
        }
        // The new top margin is checked together with the bottom margin from the data context,
        // against the current page height. The check fails when the two together exceed the
        // height.
        if( pageHeight < marginTop + reportContext.reportData.getDataContext().getMarginBottom() )
        {
            throw ArgumentExceptions.negativeArgument( "page height is lesser than margin top and margin bottom", pageHeight - marginTop -
                reportContext.reportData.getDataContext().getMarginBottom(), null );
        }
        this.marginTop = marginTop;
    }

    /**
     * Get the margin from the top.
     *
     * @return int The margin in twips.
     * @design layout
     */
    public int getMarginTop()
    {
        return this.marginTop;
    }

    /**
     * Set the margin to the bottom.
     *
     * @param marginBottom the margin in twips.
     * @throws ArgumentException
     * @design layout
     */
    public void setMarginBottom( int marginBottom )
    {
        if( marginBottom < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "margin", marginBottom, null );
        }
        if( pageHeight < marginBottom + reportContext.reportData.getDataContext().getMarginTop() )
        {
            throw ArgumentExceptions.negativeArgument( "page height lesser than margin top and margin bottom", pageHeight - marginBottom -
                reportContext.reportData.getDataContext().getMarginTop(), null );
        }
        this.marginBottom = marginBottom;
    }

    /**
     * Get the margin from the bottom.
     *
     * @return The margin in twips.
     * @design layout
     */
    public int getMarginBottom()
    {
        return this.marginBottom;
    }

    /**
     * Sets the margin to the left side.
     *
     * @param margin The margin in twips.
     * @throws ArgumentException
     * @throws ReportException2
     * @design layout
     */
    public void setMarginLeft( int margin ) throws ReportException2
    {
        if( margin < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "margin", margin, null );
        }
        // Same order as setPageWidth. The section widths are recomputed first, so a margin that
        // leaves no room throws before marginLeft changes.
        setSectionWidths( pageWidth - margin - reportContext.reportData.getDataContext().getMarginRight() );
        this.marginLeft = margin;
    }

    /**
     * Get the margin from the left side.
     *
     * @return The left margin in twips.
     * @design layout
     */
    public int getMarginLeft()
    {
        return this.marginLeft;
    }

    /**
     * Set the margin to the right.
     *
     * @param margin the margin in twips.
     * @throws ArgumentException
     * @throws ReportException2
     * @design layout
     */
    public void setMarginRight( int margin ) throws ReportException2
    {
        if( margin < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "margin", margin, null );
        }
        // The other margin comes from the data context. The new right margin must leave pageWidth
        // - margin - left >= 0.
        setSectionWidths( pageWidth - margin - reportContext.reportData.getDataContext().getMarginLeft() );
        this.marginRight = margin;
    }

    /**
     * Get the margin to the right.
     *
     * @return int The margin in twips.
     * @design layout
     */
    public int getMarginRight()
    {
        return marginRight;
    }

    /**
     * Set the format with multiple columns.
     *
     * @param formatWithMultipleColumns the format with multiple columns
     * @design layout
     */
    public void setFormatWithMultipleColumns( boolean formatWithMultipleColumns )
    {
        this.formatWithMultipleColumns = formatWithMultipleColumns;
    }

    /**
     * Get if the format with multiple columns.
     *
     * @return the format with multiple columns
     * @design layout
     */
    public boolean isFormatWithMultipleColumns()
    {
        return formatWithMultipleColumns;
    }

    /**
     * Write the properties of the report into the given writer.
     *
     * @param w The writer used.
     * @param indent Indent level for beautiful write
     */
    void writeProperties( PrintWriter w, int indent )
    {
        String ind = ReportHelper.getIndent( indent );
        indent++;
        StringBuilder sb = new StringBuilder();
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.PageWidth.name(), ReportXmlWriter.intToString( pageWidth ) );

        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.PageHeight.name(), ReportXmlWriter.intToString( pageHeight ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.PageOrientation.name(), ReportXmlWriter.intToString( pageOrientation ) );
        // Margins are written from the data context, not from this object's fields, so the saved
        // values are the ones the size checks used.
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.PageMarginLeft.name(), ReportXmlWriter.intToString( reportContext.reportData.getDataContext().getMarginLeft() ) );

        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.PageMarginRight.name(), ReportXmlWriter.intToString( reportContext.reportData.getDataContext().getMarginRight() ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.PageMarginTop.name(), ReportXmlWriter.intToString( reportContext.reportData.getDataContext().getMarginTop() ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.PageMarginBottom.name(), ReportXmlWriter.intToString( reportContext.reportData.getDataContext().getMarginBottom() ) );
        // Mailing label types are written only when not null. An empty string still produces an
        // element.
        if(mailingLabelType1 != null )
        {
            ReportXmlWriter.appendValueElement( sb, indent, PropertyName.MailingLabelType1.name(), mailingLabelType1 );
        }
        if(mailingLabelType2 != null )
        {
            ReportXmlWriter.appendValueElement( sb, indent, PropertyName.MailingLabelType2.name(), mailingLabelType2 );
        }
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.FormatWithMultipleColumns.name(), ReportXmlWriter.printBoolean( formatWithMultipleColumns ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.MailingLabelWidth.name(), ReportXmlWriter.intToString( mailingLabelWidth ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.MailingLabelHeight.name(), ReportXmlWriter.intToString( mailingLabelHeight ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.MailingLabelDistanceVertical.name(), ReportXmlWriter.intToString( mailingLabelDistanceVertical ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.MailingLabelDistanceHorizontal.name(), ReportXmlWriter.intToString( mailingLabelDistanceHorizontal ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.AcrossThenDown.name(), ReportXmlWriter.printBoolean( acrossThenDown ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.FormatGroupsWithMultipleColumns.name(), ReportXmlWriter.printBoolean( formatGroupsWithMultipleColumns ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.Distinct.name(), ReportXmlWriter.printBoolean( distinct ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.ShowSuppressedNodes.name(), ReportXmlWriter.printBoolean( showSuppressedNodes ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.IgnoreFiltering.name(), ReportXmlWriter.printBoolean( isIgnoreFiltering() ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.IgnoreSorting.name(), ReportXmlWriter.printBoolean( isIgnoreSorting() ) );
        // A row buffer size of 0 is not written, and neither is one the parent table set cannot
        // use. Either way the field reads back as 0.
        if( bufferSize != 0 && isRowbufferUsable() )
        {
            ReportXmlWriter.appendValueElement( sb, indent, PropertyName.Rowbuffer.name(), ReportXmlWriter.intToString( bufferSize ) );
        }
        // The ConvertDateTime element carries the parent table set's source index, not a field of
        // this class.
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.ConvertDateTime.name(), ReportXmlWriter.intToString( settings.getSourceIndex() ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.SuppressIfNoRows.name(), ReportXmlWriter.printBoolean( suppressIfNoRows ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.ConvertNullValuesToDefault.name(), ReportXmlWriter.printBoolean( this.convertNullValuesToDefault ) );
        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.HidePageFooterInsideReportHeader.name(), ReportXmlWriter.printBoolean( hidePageFooterInsideReportHeader ) );

        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.FormPrint.name(), ReportXmlWriter.printBoolean( formPrint ) );

        // Nothing is written for an empty list. Reading such a file therefore leaves
        // enabledFormats null, not an empty array.
        if( enabledFormats != null && enabledFormats.length > 0 )
        {
            StringBuilder formatsBuffer = new StringBuilder();
            for( int i = 0; i < enabledFormats.length; i++ )
            {
                if( i != 0 )
                {
                    formatsBuffer.append( ' ' );
                }
                formatsBuffer.append( enabledFormats[i] );
            }
            ReportXmlWriter.appendValueElement( sb, indent, PropertyName.EnabledFormats.name(), formatsBuffer.toString() );
        }

        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.PrintingEnabled.name(), ReportXmlWriter.printBoolean( printingEnabled ) );

        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.ClipboardEnabled.name(), ReportXmlWriter.printBoolean( clipboardEnabled ) );

        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.ExportEnabled.name(), ReportXmlWriter.printBoolean( exportEnabled ) );

        ReportXmlWriter.appendValueElement( sb, indent, PropertyName.GroupTreeVisible.name(), ReportXmlWriter.printBoolean( groupTreeVisible ) );

        if( reportLocale != null )
        {
            ReportXmlWriter.appendValueElement( sb, indent, PropertyName.ReportLocale.name(), reportLocale.toString() );
        }

        // true is the field's initial value, so only false is written. A missing element reads
        // back as true.
        if(!saveDatasource )
        {
            ReportXmlWriter.appendValueElement( sb, indent, PropertyName.SaveDatasource.name(), ReportXmlWriter.printBoolean( saveDatasource ));
        }

        // The ReportProperties wrapper is emitted only around the collected elements.
        if( sb.length() > 0 )
        {
            // Add tag name
            w.print( ind + '<' + "ReportProperties" + ">\n" );
            w.print( sb );
            w.print( ind + '<' + '/' + "ReportProperties" + ">\n" );
        }

    }

    /**
     * @param key the registered property key
     * @param value the property value
     * @param reader the used reader
     * @throws ReportException2
     */
    void applyProperty( int key, String value, ReportXmlReader reader ) throws ReportException2
    {
        // Keys are the int codes mapped in registerProperties. Codes without a case here, such as
        // the version and data source keys, are silently ignored.
        switch( key )
        {
            case PAGE_WIDTH:
                // Fields are assigned directly, without the checks the public setters make. Page
                // size and margins are therefore accepted in any arrival order and are not
                // validated against each other. A non-numeric value throws NumberFormatException.
                pageWidth = Integer.parseInt( value );
                break;

            case PAGE_HEIGHT:
                pageHeight = Integer.parseInt( value );
                break;

            case PAGE_MARGIN_LEFT:
                marginLeft = Integer.parseInt( value );
                break;

            case PAGE_MARGIN_RIGHT:
                marginRight = Integer.parseInt( value );
                break;

            case PAGE_MARGIN_TOP:
                marginTop = Integer.parseInt( value );
                break;

            case PAGE_MARGIN_BOTTOM:
                marginBottom = Integer.parseInt( value );
                break;

            case FORMAT_WITH_MULTIPLE_COLUMNS:
                // Boolean.valueOf yields true only for "true", in any letter case. Every other
                // string, including an empty one, gives false.
                formatWithMultipleColumns = Boolean.valueOf( value );
                break;

            case MAILING_LABEL_TYPE_1:
                mailingLabelType1 = value;
                break;

            case MAILING_LABEL_TYPE_2:
                mailingLabelType2 = value;
                break;

            case MAILING_LABEL_WIDTH:
                mailingLabelWidth = Integer.parseInt( value );
                break;

            case MAILING_LABEL_HEIGHT:
                mailingLabelHeight = Integer.parseInt( value );
                break;

            case MAILING_LABEL_DISTANCE_VERTICAL:
                // Files with a major version below 6 put the value of this key into the horizontal
                // distance, and the horizontal key into the vertical one. From version 6 on, each
                // key sets its own field.
                if( reader.majorVersion >= 6 )
                {
                    this.mailingLabelDistanceVertical = Integer.parseInt( value );
                }
                else
                {
                    this.mailingLabelDistanceHorizontal = Integer.parseInt( value );
                }
                break;

            case MAILING_LABEL_DISTANCE_HORIZONTAL:
                if( reader.majorVersion >= 6 )
                {
                    this.mailingLabelDistanceHorizontal = Integer.parseInt( value );
                }
                else
                {
                    this.mailingLabelDistanceVertical = Integer.parseInt( value );
                }
                break;

            case ACROSS_THEN_DOWN:
                acrossThenDown = Boolean.valueOf( value );
                break;

            case TITLE:
                reportContext.reportData.getVariableStore().setReportTitle( value );
                break;

            case AUTHOR:
                reportContext.reportData.getVariableStore().setAuthor( value );
                break;

            case KEYWORDS:
                reportContext.reportData.getVariableStore().setKeywords( value );
                break;

            case SUBJECT:
                reportContext.reportData.getVariableStore().setSubject( value );
                break;

            case TEMPLATE:
                reportContext.reportData.getVariableStore().setTemplate( value );
                break;

            case COMMENTS:
                reportContext.reportData.getVariableStore().setComments( value );
                break;

            case LAST_SAVED:
                // The date text is interpreted by the reader, so the format follows the file being
                // read.
                reportContext.reportData.getVariableStore().setModified( reader.parseDate( value ) );
                break;

            case CREATED:
                reportContext.reportData.getVariableStore().setCreated( reader.parseDate( value ) );
                break;

            case CONVERT_DATE_TIME:
                // This writes into the parent table set, matching what writeProperties emits under
                // ConvertDateTime.
                settings.setSourceIndex( Integer.parseInt( value ) );
                break;

            case DISTINCT:
                distinct = Boolean.valueOf( value );
                break;

            case SHOW_SUPPRESSED_NODES:
                showSuppressedNodes = Boolean.valueOf( value );
                break;

            case IGNORE_SORTING:
                setIgnoreSorting( Boolean.valueOf( value ) );
                break;

            case IGNORE_FILTERING:
                setIgnoreFiltering( Boolean.valueOf( value ) );
                break;

            case ROWBUFFER:
                bufferSize = Integer.parseInt( value );
                break;

            case FORMAT_GROUPS_WITH_MULTIPLE_COLUMNS:
                formatGroupsWithMultipleColumns = Boolean.valueOf( value );
                break;

            case SUPPRESS_IF_NO_ROWS:
                suppressIfNoRows = Boolean.valueOf( value );
                break;

            case CONVERT_NULL_VALUES_TO_DEFAULT:
                convertNullValuesToDefault = Boolean.valueOf( value );
                break;

            case HIDE_PAGE_FOOTER_INSIDE_REPORT_HEADER:
                hidePageFooterInsideReportHeader = Boolean.valueOf( value );
                break;

            case FORM_PRINT:
                formPrint = Boolean.valueOf( value );
                break;

            case ENABLED_FORMATS:
                // This must stay the inverse of the space-joined list in writeProperties.
                // Consecutive spaces would yield empty entries.
                enabledFormats = value.split( " " );
                break;
            case PRINTING_ENABLED:
                printingEnabled = Boolean.valueOf( value );
                break;
            case CLIPBOARD_ENABLED:
                clipboardEnabled = Boolean.valueOf( value );
                break;
            case EXPORT_ENABLED:
                exportEnabled = Boolean.valueOf( value );
                break;
            case GROUP_TREE_VISIBLE:
                groupTreeVisible = Boolean.valueOf( value );
                break;
            case REPORT_LOCALE:
                // An empty string parses to null, which setReportLocale turns into "JVM default".
                setReportLocale( parseLocale( value ) );
                break;
            case SAVE_DATASOURCE:
                this.saveDatasource = Boolean.parseBoolean( value );
                break;
            case PAGE_ORIENTATION:
                pageOrientation = Integer.parseInt( value );
                break;

            // Unknown codes are ignored, so a file with newer keys still loads.
            default:
                break;
        }
    }

    /**
     * Register the property keys.
     *
     * @param props the map to register the property keys in
     */
    static void registerProperties( StringIntMap props )
    {
        // Each key string is mapped to the code that applyProperty switches on. Codes must be
        // unique across the map, or one property would be applied as another.
        props.put( MAJOR_VERSION_KEY, MAJOR_VERSION );
        props.put( MINOR_VERSION_KEY, MINOR_VERSION );
        props.put( MAJOR_XML_VERSION_KEY, MAJOR_XML_VERSION );
        props.put( MINOR_XML_VERSION_KEY, MINOR_XML_VERSION );
        props.put( PAGE_WIDTH_KEY, PAGE_WIDTH );
        props.put( PAGE_HEIGHT_KEY, PAGE_HEIGHT );
        props.put( PAGE_ORIENTATION_KEY, PAGE_ORIENTATION );
        props.put( PAGE_MARGIN_LEFT_KEY, PAGE_MARGIN_LEFT );
        props.put( PAGE_MARGIN_RIGHT_KEY, PAGE_MARGIN_RIGHT );
        props.put( PAGE_MARGIN_TOP_KEY, PAGE_MARGIN_TOP );
        props.put( PAGE_MARGIN_BOTTOM_KEY, PAGE_MARGIN_BOTTOM );
        props.put( FORMAT_WITH_MULTIPLE_COLUMNS_KEY, FORMAT_WITH_MULTIPLE_COLUMNS );
        props.put( FORMAT_GROUPS_WITH_MULTIPLE_COLUMNS_KEY, FORMAT_GROUPS_WITH_MULTIPLE_COLUMNS );
        props.put( MAILING_LABEL_TYPE_1_KEY, MAILING_LABEL_TYPE_1 );
        props.put( MAILING_LABEL_TYPE_2_KEY, MAILING_LABEL_TYPE_2 );
        props.put( MAILING_LABEL_WIDTH_KEY, MAILING_LABEL_WIDTH );
        props.put( MAILING_LABEL_HEIGHT_KEY, MAILING_LABEL_HEIGHT );
        props.put( MAILING_LABEL_DISTANCE_VERTICAL_KEY, MAILING_LABEL_DISTANCE_VERTICAL );
        props.put( MAILING_LABEL_DISTANCE_HORIZONTAL_KEY, MAILING_LABEL_DISTANCE_HORIZONTAL );
        props.put( ACROSS_THEN_DOWN_KEY, ACROSS_THEN_DOWN );
        props.put( REPORT_TITLE_KEY, TITLE );
        props.put( REPORT_AUTHOR_KEY, AUTHOR );
        props.put( REPORT_KEYWORDS_KEY, KEYWORDS );
        props.put( REPORT_SUBJECT_KEY, SUBJECT );
        props.put( REPORT_TEMPLATE_KEY, TEMPLATE );
        props.put( REPORT_COMMENTS_KEY, COMMENTS );
        props.put( REPORT_LAST_SAVED_KEY, LAST_SAVED );
        props.put( REPORT_CREATED_KEY, CREATED );
        props.put( CONVERT_DATE_TIME_KEY, CONVERT_DATE_TIME );
        props.put( DISTINCT_KEY, DISTINCT );
        props.put( SHOW_SUPPRESSED_NODES_KEY, SHOW_SUPPRESSED_NODES );
        props.put( IGNORE_SORTING_KEY, IGNORE_SORTING );
        props.put( IGNORE_FILTERING_KEY, IGNORE_FILTERING );
        props.put( ROWBUFFER_KEY, ROWBUFFER );
        // Both data source keys are registered so that they are recognised, but applyProperty has
        // no case for them.
        props.put( DATA_SOURCE_KEY, DATA_SOURCE );
        props.put( DATA_SOURCE_DESC_KEY, DATA_SOURCE_DESC );
        props.put( SUPPRESS_IF_NO_ROWS_KEY, SUPPRESS_IF_NO_ROWS );
        props.put( CONVERT_NULL_VALUES_TO_DEFAULT_KEY, CONVERT_NULL_VALUES_TO_DEFAULT );
        props.put( HIDE_PAGE_FOOTER_KEY, HIDE_PAGE_FOOTER_INSIDE_REPORT_HEADER );
        props.put( FORM_PRINT_KEY, FORM_PRINT );
        props.put( ENABLED_FORMATS_KEY, ENABLED_FORMATS );
        props.put( PRINTING_ENABLED_KEY, PRINTING_ENABLED );
        props.put( CLIPBOARD_ENABLED_KEY, CLIPBOARD_ENABLED );
        props.put( EXPORT_ENABLED_KEY, EXPORT_ENABLED );
        props.put( GROUP_TREE_VISIBLE_KEY, GROUP_TREE_VISIBLE );
        props.put( REPORT_LOCALE_KEY, REPORT_LOCALE );
        props.put( SAVE_DATASOURCE_KEY, SAVE_DATASOURCE );
    }

    /**
     * Set paper size.
     *
     * @param orientation The orientation of the paper.
     * @param paperSize The size of the paper.
     * @throws ReportException2
     */
    public void applyPaperSize( int orientation, int paperSize ) throws ReportException2
    {
        // Valid indexes run from 1 to the number of width/height pairs in the table. 0, CUSTOM and
        // anything beyond fall through to the branches below.
        if( paperSize > 0 && paperSize < PAPER_SIZE_DIMENSIONS.length / 2 + 1 )
        {
            // Pair index 2*(n-1) holds the portrait width. For n = 9 it reads entries 16 and 17,
            // 11907 x 16839.
            pageWidth = PAPER_SIZE_DIMENSIONS[2 * ( paperSize - 1 )];
            setSectionWidths( pageWidth - reportContext.reportData.getDataContext().getMarginLeft() - reportContext.reportData.getDataContext().getMarginRight() );
            pageHeight = PAPER_SIZE_DIMENSIONS[2 * ( paperSize - 1 ) + 1];
            this.paperSize = paperSize;
        }
        else if( paperSize != PAPER_SIZE_CUSTOM )
        {
            // 0 means "take the configured default paper size". Any other unresolvable index
            // becomes Letter.
            if( paperSize == ReportSettings.PAPER_SIZE_0 )
            {
                String sDefaultPaperSize = ReportEnvironment.config.get( ConfigProperty.defaultPaperSize.getKey(), ConfigProperty.defaultPaperSize.getDefault() );
                int i_index = 1;

                try
                {
                    // If parsing fails, i_index keeps 1. That passes the range check below, so
                    // only one warning is logged.
                    i_index = Integer.parseInt( sDefaultPaperSize );
                }
                catch( NumberFormatException exc )
                {
                    if( ReportHelper.isWarning() )
                    {
                        ReportHelper.warn( "The value for \"default_PaperSize\" in the Acme Layout Server configuration is invalid: " + sDefaultPaperSize );
                    }
                }
                // A configured number outside the table range also falls back to index 1, Letter.
                if( i_index <= 0 || i_index >= PAPER_SIZE_DIMENSIONS.length / 2 + 1 )
                {
                    if( ReportHelper.isWarning() )
                    {
                        ReportHelper.warn( "The value for \"default_PaperSize\" in the Acme Layout Server configuration is invalid: " + sDefaultPaperSize );
                    }
                    i_index = 1;
                }
                pageWidth = PAPER_SIZE_DIMENSIONS[2 * ( i_index - 1 )];
                setSectionWidths( pageWidth - reportContext.reportData.getDataContext().getMarginLeft() - reportContext.reportData.getDataContext().getMarginRight() );
                pageHeight = PAPER_SIZE_DIMENSIONS[2 * ( i_index - 1 ) + 1];
                this.paperSize = i_index;
            }
            else
            {
                // 12240 x 15840 twips is 8.5 x 11 in. Unlike the other branches, this one leaves
                // section widths untouched.
                ReportHelper.warn( "Unsupported paper size: " + paperSize + "! Use Letter instead.\n" );
                pageWidth = 12240;
                pageHeight = 15840;
                this.paperSize = PAPER_SIZE_1;
            }
        }
        // The orientation is stored for every input, including CUSTOM. In that case the existing
        // dimensions are kept and only swapped for LANDSCAPE.
        this.pageOrientation = orientation;
        // Table entries are portrait, so LANDSCAPE swaps width and height. PORTRAIT and
        // ORIENTATION_DEFAULT keep them.
        if( orientation == LANDSCAPE )
        {
            int temp = this.pageWidth;
            this.pageWidth = this.pageHeight;
            this.pageHeight = temp;
        }
    }

    /**
     * Gets if the pagefooter should be hidden inside the reportheader
     *
     * @return true if the pagefooter should be hidden inside the reportheader, otherwise false
     */
    public boolean isHidePageFooterInsideReportHeader()
    {
        return hidePageFooterInsideReportHeader;
    }

    /**
     * Sets if the pagefooter should be hidden inside the reportheader
     *
     * @param hidePageFooterInsideReportHeader true if the pagefooter should be hidden inside the reportheader
     */
    public void setHidePageFooterInsideReportHeader( boolean hidePageFooterInsideReportHeader )
    {
        this.hidePageFooterInsideReportHeader = hidePageFooterInsideReportHeader;
    }

    /**
     * Sets whether the form should be printed when clicking the print button.
     */
    public void setFormPrint( boolean formPrint )
    {
        this.formPrint = formPrint;
    }

    /**
     * Gets whether the form should be printed when clicking the print button.
     *
     * @return true if the form should be printed, otherwise false
     */
    public boolean isFormPrint()
    {
        return formPrint;
    }

    /**
     * Sets if printing is enabled
     */
    public void setPrintingEnabled( boolean printingEnabled )
    {
        this.printingEnabled = printingEnabled;
    }

    /**
     * Return if printing is enabled
     */
    public boolean isPrintingEnabled()
    {
        return printingEnabled;
    }

    /**
     * Sets the enabled export formats
     */
    public void setEnabledFormats( String[] enabledFormats )
    {
        this.enabledFormats = enabledFormats;
    }

    /**
     * @return the enabled export formats
     */
    public String[] getEnabledFormats()
    {
        return enabledFormats;
    }

    /**
     * Enables or disables the clipboard.
     *
     * @param clipboardEnabled if false the clipboard is disabled
     */
    public void setClipboardEnabled( boolean clipboardEnabled )
    {
        this.clipboardEnabled = clipboardEnabled;
    }

    /**
     * Returns true if the clipboard is enabled
     *
     * @return true if the clipboard is enabled
     */
    public boolean isClipboardEnabled()
    {
        return clipboardEnabled;
    }

    /**
     * Sets if exporting is enabled
     */
    public void setExportEnabled( boolean enabled )
    {
        this.exportEnabled = enabled;
    }

    /**
     * Returns true if exporting is enabled
     *
     * @return true if exporting is enabled
     */
    public boolean isExportEnabled()
    {
        return exportEnabled;
    }

    /**
     * Set the visibility of the group tree
     *
     * @param visible the visibility of the group tree
     */
    public void setGroupTreeVisible( boolean visible )
    {
        this.groupTreeVisible = visible;
    }

    /**
     * Get the visibility of the group tree
     *
     * @return the visibility of the group tree
     */
    public boolean isGroupTreeVisible()
    {
        return groupTreeVisible;
    }

    /**
     * @return <code>true</code> if the report is in "ignore sorting" mode
     */
    public boolean isIgnoreSorting()
    {
        return ignoreSorting;
    }

    /**
     * @param ignoreSorting Sets the retention of the recordset ordering.
     */
    public void setIgnoreSorting( boolean ignoreSorting )
    {
        this.ignoreSorting = ignoreSorting;
    }

    /**
     * @return <code>true</code> if the report is in "ignore filtering" mode
     */
    public boolean isIgnoreFiltering()
    {
        return ignoreFiltering;
    }

    /**
     * @param ignoreFiltering true if the report should be in "ignore filtering" mode
     */
    public void setIgnoreFiltering( boolean ignoreFiltering )
    {
        this.ignoreFiltering = ignoreFiltering;
    }

    @Override
    public ElementHandler beginElement(ReportTag tag, String name, Attributes attr, Map<String, Object> context)
        throws XmlElementException
    {
        // Every property is carried in the value attribute. An element without one is ignored.
        String value = attr.getValue( "value" );
        if(value == null )
        {
            return null;
        }

        // Tags that are not in the map, and DefaultAttribute (which has no case), have no effect.
        PropertyName propertyName = PropertyName.fromKey( name );
        if( propertyName == PropertyName.Unknown )
        {
            return null;
        }

        // Like applyProperty, this assigns fields directly and skips the setters' checks. A
        // non-numeric integer value throws NumberFormatException.
        switch( propertyName )
        {
            case PageWidth:
                // There is no version-dependent swap of the label distances here, unlike the
                // code-based reader.
                pageWidth = Integer.parseInt( value );
                break;

            case PageHeight:
                pageHeight = Integer.parseInt( value );
                break;

            case PageOrientation:
                pageOrientation = Integer.parseInt( value );
                break;

            case PageMarginLeft:
                marginLeft = Integer.parseInt( value );
                break;

            case PageMarginRight:
                marginRight = Integer.parseInt( value );
                break;

            case PageMarginTop:
                marginTop = Integer.parseInt( value );
                break;

            case PageMarginBottom:
                marginBottom = Integer.parseInt( value );
                break;

            case MailingLabelType1:
                mailingLabelType1 = value;
                break;

            case MailingLabelType2:
                mailingLabelType2 = value;
                break;

            case MailingLabelWidth:
                mailingLabelWidth = Integer.parseInt( value );
                break;

            case MailingLabelHeight:
                mailingLabelHeight = Integer.parseInt( value );
                break;


            // Each distance sets its own field here, whatever version the file has.
            case MailingLabelDistanceVertical:
                this.mailingLabelDistanceVertical = Integer.parseInt( value );
                break;

            case MailingLabelDistanceHorizontal:
                this.mailingLabelDistanceHorizontal = Integer.parseInt( value );
                break;

            case AcrossThenDown:
                acrossThenDown = Boolean.valueOf( value );
                break;

            case FormatGroupsWithMultipleColumns:
                formatGroupsWithMultipleColumns = Boolean.valueOf( value );
                break;

            case ConvertDateTime:
                settings.setSourceIndex( Integer.parseInt( value ) );
                break;

            case Distinct:
                distinct = Boolean.valueOf( value );
                break;

            case ShowSuppressedNodes:
                showSuppressedNodes = Boolean.valueOf( value );
                break;

            case IgnoreSorting:
                setIgnoreSorting( Boolean.valueOf( value ) );
                break;

            case IgnoreFiltering:
                setIgnoreFiltering( Boolean.valueOf( value ) );
                break;

            case Rowbuffer:
                bufferSize = Integer.parseInt( value );
                break;

            case FormatWithMultipleColumns:
                formatWithMultipleColumns = Boolean.valueOf( value );
                break;

            case SuppressIfNoRows:
                suppressIfNoRows = Boolean.valueOf( value );
                break;

            case ConvertNullValuesToDefault:
                convertNullValuesToDefault = Boolean.valueOf( value );
                break;

            case HidePageFooterInsideReportHeader:
                hidePageFooterInsideReportHeader = Boolean.valueOf( value );
                break;

            case FormPrint:
                formPrint = Boolean.valueOf( value );
                break;

            case EnabledFormats:
                enabledFormats = value.split( " " );
                break;
            case ReportLocale:
                setReportLocale( parseLocale( value ) );
                break;
            case SaveDatasource:
                this.saveDatasource = Boolean.parseBoolean( value );
                break;
            case ExportEnabled:
                exportEnabled = Boolean.parseBoolean( value );
                break;
            case PrintingEnabled:
                printingEnabled = Boolean.parseBoolean( value );
                break;
            case ClipboardEnabled:
                clipboardEnabled = Boolean.parseBoolean( value );
                break;
            case GroupTreeVisible:
                groupTreeVisible = Boolean.parseBoolean( value );
                break;

            default:
                break;
        }
        // Properties have no children, so no nested handler is returned.
        return null;
    }

    /**
     * Element text is ignored. All data arrives through the value attribute in beginElement.
     */
    @Override
    public void handleText(String text, Map<String, Object> context)
    {

    }

    @Override
    public void endElement(ReportTag tag, String name, Map<String, Object> context) throws XmlElementException
    {

    }

    /**
     * No DOM capture is requested, so handleNode is never needed.
     */
    @Override
    public boolean isDomCapture()
    {
       return false;
    }

    @Override
    public void handleNode(Node value, Map<String, Object> context) throws XmlElementException
    {

    }

    /**
     * Set the locale of the report. Can be null to use the locale of the JVM.
     *
     * @param locale The locale of the report. Can be null to use the locale of the JVM.
     */
    public void setReportLocale( Locale locale )
    {
        // Both checks compare against Locale.getDefault() by reference, so an equal but separate
        // Locale instance counts as different.
        if( ReportHelper.isInfoEnabled() && locale != Locale.getDefault() )
        {
            ReportHelper.info( "Set server locale for the current report: " + ( locale != null ? locale : Locale.getDefault() + " (VM default)" ) );
        }
        // Locale validation runs only when warnings are logged, and it only warns. The locale is
        // stored even if it fails validation.
        if( locale != null && locale != Locale.getDefault() && ReportHelper.isWarning() )
        {
            String errMsg = LocaleUtils.validateLocale( locale );
            if( errMsg != null )
            {
                ReportHelper.warn( "setReportLocale: " + errMsg );
            }
        }
        this.reportLocale = locale;
        // Without a report engine or report data, only the field is updated.
        if( reportContext != null && reportContext.reportData != null )
        {
            ReportBase base = reportContext.reportData;
            if( locale != null )
            {
                // locale and dataLocale follow the new locale only while they are still the same
                // object as the old default. A value that was set on its own is kept.
                if( base.defaultLocale == base.locale )
                {
                    base.locale = locale;
                }
                if( base.defaultLocale == base.dataLocale )
                {
                    base.dataLocale = locale;
                    com.inet.report.statistics.Statistics.recordLanguage( base.dataLocale );
                }
                // The default is replaced after the comparisons above, which need the old value.
                base.defaultLocale = locale;
                // Subreports take the parent's resulting locale and data locale, and take the new
                // locale as their default.
                if( base.subReports != null )
                {
                    for( int i = 0; i < base.subReports.size(); i++ )
                    {
                        ReportEngine2 re2 = base.subReports.get( i );
                        re2.locale = base.locale;
                        re2.dataLocale = base.dataLocale;
                        re2.defaultLocale = locale;
                    }
                }
            }
            else
            {
                // Null is handled by applying the JVM default to the report data through the same
                // path. The field is then reset to null afterwards, so getReportLocale reports
                // "not set".
                setReportLocale( Locale.getDefault() );
                this.reportLocale = null;
            }
        }
    }

    /**
     * @return the locale of the report.
     */
    public Locale getReportLocale()
    {
        return this.reportLocale;
    }

    private Locale parseLocale( String localeString )
    {
        // Null or empty input yields null, meaning "use the JVM default".
        if( localeString != null && localeString.length() > 0 )
        {
            // The name is checked only when warnings are enabled. Parsing happens either way.
            if( ReportHelper.isWarning() )
            {
                String errMsg = LocaleUtils.validateLocaleName( localeString );
                if( errMsg != null )
                {
                    ReportHelper.warn( "parseLocaleFromString: " + errMsg );
                }
            }
            return LocaleUtils.parseLocale( localeString );
        }
        return null;
    }

    /**
     * @return true, if layout is valid
     */
    public boolean isLayoutValid()
    {
        return this.layoutValid;
    }

    void setLayoutValid( boolean isLayoutValid )
    {
        this.layoutValid = isLayoutValid;
    }

    int getXmlMajorVersion()
    {
        return this.xmlMajorVersion;
    }

    void setXmlMajorVersion( int majorVersion )
    {
        this.xmlMajorVersion = majorVersion;
    }

    int getXmlMinorVersion()
    {
        return this.xmlMinorVersion;
    }

    void setXmlMinorVersion( int minorVersion )
    {
        this.xmlMinorVersion = minorVersion;
    }

    public int getMajorVersion()
    {
        return this.majorVersion;
    }

    void setMajorVersion( int majorVersion )
    {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion()
    {
        return this.minorVersion;
    }

    void setMinorVersion( int minorVersion )
    {
        this.minorVersion = minorVersion;
    }

    /**
     * Set saving if the data source is enabled. If enabled, the fields in the report can be used to show all properties of a database.
     *
     * @param saveDatasource true, if the data source should be saved
     */
    public void setSaveDatasource( boolean saveDatasource )
    {
        this.saveDatasource = saveDatasource;
    }

    /**
     * @return true, if the data source for the report is enabled
     * @see #setSaveDatasource(boolean)
     */
    public boolean isSaveDatasource()
    {
        return saveDatasource;
    }

    /**
     * @param dissociate true, if the page format is kept apart from the printer's
     */
    void setDissociatePageFormat( boolean dissociate )
    {
        this.dissociatePageFormat = dissociate;
    }

    /**
     * @return true, if a subreport link resolves its field from the stored name or index when it has none
     * @see #setLinkResolutionEnabled(boolean)
     */
    public boolean isLinkResolutionEnabled()
    {
        return linkResolutionEnabled;
    }

    /**
     * @param enabled true, if subreport links resolve their fields from the stored name or index
     */
    public void setLinkResolutionEnabled( boolean enabled )
    {
        this.linkResolutionEnabled = enabled;
    }

    /**
     * @return true, if renaming a table leaves out the unused columns that the record selection does not name
     * @see #setAutoAliasEnabled(boolean)
     */
    public boolean isAutoAliasEnabled()
    {
        return autoAliasEnabled;
    }

    /**
     * @param enabled true, if renaming a table leaves out the unused columns that the record selection does not name
     */
    public void setAutoAliasEnabled( boolean enabled )
    {
        this.autoAliasEnabled = enabled;
    }

}
