package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * List of properties which can be set in a {@link IProfile}. Each property has its own value, notes and possible
 * values. For some parameters it is possible to assign values that have not been defined (because they cannot be
 * foreseen) and even if this is known to be wrong, the compiler does not issue a warning. This is especially true if
 * the value is not explicitly assigned in the context of the assignment itself. Therefore, please make sure that the
 * values used are valid yourself. Look at the list of all possible properties and their values if you think something
 * is missing.
 *
 *
 * @param <T> the type of the default value, always the same as {@link #getType()}
 */
@PublicApi
public class PDFCProperty<T>
{

    /**
     * Registry of active properties by name. Static initializers run in text order, and every
     * constant below passes through the constructor, which writes into this map and
     * legacyProperties. Both maps must therefore stay declared above the constants, or the
     * constructor would find them null.
     */
    private final static HashMap<String, PDFCProperty<?>> properties = new HashMap<>();

    /**
     * Retired names. A null value marks a name that is known but has no instance. valueOf falls
     * back to this map, and values() never lists its entries.
     */
    private final static HashMap<String, PDFCProperty<?>> legacyProperties = new HashMap<>();

    /**
     * This block must run before the constants below. The constructor checks this map to keep a
     * retired name out of the active registry.
     */
    static
    {
        // These are old properties that are not supported anymore. As long as they are not removed from the
        // configuration files, they will not cause an error.

        /*
         * MODULES declared which modules should be used. <br>
         * <b>default:</b> SoftHyphenRemover,PageMerge,AtomicModules
         */
        legacyProperties.put( "MODULES", null ); //$NON-NLS-1$

        /*
         * NORMALIZERS declared which normalizers should be used. <br>
         * <b>default:</b> PunctuationLigature,LigatureRemover,TextTransformation
         */
        legacyProperties.put( "NORMALIZERS", null ); //$NON-NLS-1$

        /*
         * CONTINUOUS_FILTERS list of filters, when compare is used in continuous mode to avoid small changes when a
         * pdf is edited <br>
         * <b>default:</b> TEXTSTYLE,GENTEXTNODES,ATOMICIMAGES,LINEWIDTH,PAGESIZE,STRICTRECT
         */
        legacyProperties.put( "CONTINUOUS_FILTERS", null ); //$NON-NLS-1$

        /*
         * definition for all change types <br>
         * TEXT_ONLY compared were only the genereate textnodes <br>
         * TINY_CHANGES tries to keep system modulated from changes when a pdf file was edited <br>
         * TEXT_INVISIBLE search max range in compared pdf files for invisible text to recognize which textarea were
         * shifted <br>
         * <b>default:</b> TEXT_ONLY,TINY_CHANGES,TEXT_INVISIBLE
         */
        legacyProperties.put( "CONTINUOUS_COMPARE_TYPES", null ); //$NON-NLS-1$

        /*
         * INVISIBLEELEMENTS_HIDE_ROTATION for some rotated files with invisible text the rotation can be hide (on some
         * files this can have negative effects)
         * <table>
         * <tr>
         * <td><b>default:</b></td>
         * <td>true</td>
         * </tr>
         * <tr>
         * <td><b>disabled value:</b></td>
         * <td>false</td>
         * </tr>
         * </table>
         */
        legacyProperties.put( "INVISIBLEELEMENTS_HIDE_ROTATION", null ); //$NON-NLS-1$
    }

    /*
     * additional Information how diff Images get created <br>
     * FIRST: build only one image of the changes in the first pdf <br>
     * SECOND: build only one image of the changes in the second pdf <br>
     * TRUE: build separate diffimages for the changes in the first and second pdf <br>
     * <b>default:</b> FALSE
     */
    /** CREATE_DIFFIMAGES additional information how diff images are created.
     * <table>
     * <caption>options</caption>
     * <tr>
     * <td>first</td>
     * <td>build only one image of the changes in the first pdf</td>
     * </tr>
     * <tr>
     * <td>second</td>
     * <td>build only one image of the changes in the second pdf</td>
     * </tr>
     * <tr>
     * <td>true</td>
     * <td>build separate diff images for the changes in the first and second pdf</td>
     * </tr>
     * </table>
     * <p>
     * Default is NOT enable (deactivate diffimages)
     *
     * @deprecated this feature is not used/ supported anymore
     */
    @Deprecated
    public static final PDFCProperty<String> CREATE_DIFFIMAGES = new PDFCProperty<String>(
                                                                                     "CREATE_DIFFIMAGES", //$NON-NLS-1$
                                                                                     "false", "false", "first", "second", "true" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
            .markDeprecated();

    /**
     * CREATE_XORIMAGES compute imagediff of compared documents <br>
     * <table>
     * <tr>
     * <td><b>default:</b></td>
     * <td>false</td>
     * </tr>
     * <tr>
     * <td><b>enabled value:</b></td>
     * <td>true</td>
     * </tr>
     * </table>
     *
     * @deprecated not used anymore, because it was only some debug feature
     */
    @Deprecated
    public static final PDFCProperty<Boolean> CREATE_XORIMAGES = new PDFCProperty<Boolean>( "CREATE_XORIMAGES", false ).markDeprecated(); //$NON-NLS-1$

    /**
     * CREATE_ORIGIMAGES compute images of all pdfs (insert a -ref- in the name by comparing) <br>
     * <table>
     * <tr>
     * <td><b>default:</b></td>
     * <td>false</td>
     * </tr>
     * <tr>
     * <td><b>enabled value:</b></td>
     * <td>true</td>
     * </tr>
     * </table>
     *
     * @deprecated not used anymore, because it was only some debug feature
     */
    @Deprecated
    public static final PDFCProperty<Boolean> CREATE_ORIGIMAGES = new PDFCProperty<Boolean>( "CREATE_ORIGIMAGES", false ).markDeprecated(); //$NON-NLS-1$

    /**
     * IMAGE_SCALE_FACTOR scale all images of the diff <br>
     * <made>all values within minValue and maxValue are valid, all other values are replaced with default</made>
     * <table>
     * <tr>
     * <td><b>default:</b></td>
     * <td>1.0</td>
     * </tr>
     * <tr>
     * <td><b>minValue:</b></td>
     * <td>0.1</td>
     * </tr>
     * <tr>
     * <td><b>maxValue:</b></td>
     * <td>100.0</td>
     * </tr>
     * </table>
     *
     * @deprecated not used anymore, because it was only some debug feature
     */
    @Deprecated
    public static final PDFCProperty<Double> IMAGE_SCALE_FACTOR = new PDFCProperty<Double>( "IMAGE_SCALE_FACTOR", 1.0, 0.1, 100.0 ).markDeprecated(); //$NON-NLS-1$

    /**
     * LOG_LEVEL different levels of the log <br>
     * Default it is use the level INFO
     * <table>
     * <tr>
     * <td>OFF</td>
     * <td>all logings are disabled</td>
     * </tr>
     * <tr>
     * <td>ERROR</td>
     * <td>only failures are accessed</td>
     * </tr>
     * <tr>
     * <td>WARN</td>
     * <td>severe warnings will be shown</td>
     * </tr>
     * <tr>
     * <td>INFO</td>
     * <td>more information will be logged</td>
     * </tr>
     * <tr>
     * <td>ALL</td>
     * <td>debug information will be logged</td>
     * </tr>
     * </table>
     *
     * @deprecated not used anymore, because it was only some debug feature
     */
    @Deprecated
    public static final PDFCProperty<String> LOG_LEVEL = new PDFCProperty<String>( "LOG_LEVEL", "INFO", "OFF", "ERROR", "WARN", "INFO", "ALL" )//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            .markDeprecated();

    /**
     * LOG_FILE name of the logfile <br>
     * <b>default:</b> no file will be written
     *
     * @deprecated not used anymore, because it was only some debug feature
     */
    @Deprecated
    public static final PDFCProperty<String> LOG_FILE = new PDFCProperty<String>( "LOG_FILE", "" ).markDeprecated(); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * DOCUMENT_LANGUAGE can be set to the language of the documents <br>
     * The standard value is set by the system configuration
     * <table>
     * <tr>
     * <td>default</td>
     * <td>Uses the configuration value or a fallback language, if not configured</td>
     * </tr>
     * <tr>
     * <td>de</td>
     * <td>German texts</td>
     * </tr>
     * <tr>
     * <td>e.g.</td>
     * <td>other ISO 639-2 codes</td>
     * </tr>
     * </table>
     *
     *
     */
    public static final PDFCProperty<String> DOCUMENT_LANGUAGE = new PDFCProperty<String>( "DOCUMENT_LANGUAGE", null,
                                                                                     LanguageValues.DEFAULT_INSTANCE )
    {
        /**
         * Get the default value of this property and resolve it, if it contains magic strings.
         *
         * @return the language to be defined
         */
        public String resolveDefaultLanguage()
        {
            // Calls super explicitly because getDefaultValue is overridden below to call this
            // method. An unqualified call would recurse without end.
            String defaultValue = super.getDefaultValue();
            // A default stored through setDefaultValue, for example by PDFCPropertyUpdater, takes
            // precedence. The declared default is null, so locale detection runs until such a
            // value is set.
            if( defaultValue != null )
            {
                return defaultValue;
            }
            // first get the language by thread
            // if this does not help, use english, since this works for nearly every pdf
            Locale threadLocal = ClientLocale.getThreadLocale();
            // The thread locale's language code is mapped through ISO_TO_TESS. A language with no
            // entry yields null and falls through to "eng".
            String tesseractLanguage = LanguageValues.ISO_TO_TESS.get( threadLocal.getLanguage() );
            List<ValidValueProvider.ValidValue> availableValues = getAvailableValues();
            // The mapped code is used only if the provider lists it as a profile value. An
            // unavailable code is therefore never returned, and only "eng" skips this check.
            if( tesseractLanguage != null && availableValues != null && availableValues//
                    .stream()//
                    .filter( v -> tesseractLanguage.equals( v.getProfileValue() ) )//
                    .findFirst().isPresent() )
            {
                return tesseractLanguage;
            }
            return "eng"; //$NON-NLS-1$
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getDefaultValue()
        {
            // Callers never see the raw null default here. The result depends on the calling
            // thread's locale, so it can differ between threads.
            return resolveDefaultLanguage();
        }
    };

    /**
     * MAX_ERRORS_PER_FILE indicate how many errors per file should be logged. After more errors nothing will be logged
     * until the next file is parsed. <br>
     * <b>default:</b> 100
     *
     * @deprecated not supported anymore
     */
    @Deprecated
    public static final PDFCProperty<Integer> MAX_ERRORS_PER_FILE = new PDFCProperty<Integer>( "MAX_ERRORS_PER_FILE", 100, -1, Integer.MAX_VALUE ) //$NON-NLS-1$
            .markDeprecated();

    /**
     * TOLERANCE_BOX_ROUND_EDGES tolerance for the round edges of boxes. <br>
     * <b>default:</b> 3.0
     */
    public static final PDFCProperty<Double> TOLERANCE_BOX_ROUND_EDGES = new PDFCProperty<>( "TOLERANCE_BOX_ROUND_EDGES", 3.0, 0.0, 10.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_IMAGE_DISTANCE tolerance for the distance of images. <br>
     * <b>default:</b> 3.0
     */
    public static final PDFCProperty<Double> TOLERANCE_IMAGE_DISTANCE = new PDFCProperty<>( "TOLERANCE_IMAGE_DISTANCE", 3.0, 0.0, 10.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_IMAGE_PIXEL_VALUE tolerance for the pixel values of images. <br>
     * <b>default:</b> 0.05
     */
    public static final PDFCProperty<Double> TOLERANCE_IMAGE_PIXEL_VALUE = new PDFCProperty<>( "TOLERANCE_IMAGE_PIXEL_VALUE", 0.05, 0.0, 1.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_IMAGE_SIZE tolerance for the size of images. <br>
     * <b>default:</b> 0.1
     */
    public static final PDFCProperty<Double> TOLERANCE_IMAGE_SIZE = new PDFCProperty<>( "TOLERANCE_IMAGE_SIZE", 0.1, 0.0, 1.0 ); //$NON-NLS-1$

    /**
     * IMAGE_CHANGE_AREA <br>
     * <b>default:</b> false
     */
    public static final PDFCProperty<Boolean> IMAGE_CHANGE_AREA = new PDFCProperty<>( "IMAGE_CHANGE_AREA", false ); //$NON-NLS-1$

    /**
     * IMAGE_META_COMPARISON <br>
     * <b>default:</b> false
     */
    public static final PDFCProperty<Boolean> IMAGE_META_COMPARISON = new PDFCProperty<>( "IMAGE_META_COMPARISON", false ); //$NON-NLS-1$

    /**
     * TOLERANCE_LINE_POSITION tolerance for the position of lines. <br>
     * <b>default:</b> 3.0
     */
    public static final PDFCProperty<Double> TOLERANCE_LINE_POSITION = new PDFCProperty<>( "TOLERANCE_LINE_POSITION", 3.0, 0.0, 100.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_LINE_SIZE tolerance for the size of lines. <br>
     * <b>default:</b> 2.0
     */
    public static final PDFCProperty<Double> TOLERANCE_LINE_SIZE = new PDFCProperty<>( "TOLERANCE_LINE_SIZE", 2.0, 0.0, 100.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_LINE_STYLE <br>
     * <b>default:</b> false
     */
    public static final PDFCProperty<Boolean> TOLERANCE_LINE_STYLE = new PDFCProperty<>( "TOLERANCE_LINE_STYLE", false ); //$NON-NLS-1$

    /**
     * TOLERANCE_LINE_THICKNESS tolerance for the thickness of lines. <br>
     * <b>default:</b> 1.0
     */
    public static final PDFCProperty<Double> TOLERANCE_LINE_THICKNESS = new PDFCProperty<>( "TOLERANCE_LINE_THICKNESS", 1.0, 0.0, 100.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_PAGE_LEFTCORNER tolerance for the left corner of pages. <br>
     * <b>default:</b> 3.0
     */
    public static final PDFCProperty<Double> TOLERANCE_PAGE_LEFTCORNER = new PDFCProperty<>( "TOLERANCE_PAGE_LEFTCORNER", 3.0, 0.0, 100.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_PAGE_RATIO tolerance for the ratio of pages. <br>
     * <b>default:</b> 0.01
     */
    public static final PDFCProperty<Double> TOLERANCE_PAGE_RATIO = new PDFCProperty<>( "TOLERANCE_PAGE_RATIO", 0.01, 0.0, 1.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_PAGE_SIZE tolerance for the size of pages. <br>
     * <b>default:</b> 2.0
     */
    public static final PDFCProperty<Double> TOLERANCE_PAGE_SIZE = new PDFCProperty<>( "TOLERANCE_PAGE_SIZE", 2.0, 0.0, 100.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_UNDERLINE_LENGTH tolerance for the length of underlines. <br>
     * <b>default:</b> 0.1
     */
    public static final PDFCProperty<Double> TOLERANCE_UNDERLINE_LENGTH = new PDFCProperty<>( "TOLERANCE_UNDERLINE_LENGTH", 0.1, 0.0, 10.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_TEXT_LOCATION tolerance for the location of texts. <br>
     * <b>default:</b> -1.0
     */
    public static final PDFCProperty<Double> TOLERANCE_TEXT_LOCATION = new PDFCProperty<>( "TOLERANCE_TEXT_LOCATION", -1.0, -1.0, 100.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_TEXT_SIZE tolerance for the size of texts. <br>
     * <b>default:</b> 0.05
     */
    public static final PDFCProperty<Double> TOLERANCE_TEXT_SIZE = new PDFCProperty<>( "TOLERANCE_TEXT_SIZE", 0.05, 0.0, 1.0 ); //$NON-NLS-1$

    /**
     * TOLERANCE_COLOR tolerance for colors. <br>
     * <b>default:</b> 0.01
     */
    public static final PDFCProperty<Double> TOLERANCE_COLOR = new PDFCProperty<>( "TOLERANCE_COLOR", 0.01, 0.0, 1.0 ); //$NON-NLS-1$

    /**
     * COMPARE_TEXT_STYLES the text styles to compare. <br>
     * <b>default:</b> all values of {@link TextStyleType}
     */
    public static final PDFCProperty<TextStyleType> COMPARE_TEXT_STYLES = new PDFCProperty<>( "COMPARE_TEXT_STYLES", TextStyleType.class, TextStyleType.values() ); //$NON-NLS-1$

    /**
     * TEXT_ALIGN_RATIO <br>
     * <b>default:</b> 0.15
     */
    public static final PDFCProperty<Double> TEXT_ALIGN_RATIO = new PDFCProperty<>( "TEXT_ALIGN_RATIO", 0.15, 0.0, 1.0 ); //$NON-NLS-1$

    /**
     * COMPARE_TEXT_CASE_SENSITIVE compare texts case sensitive. <br>
     * <b>default:</b> true
     */
    public static final PDFCProperty<Boolean> COMPARE_TEXT_CASE_SENSITIVE = new PDFCProperty<>( "COMPARE_TEXT_CASE_SENSITIVE", true ); //$NON-NLS-1$

    /**
     * COMPARE_LINE_STYLES compare the styles of lines. <br>
     * <b>default:</b> true
     */
    public static final PDFCProperty<Boolean> COMPARE_LINE_STYLES = new PDFCProperty<>( "COMPARE_LINE_STYLES", true ); //$NON-NLS-1$

    /**
     * USE_PIXEL_MEDIUM_VALUE <br>
     * <b>default:</b> true
     */
    public static final PDFCProperty<Boolean> USE_PIXEL_MEDIUM_VALUE = new PDFCProperty<>( "USE_PIXEL_MEDIUM_VALUE", true ); //$NON-NLS-1$

    /**
     * FIXED_HEADER_SIZE size of a fixed header. <br>
     * <b>default:</b> -1
     */
    public static final PDFCProperty<Integer> FIXED_HEADER_SIZE = new PDFCProperty<>( "FIXED_HEADER_SIZE", -1, -1, Integer.MAX_VALUE ); //$NON-NLS-1$

    /**
     * FIXED_FOOTER_SIZE size of a fixed footer. <br>
     * <b>default:</b> -1
     */
    public static final PDFCProperty<Integer> FIXED_FOOTER_SIZE = new PDFCProperty<>( "FIXED_FOOTER_SIZE", -1, -1, Integer.MAX_VALUE ); //$NON-NLS-1$

    /**
     * FILTERS list of filters to use. <br>
     * <b>default:</b> INVISIBLEELEMENTS,TEXTTRANSFORM,SOLVEFALSEREPLACE
     */
    public static final PDFCProperty<String> FILTERS = new PDFCProperty<>( "FILTERS", "INVISIBLEELEMENTS,TEXTTRANSFORM,SOLVEFALSEREPLACE", String.class ); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * COMPARE_TYPES the types to compare. <br>
     * <b>default:</b> all values of {@link CompareType}
     */
    public static final PDFCProperty<CompareType> COMPARE_TYPES = new PDFCProperty<>( "COMPARE_TYPES", CompareType.class, CompareType.values() ); //$NON-NLS-1$

    /**
     * CONTINUOUS_DETECT_PAGES <br>
     * <b>default:</b> 5
     */
    public static final PDFCProperty<Integer> CONTINUOUS_DETECT_PAGES = new PDFCProperty<>( "CONTINUOUS_DETECT_PAGES", 5, 0, Integer.MAX_VALUE ); //$NON-NLS-1$

    /**
     * CONTINUOUS_COMPARE <br>
     * <b>default:</b> CONTINUOUS
     */
    public static final PDFCProperty<String> CONTINUOUS_COMPARE = new PDFCProperty<>( "CONTINUOUS_COMPARE", "CONTINUOUS", "CONTINUOUS", "STRICT" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /**
     * EXPORT_PDF_ALWAYS <br>
     * <b>default:</b> false
     *
     * @deprecated not supported anymore
     */
    @Deprecated
    public static final PDFCProperty<Boolean> EXPORT_PDF_ALWAYS = new PDFCProperty<Boolean>( "EXPORT_PDF_ALWAYS", false ).markDeprecated(); //$NON-NLS-1$

    /**
     * COMPARE_ANNOTATIONS_DETAILED <br>
     * <b>default:</b> false
     */
    public static final PDFCProperty<Boolean> COMPARE_ANNOTATIONS_DETAILED = new PDFCProperty<>( "COMPARE_ANNOTATIONS_DETAILED", false ); //$NON-NLS-1$

    /**
     * Compares document structure tags of tagged PDF/UA documents.
     */
    public static final PDFCProperty<Boolean> COMPARE_TAGS = new PDFCProperty<Boolean>( "COMPARE_TAGS", false );

    /**
     * FILTER_PATTERNS <br>
     * <b>default:</b> empty
     */
    public static final PDFCProperty<String> FILTER_PATTERNS = new PDFCProperty<>( "FILTER_PATTERNS", "" ); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * DIFF_MERGE_FACTOR <br>
     * <b>default:</b> 0
     */
    public static final PDFCProperty<Integer> DIFF_MERGE_FACTOR = new PDFCProperty<>( "DIFF_MERGE_FACTOR", 0, 0, Integer.MAX_VALUE ); //$NON-NLS-1$

    /**
     * Create a new property.
     *
     * @param name the name of this property
     * @param defaultValue the default Value needs to be the same type as T
     * @param type the type of this parameter
     * @throws IllegalStateException if at property with the same name already exists
     */
    private PDFCProperty( String name, T defaultValue, Class<T> type ) throws IllegalStateException
    {
        // The fields are set before registration. Bounds and the valid-value provider are assigned
        // by the calling constructor only after this returns, so a registered instance is briefly
        // incomplete.
        this.propertyName = name;
        this.defaultValue = defaultValue;
        this.type = type;

        // A retired name is bound to this instance only in legacyProperties, and no duplicate
        // check applies to it. valueOf then finds it, but values() does not list it.
        if( legacyProperties.containsKey( name ) )
        {
            // Update entry with value to make it accessible.
            legacyProperties.put( name, this );
            return;
        }

        synchronized( properties )
        {
            if( properties.containsKey( name ) )
            {
                PDFCProperty<?> property = properties.get( name );
                // A repeated name is tolerated only with the same type and the very same default
                // object, compared with == rather than equals. The earlier instance stays
                // registered, and this one is stored nowhere.
                if( property.getType() == type && property.getDefaultValue() == defaultValue )
                {
                    // Property was already created with the same settings.
                    return;
                }
                // When this is thrown from one of the constant initializers above, it surfaces as
                // ExceptionInInitializerError and the class cannot be loaded.
                throw new IllegalStateException( "A property with the same name '" + name + "' already exists." ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            properties.put( name, this );
        }
    }

    /**
     * Create a new property.
     *
     * @param name the name of this property
     * @param defaultValue the default Value
     * @param lowerBound the lower applicable value for this property
     * @param upperBound the upper applicable value for this property
     */
    @SuppressWarnings( "unchecked" )
    public PDFCProperty( String name, int defaultValue, int lowerBound, int upperBound )
    {
        // Bounds are stored as Number and are only reported by getLimits. Nothing in this class
        // checks or clamps a value against them.
        this( name, (T)Integer.valueOf( defaultValue ), (Class<T>)Integer.class );
        this.lowerBound = Integer.valueOf( lowerBound );
        this.upperBound = Integer.valueOf( upperBound );
    }

    /**
     * Create a new property.
     *
     * @param name the name of this property
     * @param defaultValue the default Value
     * @param lowerBound the lower applicable value for this property
     * @param upperBound the upper applicable value for this property
     */
    @SuppressWarnings( "unchecked" )
    public PDFCProperty( String name, double defaultValue, double lowerBound, double upperBound )
    {
        // Same as the int form, with Double as the type, so getLimits reports these bounds.
        this( name, (T)Double.valueOf( defaultValue ), (Class<T>)Double.class );
        this.lowerBound = Double.valueOf( lowerBound );
        this.upperBound = Double.valueOf( upperBound );
    }

    /**
     * Create a new property.
     *
     * @param name the name of this property
     * @param defaultValue the default Value
     */
    @SuppressWarnings( "unchecked" )
    public PDFCProperty( String name, boolean defaultValue )
    {
        // Boolean properties get neither bounds nor a provider, so getLimits and getValidValues
        // both return null.
        this( name, (T)Boolean.valueOf( defaultValue ), (Class<T>)Boolean.class );
    }

    /**
     * Create a new property. A list of valid values has to be given, to ensure that there is a default value in the
     * {@link IProfile} for each setting of this property.
     *
     * @param name the name of this property
     * @param defaultValue the default Value
     * @param validValues array of valid values for this property, not null.
     */
    @SuppressWarnings( "unchecked" )
    public PDFCProperty( String name, String defaultValue, String... validValues )
    {
        this( name, (T)defaultValue, (Class<T>)String.class );
        // Each given string becomes a valid value. The default itself is not checked against this
        // list.
        this.validValueProvider = new ValidValueProvider( (Object[])validValues );
    }

    /**
     * Create a new property. A list of valid values has to be given, to ensure that there is a default value in the
     * {@link IProfile} for each setting of this property.
     *
     * @param name the name of this property
     * @param defaultValue the default Value
     * @param provider the provider the supplies the valid values
     */
    @SuppressWarnings( "unchecked" )
    public PDFCProperty( String name, String defaultValue, ValidValueProvider provider )
    {
        this( name, (T)defaultValue, (Class<T>)String.class );
        // The provider decides the valid values. DOCUMENT_LANGUAGE is built with this form.
        this.validValueProvider = provider;
    }

    /**
     * Creates a new property. The valid values of this property are the constants of the given enum, a call to
     * {@link #getValidValues()} returns them.
     *
     * @param name the name of this property
     * @param validValues An Enum with all valid values of this property
     * @param defaultValue a default value for the new PDCSProperty
     */
    @SafeVarargs
    @SuppressWarnings( "unchecked" )
    public <D extends Enum<?>> PDFCProperty( String name, Class<T> validValues, D... defaultValue )
    {
        // Enum properties record Enum.class as their type, not the concrete enum, and
        // getSelectedValues relies on that. The default is stored as the joined String from
        // toPropertyValue, so getDefaultValue returns a String at runtime despite T. For example,
        // constants A and B give "A, B".
        this( name, (T)toPropertyValue( defaultValue ), (Class<T>)Enum.class );
        validValueProvider = new ValidValueProvider( (Object[])validValues.getEnumConstants() );
    }

    private final String propertyName;

    /**
     * Not final, because setDefaultValue can replace the default after registration.
     */
    private T defaultValue;

    private Class<?> type;

    /**
     * Both bounds stay null for non-numeric properties.
     */
    private Number lowerBound;

    private Number upperBound;

    /**
     * Null means the property accepts any value. getValidValues and getAvailableValues then return
     * null.
     */
    private ValidValueProvider validValueProvider;

    private boolean deprecated;

    /**
     * Returns the name of this property.
     *
     * @return the name of this property. Not null.
     */
    public String name()
    {
        return propertyName;
    }

    @Override
    public String toString()
    {
        return name();
    }

    /**
     * Returns the Property specified by name.
     *
     * @param name the name of the Property
     * @return The property with the specified name. Returns null if no property was found.
     */
    public static PDFCProperty<?> valueOf( String name )
    {
        // Active properties take precedence over retired ones with the same name.
        PDFCProperty<?> property = properties.get( name );
        if( property == null )
        {
            // Return legacy property, that will also be null, if no property was found.
            property = legacyProperties.get( name );
        }
        return property;
    }

    /**
     * Returns a collection with all available properties.
     *
     * @return collection with all variables. Not null. Contains no null values.
     */
    public static Collection<PDFCProperty<?>> values()
    {
        // Returns a live view of the registry map, not a copy. Retired properties are never
        // included.
        return properties.values();
    }

    /**
     * Get default value.
     *
     * @return the default value.
     */
    public T getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Set a new default value for the PDFCProperty.
     *
     * @param defaultValue New default value
     */
    void setDefaultValue( T defaultValue )
    {
        this.defaultValue = defaultValue;
    }

    /**
     * Mark this property as deprecated.
     *
     * @return this property
     */
    private PDFCProperty<T> markDeprecated()
    {
        // Returns this so the call can be chained in the constant initializers.
        deprecated = true;
        return this;
    }

    /**
     * Return if this property is deprecated.
     *
     * @return true if this property is deprecated
     *
     * @see #markDeprecated()
     */
    public boolean isDeprecated()
    {
        return deprecated;
    }

    /**
     * Returns the type of this property.
     *
     * @return the class of this property
     */
    public Class<?> getType()
    {
        return type;
    }

    /**
     * Returns whether this property holds a list of values: the enum properties and the filters.
     *
     * @return true for list properties
     */
    public boolean isListProperty()
    {
        return type == Enum.class || this == FILTERS;
    }

    /**
     * Return the limits of this property. <br>
     * Will return null if this property is not a number.
     *
     * @return the limits of this property
     */
    public Pair<Number> getLimits()
    {
        // Only the two numeric constructors produce these types, and both always set the bounds.
        // For every other type the result is null, not a pair of nulls.
        if( type != Integer.class && type != Double.class )
        {
            return null;
        }

        return new Pair<>( lowerBound, upperBound );
    }

    /**
     * Returns the values valid for this property. This depends on the underlying {@link ValidValueProvider} and can
     * collide with the results of {@link #getAvailableValues()}.
     *
     * @return a copy of the array containing all valid values or null if the property accepts all values.
     */
    public Object[] getValidValues()
    {
        if( validValueProvider == null )
        {
            return null;
        }
        // A fresh array is built on each call, so callers may modify it. It holds profile values,
        // not ValidValue objects.
        List<ValidValueProvider.ValidValue> validValues = validValueProvider.getValidValues();
        Object[] objects = new Object[validValues.size()];
        for( int i = 0; i < validValues.size(); i++ )
        {
            objects[i] = validValues.get( i ).getProfileValue();
        }
        return objects;
    }

    /**
     * Returns the values available for this property. This depends the underlying {@link ValidValueProvider} and can
     * collide with the results of {@link #getValidValues()}.
     *
     * @return an unmodifiable list containing all valid values or null if the property accepts all values.
     */
    public List<ValidValueProvider.ValidValue> getAvailableValues()
    {
        if( validValueProvider == null )
        {
            return null;
        }
        // Returns an unmodifiable view of whatever list the provider returns.
        return Collections.unmodifiableList( validValueProvider.getValidValues() );
    }

    /**
     * Generation of properly formated list of selected values.
     *
     * @param chose - all selected values.
     * @return String with formated with selected values
     */
    public static String toPropertyValue( Object[] chose )
    {
        // Null and empty arrays both give "". Arrays.toString joins elements with ", ", so {A, B}
        // becomes "A, B". Every bracket is stripped, including any inside an element's toString.
        if( chose != null && chose.length != 0 )
        {
            // remove the brackets of the array output
            return Arrays.toString( chose ).replaceAll( "\\[|\\]", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return ""; //$NON-NLS-1$
    }

    /**
     * Get all selected elements for this property. If the property is not an Enum Property, null is returned.
     *
     * @param config the configuration to get the values from
     * @param property the property to get the selected values of
     * @return the selected values of this property
     */
    public static Object[] getSelectedValues( IProfile config, PDFCProperty<?> property )
    {
        // Only properties built with the enum constructor qualify. All others return null.
        if( property.type == Enum.class )
        {
            String value = config.getString( property );

            // A missing or empty profile value selects nothing and yields an empty array rather
            // than null.
            if( value == null || value.length() == 0 )
            {
                return new Object[0];
            }

            List<Object> selectedValues = new ArrayList<>();
            // Splits on commas or semicolons together with the whitespace around them. Only the
            // first entry's leading spaces and the last entry's trailing spaces survive, hence the
            // trim below.
            String[] values = value.split( "\\s*[,;]\\s*" ); //$NON-NLS-1$
            for( String val : values )
            {
                String trim = val.trim();
                for( Object o : property.getValidValues() )
                {
                    // Matching ignores case, unknown entries are dropped and duplicates are kept.
                    // The valid value is returned, not the user's spelling: "a ; B,x" against A
                    // and B gives [A, B].
                    if( o.toString().equalsIgnoreCase( trim ) )
                    {
                        selectedValues.add( o );
                        break;
                    }
                }
            }
            return selectedValues.toArray();
        }
        return null;
    }

}
