package com.inet.pdfc.config;

import com.inet.pdfc.modules.ModuleType;
import com.inet.pdfc.normalizers.NormalizerType;
import com.inet.pdfc.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All configuration properties of PDFC. Most properties are readable and writable.
 */
public enum PDFCProperty {

    /**
     * Specifies the cache-type for page images:<br>
     * <ul>
     * <li><b>NONE</b>: Images are always calculated on demand.</li>
     * <li><b>MEMORY</b>: Images are stored in memory. This have to be garbage-collected</li>
     * <li><b>HARD_DISK</b>: Images are written onto the hard-disk to save memory.</li>
     * </ul>
     */
    CACHE_FOR_PAGE_IMAGES("NONE", "NONE", "MEMORY", "HARD_DISK"),

    /**
     * A factor for separating non-image from image areas. The lower the value
     * the more non-image is recognized. The higher the value the more area is recognized as image.
     */
    CHART_DENSITY_THRESHOLD(2.5, 0.1, 25),

    /**
     * The part of the page height and width that is ignored when
     * doing chart removal during temporal normalization. Graphical Elements that
     * are completely contained in this region are not removed.
     */
    CHART_REMOVAL_MARGIN(0.3, 0.0, 100.0),

    /**
     * Defines whether chart removal is
     * performed if the chart is empty or always.
     * 
     * Valid values are:<br>
     * <ul>
     * <li><b>CHART_REMOVAL_AUTO</b>: Chart Removal is automatically enabled or disabled.</li>
     * <li><b>CHART_REMOVAL_ALWAYS</b>: Chart Removal is always enabled.</li>
     * </ul>
     */
    CHART_REMOVAL_MODE("CHART_REMOVAL_AUTO", "CHART_REMOVAL_AUTO", "CHART_REMOVAL_ALWAYS"),
    /**
     * Wheter or not to produce png-style diff-images. Possible values are:<br>
     * <ul>
     * <li><i>false</i>: No diff image</li>
     * <li><i>true</i>: XOR-like diff image</li>
     * <li><i>first</i>: All parts, that are in the first pdf only</li>
     * <li><i>second</i>: All parts, that are in the second pdf only</li>
     * </ul>
     */
    CREATE_DIFFIMAGES("false", "false", "first", "second", "true"),

    /**
     * Create a XOR-Diff image using the absolute difference of the pixel
     * colors.
     */
    CREATE_XORIMAGES(false),

    /**
     * Create an image for each compared page. If enabled, regular results in creation of a total of {@code numberOfPages} * 3
     * in jpeg format.
     */
    CREATE_ORIGIMAGES(false),

    /**
     * A factor for changing the quality of images in compare results.
     * <ul>
     * <li>Values between 0 and 1 decrease the image size.</li>
     * <li>Values greater 1 increase the image size, but do not change the
     * original resolution.</li>
     * </ul>
     */
    IMAGE_SCALE_FACTOR(1.0, 0.1, 100.),

    /**
     * The level of logging.
     * Allowed values are OFF, ERROR, WARN, INFO, and ALL.
     */
    LOG_LEVEL("INFO", "OFF", "ERROR", "WARN", "INFO", "ALL"),

    /**
     * The File to log to. The Path is relative to the Installation directory. If empty, no results are 
     * written to file.
     */
    LOG_FILE("", new String[0]),

    /**
     * The maximum number of errors to display in one diff-job. More errors will replaced with one error
     * &quot;MAX_ERRORS_PER_FILE reported. Remaining errors cut off.&quot;
     */
    MAX_ERRORS_PER_FILE(100, 0, Integer.MAX_VALUE),

    /**
     * The low level algorithms to compare text, structure and primitive object of the documents.
     * Each of these should be fast to complete. If one reports an error all other algorithms 
     * will hide their results for this pair of pages.
     */
    MODULES(ModuleType.class, ModuleType.MODULE_IMAGE, ModuleType.MODULE_PAGEPROPERTIES,
                                               ModuleType.MODULE_LINES, ModuleType.MODULE_TEXT_WORDORDER),

    /**
     * The pre-processing algorithms to remove high level features that should be ignored
     * 
     */
    NORMALIZERS(NormalizerType.class, NormalizerType.NORMALIZER_MARGIN),

    /**
     * The size of edges that are ignored around a text or shape.
     * This value specifies three pixel for all borders of the corresponding
     * parts if left, right, top and bottom border deviate in this range.
     */
    TOLERANCE_BOX_ROUND_EDGES(3, 0, 10),

    /**
     * Base value (in px) for positional deviations of images. A deviation of
     * up to (basevalue * pageresizeratio) PT is ignored.
     */
    TOLERANCE_IMAGE_DISTANCE(3, 0, 10),

    /**
     * Ignores deviations of the color. Fraction of the whole value range. (1.0
     * = whole range)
     */
    TOLERANCE_IMAGE_PIXEL_VALUE(0.05, 0.0, 1.0),

    /**
     * the tolerance of size differences in relative numbers (1.0=whole range).
     */
    TOLERANCE_IMAGE_SIZE(0.1, 0.0, 1.0),

    /**
     * Base value (in px) for positional deviations of lines. A deviation of up to
     * (basevalue * pageresizeratio) PT is ignored.
     */
    TOLERANCE_LINE_POSITION(3, 0, 100),

    /**
     * The value for comparing line sizes and line lengths relative to the page
     * size (80 % / (1-x)).
     */
    TOLERANCE_LINE_SIZE(2, 0, 100),

    /**
     * Ignores style differences like line caps, joins and dash patterns.
     */
    TOLERANCE_LINE_STYLE(false),

    /**
     * Base value for line thickness. A deviation of up to (basevalue *
     * pageresizeratio) PT is ignored, is ignored.
     */
    TOLERANCE_LINE_THICKNESS(1, 0, 100),

    /**
     * Base value (in px) for positional deviations of specific characteristics
     * like text or borders. A deviation of up to (basevalue * pageresizeratio)
     *  is ignored.
     */
    TOLERANCE_PAGE_LEFTCORNER(3, 0, 100),

    /**
     * Base value (in px) for handling different scalings. Almost equal scalings
     * are ignored.
     */
    TOLERANCE_PAGE_RATIO(0.01, 0.0, 1.0),

    /**
     * Base value (in px) for page size tolerance. Almost equal page sizes are
     * ignored.
     */
    TOLERANCE_PAGE_SIZE(2, 0, 100),

    /**
     * The tolerance for underlines. If text is underlined in one pdf and not in
     * the other one, this tolerance is used to determine whether an underline
     * should be visible in both.
     */
    TOLERANCE_UNDERLINE_LENGTH(0.1, 0.0, 10.0),

    /**
     * By the distance features (hausdorff for pages) used scale for pixel
     * weights. -1 means: auto determine. DONT CHANGE IF YOU DON'T KNOW WHAT
     * YOU DO. Default value is (pagesize/160)
     */
    TOLERANCE_TEXT_LOCATION(-1, -1, 100),

    /**
     * A value for comparing text sizes and line lengths relative to the page
     * size (80 % / (1-x)).
     */
    TOLERANCE_TEXT_SIZE(0.05, 0.0, 1.0),

    /**
     * Ignores tone variations of text. Fraction of the whole value range. (1.0
     * = whole range)
     */
    TOLERANCE_COLOR(0.01, 0.0, 1.0),

    /**
     * Compare whether the style of words are equal.
     */
    COMPARE_TEXT_STYLES(true),

    /**
     * a variable to indicate the maximum change of the horizontal text align for
     * equal strings
     */
    TEXT_ALIGN_RATIO(0.15, 0.0, 1.0),

    /**
     * Determines whether differences in case should be highlighted.
     */
    COMPARE_TEXT_CASE_SENSITIVE(true),

    /**
     * The tool only compares colors and positions, not the style of lines or
     * borders.
     */
    COMPARE_LINE_STYLES(true),

    /**
     * Compares images only by means of the median.
     */
    USE_PIXEL_MEDIUM_VALUE(true),
    
    /**
     * The default equals the lower limit -1. This is a sub key of the header/footer filter
     * feature.
     */
    FIXED_HEADER_SIZE(-1, -1, Integer.MAX_VALUE),
    
    FIXED_FOOTER_SIZE(-1, -1, Integer.MAX_VALUE),

    /**
     * These {@link FilterType}s are applied to the documents before comparing
     * in <i>continuous mode</i>.
     */
    CONTINUOUS_FILTERS(FilterType.class, FilterType.INVISIBLEELEMENTS),

    /**
     * The compare steps that are performed to find differences in the pdf in
     * <i>continuous mode</i>.
     */
    CONTINUOUS_COMPARE_TYPES(CompareType.class, CompareType.TEXT, CompareType.LINE, CompareType.IMAGE),

    /**
     * Amount of pages to look at as the start of a document to decide whether this is a
     * chart or not.
     */
    CONTINUOUS_DETECT_PAGES(5, -1, Integer.MAX_VALUE),

    /**
     * Whether to compare in continuous (loose) mode. If <code>false</code>, the strict mode is used.
     */
    CONTINUOUS_COMPARE(true),
    @Deprecated
    GENERATE_REPORT(false),
    
    /**
     * Sub key of the regexp filter feature. Its valid values are an empty array, not null.
     */
    FILTER_PATTERNS("", new String[0]),
    
    SCAN_OTF_DIRECTORIES(false),
    
    OTF_DIRECTORIES("", new String[0]),
    
    /**
     * Sub key of the invisible-elements filter feature.
     */
    INVISIBLEELEMENTS_HIDE_ROTATION(false),
    
    ;

    /**
     * Holds an Integer, Double, Boolean or String. For enum lists it is the comma-joined string.
     */
    private Object defaultValue;
    private Class<?> type;

    /**
     * Set only by the numeric constructors. getLimits returns null for the other types.
     */
    private Number limitMin;
    private Number limitMax;

    /**
     * Null for numeric and boolean properties. For enum properties it holds every constant of the
     * class.
     */
    private Object[] validValues;

    /**
     * The literal types choose the constructor. TOLERANCE_IMAGE_DISTANCE(3, 0, 10) is Integer.
     * CHART_DENSITY_THRESHOLD(2.5, 0.1, 25) widens 25 and becomes Double.
     */
    PDFCProperty(int defaultValue, int minValue, int maxValue) {
        this.defaultValue = defaultValue;
        this.limitMin = minValue;
        this.limitMax = maxValue;
        this.type = Integer.class;
    }

    PDFCProperty(double defaultValue, double minValue, double maxValue) {
        this.defaultValue = defaultValue;
        this.limitMin = minValue;
        this.limitMax = maxValue;
        this.type = Double.class;
    }

    PDFCProperty(boolean defaultValue) {
        this.defaultValue = defaultValue;
        this.type = Boolean.class;
    }

    PDFCProperty(String defaultValue, String... validValues) {
        this.defaultValue = defaultValue;
        this.validValues = validValues;
        this.type = String.class;
    }

    <T extends Enum<?>> PDFCProperty(Class<T> clazz, T... defaultValue) {
        // Stored as the joined string from toPropertyValue, not as the array.
        this.defaultValue = toPropertyValue(defaultValue);
        // Enum.class is the marker that getSelectedValues checks.
        this.type = Enum.class;
        this.validValues = clazz.getEnumConstants();
    }

    /**
     * Returns default value for this key.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the type of default value for this key.
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * Returns configured limits for this key.
     * 
     * @return A {@link Pair} containing min and max value of this key.
     */
    public Pair<Number> getLimits() {
        if (type == Integer.class || type == Double.class) {
            return new Pair<Number>(limitMin, limitMax);
        } else {
            return null;
        }
    }

    /**
     * Returns the allowed values of this key.
     * 
     * @return {@code Object array} containing all values which are allowed for this field. <b>{@code null}</b> if all
     *         values are allowed.
     */
    public Object[] getValidValues() {
        return validValues;
    }

    /**
     * Returns a string representation of all given values. Separated by ','.
     * 
     * @param vals
     *            all values to represents as string.
     * @return String representation.
     */
    public static String toPropertyValue(Object[] vals) {
        if (vals == null || vals.length == 0) {
            return "";
        }
        // Arrays.toString gives "[A, B]", and removing the brackets leaves "A, B". The ", "
        // separator is accepted by the readers' split pattern because it allows blanks.
        return Arrays.toString(vals).replaceAll("\\[|\\]", "");
    }

    /**
     * Returns all {@link #getValidValues() valid values} of this key which are set in the {@code config}. If this key
     * is not from type {@code enum} {@code null} is returned.
     * 
     * <p>
     * Note: The value in {@code config} is trimmed before it is compared to the list of enum constants, i.e. "
     * COLOR&nbsp;&nbsp;" will match to "COLOR".
     * 
     * @return {@code Object array} containg all {@link #getValidValues() valid values} which are set in the
     *         {@code config}. {@code null} if this is not from type {@code enum}.
     */
    public static Object[] getSelectedValues(IConfiguration conf, PDFCProperty check) {
        // Only enum-list properties are parsed. Every other type returns null.
        if (check.type == Enum.class) {
            String val = conf.getString(check);
            if (val == null || val.length() == 0) {
                return new Object[0];
            }
            List<Object> list = new ArrayList<Object>();
            for (String str : val.split("\\s*[,;]\\s*")) {
                str = str.trim();
                for (Object value : check.validValues) {
                    // The match ignores case, and the matching constant is kept, not the text as written.
                    // Unknown entries are dropped and duplicates stay. With constants printing as
                    // TEXT and LINE, "text ; LINE, foo" yields TEXT and LINE.
                    if (value.toString().equalsIgnoreCase(str)) {
                        list.add(value);
                        break;
                    }
                }
            }
            return list.toArray();
        } else {
            return null;
        }
    }

}
