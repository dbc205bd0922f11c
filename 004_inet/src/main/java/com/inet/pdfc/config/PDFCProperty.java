package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.config.ValidValueProvider.ValidValue;
import com.inet.pdfc.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Defines all possible properties for the compare profile.
 *
 */
@PublicApi
public class PDFCProperty<T> {

    /**
     * Both maps are declared and DEPRECATED is filled before the property constants below. Static
     * initialization runs in source order, so moving these lines after the constants would break
     * registration.
     */
    private static final HashMap<String, PDFCProperty<?>> PROPERTIES = new HashMap<String, PDFCProperty<?>>();

    private static final HashMap<String, PDFCProperty<?>> DEPRECATED = new HashMap<String, PDFCProperty<?>>();
    static {
        // only reserve the name of moved properties
        DEPRECATED.put( "MODULES", null );
        // A null value only reserves the name. The constructor replaces it with the property
        // created under that name, so valueOf can still find that property.
        DEPRECATED.put( "NORMALIZERS", null );
        DEPRECATED.put( "CONTINUOUS_FILTERS", null );
        DEPRECATED.put( "CONTINUOUS_COMPARE_TYPES", null );
        DEPRECATED.put( "INVISIBLEELEMENTS_HIDE_ROTATION", null );
    }

    /**
     * Create a new diff image. The diff image Contains the changes in colored box. The color depend on the amount of change<br>
     * Possible values: Different modes are done in a different color, changing visibility means a change in opacity. If this property is set to false then not difference image will be created
     * <ul>
     * <li>first:
     * <ol>
     * <li>deleted/changed: black C8</li>
     * </ol>
     * <ol>
     * <li>added/changed: black C8</li>
     * </ol>
     * <li>second:
     * <ol>
     * <li>changed: depend on amount orange E4 (less change) / yellow F0 / green 00</li>
     * </ol>
     * <ol>
     * <li>deleted: orange E4</li>
     * </ol>
     * <ol>
     * <li>added: green 00</li>
     * </ol>
     */
    @Deprecated
    public static final PDFCProperty<String> CREATE_DIFFIMAGES = new PDFCProperty<String>( "CREATE_DIFFIMAGES", "false", "false", "first", "second", "true" ).setDeprecated();

    /**
     * Creates a XOR image showing which areas changed. Unchanged areas are colored gray and changed areas are colored red. The differences to CREATE_DIFFIMAGES is that this is a combined image. There is
     * no first page followed by the second in a PDF. Just one combined image with all areas rendered
     */
    @Deprecated
    public static final PDFCProperty<Boolean> CREATE_XORIMAGES = new PDFCProperty<Boolean>( "CREATE_XORIMAGES", false ).setDeprecated();

    /**
     * Export images of the orginial pages with detected differences into the result folder. If this property is set to true and the compared PDF includes more than 50 pages, two thousand of round about
     * 50 kilobyte images might overflow the export ZIP limit (100mb). Every export image will be 50 Kilobyte max. (Jpeg and png with transparent background), which results in a common limit of 50
     * changes/page.
     */
    @Deprecated
    public static final PDFCProperty<Boolean> CREATE_ORIGIMAGES = new PDFCProperty<Boolean>( "CREATE_ORIGIMAGES", false ).setDeprecated();

    /**
     * State how much information should be reported in the log. Possible values:
     * <ul>
     * <li>OFF: No message will be created.</li>
     * <li>ERROR: Only errors and more critical messages will be reported.</li>
     * <li>WARN: Shows all events that might lead to a problem.</li>
     * <li>INFO: Default debug level state. Shows why differences are detected.</li>
     * <li>ALL: All log messages for all debug levels are reported.</li>
     * </ul>
     */
    @Deprecated
    public static final PDFCProperty<String> LOG_LEVEL =
        new PDFCProperty<String>( "LOG_LEVEL", "INFO", "OFF", "ERROR", "WARN", "INFO", "ALL" ).setDeprecated();

    /**
     * Defines the filepath of the file that the log messages will be written to. Formats:
     * <ul>
     * <li>\all.log: Uses the root of the selected drive (currently C:\all.log)</li>
     * <li>\\all.log: Means only the absolute path will be used. For example with shared network folder. (Will expand to: folder on another computer)</li>
     * <li>./all.log: The dot indicates that the WCM root directory will be used (.../wcm/data/all.log)</li>
     * <li>%temp%/all.log: The system environment variable "temp" will be replaced with the current value. (C:/Users/%USERNAME%/AppData/Local/Temp)</li>
     * </ul>
     */
    @Deprecated
    public static final PDFCProperty<String> LOG_FILE = new PDFCProperty<String>( "LOG_FILE", "", new String[0] ).setDeprecated();

    /**
     * The default language of the document. The value is used during OCR to see on which trained data the OCR should be used.<br>
     * Possible values: ISO-639-3 combined with the script.<br>
     * A file name of the trained data always contains two parts combined with a minus.
     * The main value will be used as a value in this property. Another additional part support different variations of a language (e.g. traditional Chinese or Spanish old variation).
     */
    public static final PDFCProperty<String> DOCUMENT_LANGUAGE = new PDFCProperty<>( "DOCUMENT_LANGUAGE", null, LanguageValues.DEFAULT_INSTANCE ) {

        // A default set through setDefaultValue always wins. Otherwise the default follows the
        // language of the current thread's locale.
        @Override
        public String getDefaultValue() {
            String defaultValue = super.getDefaultValue();
            if( defaultValue != null ) {
                return defaultValue;
            }
            Locale loc = ClientLocale.getThreadLocale();
            String tessLang = LanguageValues.ISO_TO_TESS.get( loc.getLanguage() );
            List<ValidValue> availableValues = getAvailableValues();
            // The locale's language is used only if it maps to a value and that value is among the
            // available values. In every other case the default is "eng".
            boolean contains = tessLang != null && availableValues != null && availableValues.stream().filter( v -> tessLang.equals( v.getProfileValue() ) ).findFirst().isPresent();
            return contains ? tessLang : "eng";
        }
    };

    /**
     * The tolerance from the box's edges. Defines the tolerance from a box's edge with a round corner in order the corner is interpreted as the same.
     */
    public static final PDFCProperty<Double> TOLERANCE_BOX_ROUND_EDGES = new PDFCProperty<>( "TOLERANCE_BOX_ROUND_EDGES", 3.0, 0.0, 10.0 );

    /**
     * The allowed differences in the position of images in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_IMAGE_DISTANCE = new PDFCProperty<>( "TOLERANCE_IMAGE_DISTANCE", 3.0, 0.0, 10.0 );

    /**
     * The allowed deviation of the image's pixel value in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_IMAGE_PIXEL_VALUE = new PDFCProperty<>( "TOLERANCE_IMAGE_PIXEL_VALUE", 0.05, 0.0, 1.0 );

    /**
     * The allowed differences of size of images in the page in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_IMAGE_SIZE = new PDFCProperty<>( "TOLERANCE_IMAGE_SIZE", 0.1, 0.0, 1.0 );

    /**
     * Defines if the given change is for the content of the image or only for the image itself. True will compare the meta information from the image and false the content
     */
    public static final PDFCProperty<Boolean> IMAGE_CHANGE_AREA = new PDFCProperty<>( "IMAGE_CHANGE_AREA", false );

    /**
     * Defines if the detected change should be for content of the image or only for the meta properties itself.
     */
    public static final PDFCProperty<Boolean> IMAGE_META_COMPARISON = new PDFCProperty<>( "IMAGE_META_COMPARISON", false );

    /**
     * The allowed distance between lines on a page in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_LINE_POSITION = new PDFCProperty<>( "TOLERANCE_LINE_POSITION", 3.0, 0.0, 100.0 );

    /**
     * The allowed difference in size of lines on a page in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_LINE_SIZE = new PDFCProperty<>( "TOLERANCE_LINE_SIZE", 2.0, 0.0, 100.0 );

    /**
     * Defines whether a line style difference (line on page is compared internally with a rectangle) should be recognized or not.
     */
    public static final PDFCProperty<Boolean> TOLERANCE_LINE_STYLE = new PDFCProperty<>( "TOLERANCE_LINE_STYLE", false );

    /**
     * The allowed difference in thickness of lines on a page in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_LINE_THICKNESS = new PDFCProperty<>( "TOLERANCE_LINE_THICKNESS", 1.0, 0.0, 100.0 );

    /**
     * The allowed difference between the page's left pixel position.
     */
    public static final PDFCProperty<Double> TOLERANCE_PAGE_LEFTCORNER = new PDFCProperty<>( "TOLERANCE_PAGE_LEFTCORNER", 3.0, 0.0, 100.0 );

    /**
     * Allowed difference in the page's aspect ratio in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_PAGE_RATIO = new PDFCProperty<>( "TOLERANCE_PAGE_RATIO", 0.01, 0.0, 1.0 );

    /**
     * Allowed difference in the page's size in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_PAGE_SIZE = new PDFCProperty<>( "TOLERANCE_PAGE_SIZE", 2.0, 0.0, 100.0 );

    /**
     * Allowed difference in underline length (very short) in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_UNDERLINE_LENGTH = new PDFCProperty<>( "TOLERANCE_UNDERLINE_LENGTH", 0.1, 0.0, 10.0 );

    /**
     * The allowed distance between words in a line on a page in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_TEXT_LOCATION = new PDFCProperty<>( "TOLERANCE_TEXT_LOCATION", -1., -1., 100. );

    /**
     * The allowed differences in the text's font size in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_TEXT_SIZE = new PDFCProperty<>( "TOLERANCE_TEXT_SIZE", 0.05, 0.0, 1.0 );

    /**
     * The allowed differences in text colors in comparison.
     */
    public static final PDFCProperty<Double> TOLERANCE_COLOR = new PDFCProperty<>( "TOLERANCE_COLOR", 0.01, 0.0, 1.0 );

    /**
     * Compares the text styles (color, font size, underline, bold or italic) in comparison.
     */
    @Nonnull
    public static final PDFCProperty<@Nonnull TextStyleType> COMPARE_TEXT_STYLES = new PDFCProperty<>( "COMPARE_TEXT_STYLES", TextStyleType.class, TextStyleType.values() );

    /**
     * The text paragraph's alignment tolerance of the left, center and right text position of a paragraph.<br>
     * A document has to consume a huge amount of RAM if the ratio value is high, because more possible changes needs to be observed. The performance might be impacted significantly.
     */
    public static final PDFCProperty<Double> TEXT_ALIGN_RATIO = new PDFCProperty<>( "TEXT_ALIGN_RATIO", 0.15, 0.0, 1.0 );

    /**
     * Takes the text's case into account in comparison.
     */
    public static final PDFCProperty<Boolean> COMPARE_TEXT_CASE_SENSITIVE = new PDFCProperty<>( "COMPARE_TEXT_CASE_SENSITIVE", true );

    /**
     * Compares line styles like "dashed" or "solid".
     */
    public static final PDFCProperty<Boolean> COMPARE_LINE_STYLES = new PDFCProperty<>( "COMPARE_LINE_STYLES", true );

    /**
     * Use the median of the pixel values for the page comparison.<br>
     * May take more time to read the pixel values.
     */
    public static final PDFCProperty<Boolean> USE_PIXEL_MEDIUM_VALUE = new PDFCProperty<>( "USE_PIXEL_MEDIUM_VALUE", true );

    /**
     * The fixed (canceled) size of the header, identified and set by header declaration. If smaller than 0, the property is disabled.<br>
     * The default value is "-1" (canceled).
     */
    public static final PDFCProperty<Integer> FIXED_HEADER_SIZE = new PDFCProperty<>( "FIXED_HEADER_SIZE", -1, -1, Integer.MAX_VALUE );

    /**
     * The fixed (canceled) size of the footer, identified and set by header declaration. If smaller than 0, the property is disabled.<br>
     * The default value is "-1" (canceled).
     */
    public static final PDFCProperty<Integer> FIXED_FOOTER_SIZE = new PDFCProperty<>( "FIXED_FOOTER_SIZE", -1, -1, Integer.MAX_VALUE );

    /**
     * All separated available filter that should be applied on a document. The order of the values defines the order in which the filters will be applied.
     */
    @Nonnull
    public static final PDFCProperty<@Nonnull String> FILTERS = new PDFCProperty<>( "FILTERS", "INVISIBLEELEMENTS,TEXTTRANSFORM,SOLVEFALSEREPLACE", String.class ).setListProperty();

    /**
     * Options for comparing the PDFs:
     * <ul>
     * <li>all: Compares always text, graphic and then similar elements.</li>
     * <li>TEXTCOMPARE: Compares only the text. If one paragraph in a page is reported as different, all are because the same offset in different paragraphs with same text gets reported as difference.</li>
     * <li>IMAGEBASEDCOMPARE: Only text and line elements are extracted. All other elements are compared through visual comparison.</li>
     * <li>BOXCOMPARE: Compares visual elements on top of each other to find differences in them.</li>
     * <li>TABLECOMPARE: Compares text paragraphs in a table, where the normal compare process will do a mess.</li>
     * </ul>
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    public static final PDFCProperty<@Nonnull CompareType> COMPARE_TYPES = new PDFCProperty<>( "COMPARE_TYPES", CompareType.class, CompareType.values() );

    /**
     * The amount of pages observed from a given reference position (either up or down) to check if the result should be successful or not.
     */
    public static final PDFCProperty<Integer> CONTINUOUS_DETECT_PAGES = new PDFCProperty<>( "CONTINUOUS_DETECT_PAGES", 5, 0, Integer.MAX_VALUE );

    /**
     * There are roughly two different ways the new page can be taken into account:
     * <ul>
     * <li>CONTINUOUS means the previous reference page can be used (previous page within one PDF)</li>
     * <li>STRICT means for every used page in comparison a suitable page in the reference document has to exist</li>
     * </ul>
     */
    public static final PDFCProperty<String> CONTINUOUS_COMPARE = new PDFCProperty<>( "CONTINUOUS_COMPARE", "CONTINUOUS", "CONTINUOUS", "STRICT" );

    /**
     * If set to true, an annotated version of the new document is always created - even if no differences were found. If set to false, an annotated version is only created if differences were found.
     */
    @Deprecated
    public static final PDFCProperty<Boolean> EXPORT_PDF_ALWAYS = new PDFCProperty<Boolean>( "EXPORT_PDF_ALWAYS", false ).setDeprecated();

    /**
     * Compares annotations (e.g. comments) in detail (marks, content, replies). This value is optional. If not set directly, it is set from the value COMPARE_PROPERTIES.
     * If the value for the example above (COMPARE_PROPERTIES) is "all" the value for this property is "true", if the value is "none" the value is set to "false" and the value for this property is set to the default property.
     */
    public static final PDFCProperty<Boolean> COMPARE_ANNOTATIONS_DETAILED = new PDFCProperty<>( "COMPARE_ANNOTATIONS_DETAILED", false );

    /**
     * Compares document structure tags of tagged PDF/UA documents.
     */
    public static final PDFCProperty<Boolean> COMPARE_TAGS = new PDFCProperty<Boolean>( "COMPARE_TAGS", false );

    /**
     * A list with ignorable patterns as regular expression. Changed text which matches one of these expressions will not cause a difference.
     */
    public static final PDFCProperty<String> FILTER_PATTERNS = new PDFCProperty<>( "FILTER_PATTERNS", "", new String[0] );

    /**
     * Defines the merging range for nearby diffs: if less than so many pixels space lies between different areas, they will be merged into one difference.
     */
    public static final PDFCProperty<Integer> DIFF_MERGE_FACTOR = new PDFCProperty<>( "DIFF_MERGE_FACTOR", 0, 0, Integer.MAX_VALUE );

    /**
     * The name of the property
     */
    @Nonnull
    private final String name;

    /**
     * This field is not final because setDefaultValue may replace it after registration.
     */
    private T defaultValue;

    /**
     * For enum list properties this is Enum.class, not the enum class itself. getSelectedValues
     * and normalizeListEntry test for Enum.class.
     */
    @Nonnull
    private Class<?> type;

    /**
     * The bounds are set only by the numeric constructors, and getLimits reports them only for
     * Integer and Double types.
     */
    private Number lowerBound;

    private Number upperBound;

    /**
     * This is read on every call to getValidValues, so a provider set later through
     * setValueProvider takes effect immediately.
     */
    private ValidValueProvider validValues;

    private boolean listProperty;

    private boolean deprecated;

    /**
     * The map entry is written before the public constructors assign bounds or valid values. Other
     * threads may see the property in the map before those fields are set.
     */
    private PDFCProperty( @Nonnull String name, T defaultValue, @Nonnull Class<T> type ) throws IllegalStateException {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
        // A reserved deprecated name goes only into DEPRECATED. values() never returns such a
        // property, but valueOf still finds it.
        if( DEPRECATED.containsKey( name ) ) {
            DEPRECATED.put( name, this );
        } else {
            synchronized( PROPERTIES ) {
                if( PROPERTIES.containsKey( name ) ) {
                    PDFCProperty<?> lastProperty = PROPERTIES.get( name );
                    // A second registration with the same type and the identical default object is
                    // ignored. The earlier instance stays in the map, and the calling constructor
                    // still fills the fields of this unregistered instance.
                    if( lastProperty != null && lastProperty.getType() == type && lastProperty.getDefaultValue() == defaultValue ) {
                        // same property from previous registration is in the list, do nothing
                        return;
                    }
                    // Any other reuse of a name fails, so each name maps to one property in the
                    // registry.
                    throw new IllegalStateException( "A property with the same name '" + name + "' already exists." );
                }
                PROPERTIES.put( name, this );
            }
        }
    }

    /**
     * Create a new integer property.
     * 
     * @param name the name of the property
     * @param defaultValue the default property value for safty
     * @param min the smallest value
     * @param max the highest value
     */
    public PDFCProperty( @Nonnull String name, int defaultValue, int min, int max ) {
        // The bounds are not checked against each other or against the default.
        this( name, (T)Integer.valueOf( defaultValue ), (Class<T>)Integer.class );
        lowerBound = min;
        upperBound = max;
    }

    /**
     * Create a new float property.
     * 
     * @param name the name of the property
     * @param defaultValue the default property value for safty
     * @param min the smallest value
     * @param max the highest value
     */
    public PDFCProperty( @Nonnull String name, double defaultValue, double min, double max ) {
        this( name, (T)Double.valueOf( defaultValue ), (Class<T>)Double.class );
        lowerBound = min;
        upperBound = max;
    }

    /**
     * Create a new boolean property.
     * 
     * @param name the name of the property
     * @param defaultValue the default property value for safty
     */
    public PDFCProperty( @Nonnull String name, boolean defaultValue ) {
        this( name, (T)Boolean.valueOf( defaultValue ), (Class<T>)Boolean.class );
    }

    /**
     * Create a new string property.
     * 
     * @param name the name of the property
     * @param defaultValue the default property value for safty
     * @param validValues the allowed string values
     */
    public PDFCProperty( @Nonnull String name, String defaultValue, String... validValues ) {
        // A string property always gets a provider, even when no values are given, as with
        // FILTER_PATTERNS. getValidValues then returns an array rather than null.
        this( name, (T)defaultValue, (Class<T>)String.class );
        this.validValues = new ValidValueProvider( validValues );
    }

    /**
     * Create a new string array property via a provider
     * 
     * @param name the name of the property
     * @param defaultValue the default property value for safty
     * @param provider the provider of the valid values
     */
    public PDFCProperty( @Nonnull String name, String defaultValue, ValidValueProvider provider ) {
        this( name, (T)defaultValue, (Class<T>)String.class );
        this.validValues = provider;
    }

    /**
     * Create a new array property for a enum array.
     * 
     * @param name the name of the property
     * @param enumClass the enum class to load the complete possible values
     * @param defaultValue the default property value for safty as array
     */
    @SuppressWarnings("unchecked")
    public <D extends Enum<?>> PDFCProperty( @Nonnull String name, Class<T> enumClass, D... defaultValue ) {
        // The default selects the given constants, joined as in toPropertyValue. Passing all
        // values, as COMPARE_TYPES does, selects everything by default.
        this( name, (T)toPropertyValue( defaultValue ), (Class<T>)Enum.class );
        validValues = new ValidValueProvider( enumClass.getEnumConstants() );
        listProperty = true;
    }

    /**
     * Get the name of the property.
     * 
     * @return the name of the property
     */
    public @Nonnull String name() {
        return name;
    }

    /**
     * Returns the name of this property.
     */
    @Override
    public String toString() {
        return name();
    }

    /**
     * Gets a property form all possible values or deprecated properties.
     * 
     * @param name the name of property
     * @return the found property or <code>null</code>
     */
    public static PDFCProperty<?> valueOf( String name ) {
        // Regular properties are looked up first, then reserved deprecated names. An unknown name
        // or a reserved name with no property returns null.
        PDFCProperty<?> property = PROPERTIES.get( name );
        if( property == null ) {
            property = DEPRECATED.get( name );
        }
        return property;
    }

    public static Collection<PDFCProperty<?>> values() {
        // This returns a view of the registry map, not a copy, and excludes reserved deprecated
        // names.
        return PROPERTIES.values();
    }

    /**
     * Gets the default value of the property
     * 
     * @return the default value
     */
    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Setting a non-null default here also stops the locale-based default of DOCUMENT_LANGUAGE
     * from being used.
     */
    void setDefaultValue( T value ) {
        this.defaultValue = value;
    }

    private PDFCProperty<T> setDeprecated() {
        this.deprecated = true;
        return this;
    }

    private PDFCProperty<T> setListProperty() {
        this.listProperty = true;
        return this;
    }

    /**
     * Gets if this property is deprecated and will be removed soon.
     * 
     * @return true if deprecated
     */
    public boolean isDeprecated() {
        return deprecated;
    }

    /**
     * Gets the java type class of this property.
     * 
     * @return the type class
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * Returns whether this property represents a list profile value.
     *
     * @return true for list profile values
     */
    public boolean isListProperty() {
        return listProperty;
    }

    /**
     * Gets the limits of this property
     * 
     * @return a pair of limit<br>
     *         <code>null</code> if no int or double property
     */
    public Pair<Number> getLimits() {
        // String, boolean and enum properties return null. They never have a pair with null
        // bounds.
        if( type != Integer.class && type != Double.class ) {
            return null;
        }
        return new Pair<Number>( lowerBound, upperBound );
    }

    /**
     * Gets the valid string values.
     * 
     * @return all available values
     */
    public Object[] getValidValues() {
        // Boolean, numeric and plain list properties such as FILTERS have no provider and return
        // null. normalizeListEntry treats null as "accept any entry".
        if( validValues == null ) {
            return null;
        }
        List<ValidValue> validValuesArray = validValues.getValidValues();
        Object[] result = new Object[validValuesArray.size()];
        for( int i = 0; i < validValuesArray.size(); i++ ) {
            // Only the profile values are copied, in provider order. These are the strings that
            // list entries are matched against.
            result[i] = validValuesArray.get( i ).getProfileValue();
        }
        return result;
    }

    /**
     * Gets the current available valid values as {@link ValidValue} object.
     * 
     * @return all available values
     */
    public List<ValidValue> getAvailableValues() {
        // The list cannot be modified through this view, but it reflects the provider's list.
        return validValues == null ? null : Collections.unmodifiableList( validValues.getValidValues() );
    }

    /**
     * Creates all contained values of this array property into one single string.
     * 
     * @param values all stored values of this array property
     * @return the concatenated string for all values
     */
    @SuppressWarnings("deprecation")
    public static String toPropertyValue( Object[] values ) {
        if( values == null || values.length == 0 ) {
            return "";
        }
        // Arrays.toString gives "[A, B]", and removing the brackets leaves "A, B". getListValues
        // accepts the ", " separator, so this round-trips.
        return Arrays.toString( values ).replaceAll( "\\[|\\]", "" );
    }

    /**
     * Get all selected values from the given array property
     * 
     * @param options the options
     * @param property the property to scan for selected values
     * @return all selected values or <code>null</code> if not array property
     */
    public static Object[] getSelectedValues( IProfile options, PDFCProperty<?> property ) {
        // Only enum list properties are handled. Every other property, including the string list
        // FILTERS, returns null.
        if( property.type == Enum.class ) {
            String value = options.getString( property );
            if( value == null || value.length() == 0 ) {
                return new Object[0];
            }
            List<Object> valueList = new ArrayList<>();
            // Entries are normalized like any list value, so unknown names are dropped and case
            // duplicates are removed.
            for( String entry : PDFCPropertiesHelper.getListValues( property, value ) ) {
                valueList.add( entry );
            }
            return valueList.toArray();
        }
        return null;
    }

    /**
     * The new provider replaces the old one. getValidValues and getAvailableValues read it
     * directly on their next call.
     */
    void setValueProvider( ValidValueProvider provider ) {
        this.validValues = provider;
    }
}
