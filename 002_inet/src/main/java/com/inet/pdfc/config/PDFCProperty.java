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

/**
 * The internal defined properties. This is used inside the IProfile and inside the Assistant UI. <br>
 * There can be sub properties to this properties. These properties can have other names. Every IProfile implementation will support them if you store them
 * in the property string
 *
 */
@PublicApi
public class PDFCProperty<T>
{
    /**
     * Registry of all regular properties by name, filled by the private constructor as each
     * constant is created. Names are matched case-sensitively.
     */
    private static final HashMap<String, PDFCProperty<?>> PROPERTIES = new HashMap<>();

    /**
     * Names seeded in the static block below are kept out of PROPERTIES. A name maps to null until
     * a property with that name is constructed.
     */
    private static final HashMap<String, PDFCProperty<?>> DEPRECATED = new HashMap<>();

    /**
     * This block must stay above the property constants. Static initializers run in textual order,
     * and the constructor already reads DEPRECATED while the constants are being created.
     */
    static
    {
        // names that are registered as deprecated instead of as regular properties
        DEPRECATED.put("MODULES", null);
        DEPRECATED.put("NORMALIZERS", null);
        DEPRECATED.put("CONTINUOUS_FILTERS", null);
        DEPRECATED.put("CONTINUOUS_COMPARE_TYPES", null);
        DEPRECATED.put("INVISIBLEELEMENTS_HIDE_ROTATION", null);
    }

    //@formatter:off
    @Deprecated
    public static final PDFCProperty<String>  CREATE_DIFFIMAGES             = new PDFCProperty<>("CREATE_DIFFIMAGES"             , "false", "false","first","second","true");

    @Deprecated
    public static final PDFCProperty<Boolean> CREATE_XORIMAGES              = new PDFCProperty<>("CREATE_XORIMAGES"              , false);

    @Deprecated
    public static final PDFCProperty<Boolean> CREATE_ORIGIMAGES             = new PDFCProperty<>("CREATE_ORIGIMAGES"             , false);

    /**
     * The range 0.1 to 100.0 matches the check in Settings.IMAGE_SCALE_FACTOR.
     */
    @Deprecated
    public static final PDFCProperty<Double>  IMAGE_SCALE_FACTOR            = new PDFCProperty<>("IMAGE_SCALE_FACTOR"            , 1.0  , 0.1, 100.0);

    @Deprecated
    public static final PDFCProperty<String>  LOG_LEVEL                     = new PDFCProperty<>("LOG_LEVEL"                     , "INFO", "OFF", "ERROR", "WARN", "INFO", "ALL");

    @Deprecated
    public static final PDFCProperty<String>  LOG_FILE                      = new PDFCProperty<>("LOG_FILE"                      , "");


    /**
     * The default is null, so getDefaultValue derives the language from the current thread's
     * client locale on every call until setDefaultValue sets one.
     */
    public static final PDFCProperty<String>  DOCUMENT_LANGUAGE             = new PDFCProperty<String>("DOCUMENT_LANGUAGE", null, LanguageValues.DEFAULT_INSTANCE )
                                                                            {

                                                                                /**
                                                                                 * {@inheritDoc}
                                                                                 */
                                                                                @Override
                                                                                public String getDefaultValue()
                                                                                {
                                                                                    String def = super.getDefaultValue();
                                                                                    if (def != null)
                                                                                    {
                                                                                        return def;
                                                                                    }
                                                                                    Locale userLocale = ClientLocale.getThreadLocale();
                                                                                    // ISO_TO_TESS turns the locale's language code into
                                                                                    // a profile value.
                                                                                    String userLang = LanguageValues.ISO_TO_TESS.get(userLocale.getLanguage());
                                                                                    // The mapped language is returned only if it is one
                                                                                    // of the available values; otherwise the fallback
                                                                                    // below is used.
                                                                                    if(userLang != null && getAvialableValues().stream().filter(lang->userLang.equals(lang.getProfileValue())).findFirst().isPresent())
                                                                                    {
                                                                                        return userLang;
                                                                                    }
                                                                                    return "eng";
                                                                                }
                                                                            };

    /**
     * The lower bound of -1 matches the check in Settings.MAX_ERRORS_PER_FILE, which has no upper
     * limit.
     */
    @Deprecated
    public static final PDFCProperty<Integer> MAX_ERRORS_PER_FILE           = new PDFCProperty<>("MAX_ERRORS_PER_FILE"           , 100, -1, Integer.MAX_VALUE);

    public static final PDFCProperty<Integer> TOLERANCE_BOX_ROUND_EDGES     = new PDFCProperty<>("TOLERANCE_BOX_ROUND_EDGES"     , 3, 0, 10);

    public static final PDFCProperty<Integer> TOLERANCE_IMAGE_DISTANCE      = new PDFCProperty<>("TOLERANCE_IMAGE_DISTANCE"      , 3, 0, 10);

    public static final PDFCProperty<Double > TOLERANCE_IMAGE_PIXEL_VALUE   = new PDFCProperty<>("TOLERANCE_IMAGE_PIXEL_VALUE"   , 0.05, 0.0, 1.0);

    public static final PDFCProperty<Double > TOLERANCE_IMAGE_SIZE          = new PDFCProperty<>("TOLERANCE_IMAGE_SIZE"          , 0.1, 0.0, 1.0);

    public static final PDFCProperty<Boolean> IMAGE_CHANGE_AREA             = new PDFCProperty<>("IMAGE_CHANGE_AREA"            , false);

    public static final PDFCProperty<Integer> TOLERANCE_LINE_POSITION       = new PDFCProperty<>("TOLERANCE_LINE_POSITION"       , 3, 0, 100);

    public static final PDFCProperty<Integer> TOLERANCE_LINE_SIZE           = new PDFCProperty<>("TOLERANCE_LINE_SIZE"           , 2, 0, 100);

    public static final PDFCProperty<Boolean> TOLERANCE_LINE_STYLE          = new PDFCProperty<>("TOLERANCE_LINE_STYLE"          , false);

    public static final PDFCProperty<Integer> TOLERANCE_LINE_THICKNESS      = new PDFCProperty<>("TOLERANCE_LINE_THICKNESS"      , 1, 0, 100);

    public static final PDFCProperty<Integer> TOLERANCE_PAGE_LEFTCORNER     = new PDFCProperty<>("TOLERANCE_PAGE_LEFTCORNER"     , 3, 0, 100);

    public static final PDFCProperty<Double > TOLERANCE_PAGE_RATIO          = new PDFCProperty<>("TOLERANCE_PAGE_RATIO"          , 0.01, 0.0, 1.0);

    public static final PDFCProperty<Integer> TOLERANCE_PAGE_SIZE           = new PDFCProperty<>("TOLERANCE_PAGE_SIZE"           , 2, 0, 100);

    public static final PDFCProperty<Double > TOLERANCE_UNDERLINE_LENGTH    = new PDFCProperty<>("TOLERANCE_UNDERLINE_LENGTH"    , 0.1, 0.0, 10.0);

    public static final PDFCProperty<Integer> TOLERANCE_TEXT_LOCATION       = new PDFCProperty<>("TOLERANCE_TEXT_LOCATION"       , -1, -1, 100);

    public static final PDFCProperty<Double > TOLERANCE_TEXT_SIZE           = new PDFCProperty<>("TOLERANCE_TEXT_SIZE"           , 0.05, 0.0, 1.0);

    public static final PDFCProperty<Double > TOLERANCE_COLOR               = new PDFCProperty<>("TOLERANCE_COLOR"               , 0.01, 0.0, 1.0);

    /**
     * Uses the enum constructor, so the type is Enum.class. All constants form the default, which
     * is stored as the joined string, not as an enum constant.
     */
    public static final PDFCProperty<TextStyleType>COMPARE_TEXT_STYLES      = new PDFCProperty<>("COMPARE_TEXT_STYLES"  , TextStyleType.class , TextStyleType.values());

    public static final PDFCProperty<Double>  TEXT_ALIGN_RATIO              = new PDFCProperty<>("TEXT_ALIGN_RATIO"              , 0.15 , 0.0, 1.0);

    public static final PDFCProperty<Boolean> COMPARE_TEXT_CASE_SENSITIVE   = new PDFCProperty<>("COMPARE_TEXT_CASE_SENSITIVE"   , true);

    public static final PDFCProperty<Boolean> COMPARE_LINE_STYLES           = new PDFCProperty<>("COMPARE_LINE_STYLES"           , true);

    public static final PDFCProperty<Boolean> USE_PIXEL_MEDIUM_VALUE        = new PDFCProperty<>("USE_PIXEL_MEDIUM_VALUE"        , true);

    public static final PDFCProperty<Integer> FIXED_HEADER_SIZE             = new PDFCProperty<>("FIXED_HEADER_SIZE"             , -1, -1, Integer.MAX_VALUE );

    public static final PDFCProperty<Integer> FIXED_FOOTER_SIZE             = new PDFCProperty<>("FIXED_FOOTER_SIZE"             , -1, -1, Integer.MAX_VALUE );

    /**
     * This call resolves to the private constructor, so no ValidValueProvider is set and
     * getValidValues returns null.
     */
    public static final PDFCProperty<String>  FILTERS                       = new PDFCProperty<>("FILTERS"                       , "INVISIBLEELEMENTS,TEXTTRANSFORM,SOLVEFALSEREPLACE", String.class);

    /**
     * The stored default is the String "TEXT, LINE, IMAGE". The valid values are every CompareType
     * constant, not only these three.
     */
    public static final PDFCProperty<CompareType> COMPARE_TYPES             = new PDFCProperty<>("COMPARE_TYPES"                 , CompareType.class, CompareType.TEXT, CompareType.LINE, CompareType.IMAGE);

    public static final PDFCProperty<Integer> CONTINUOUS_DETECT_PAGES       = new PDFCProperty<>("CONTINUOUS_DETECT_PAGES"       , 5, 0, Integer.MAX_VALUE );

    public static final PDFCProperty<String> CONTINUOUS_COMPARE             = new PDFCProperty<>("CONTINUOUS_COMPARE"          , "CONTINUOUS"          , "CONTINUOUS", "STRICT");

    @Deprecated
    public static final PDFCProperty<Boolean> EXPORT_PDF_ALWAYS             = new PDFCProperty<>("EXPORT_PDF_ALWAYS"          , false );

    /**
     * This uses the varargs constructor with no valid values. The provider therefore holds an
     * empty list, and getValidValues returns an empty array rather than null.
     */
    public static final PDFCProperty<String>  FILTER_PATTERNS                = new PDFCProperty<>("FILTER_PATTERNS", "");

    private final String                 name;

    private T               defaultValue;

    private Class<?>                   type;

    /**
     * The bounds are set only by the numeric constructors; getLimits reports them only for Integer
     * and Double types.
     */
    private Number lowerBound;

    private Number  upperBound;

    /**
     * The provider is null for numeric and boolean properties and for those built with the private
     * constructor.
     */
    private ValidValueProvider validValues;
    //@formatter:on



    private PDFCProperty( String name, T defaultValue, Class<T> type ) throws IllegalStateException
    {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
        // A deprecated name skips the duplicate check and is never listed by values(). A later
        // construction with the same name replaces the earlier one in DEPRECATED.
        if (DEPRECATED.containsKey(name))
        {
            DEPRECATED.put(name, this);
            return;
        }
        synchronized( PROPERTIES )
        {
            if (PROPERTIES.containsKey(name))
            {
                PDFCProperty<?> current = PROPERTIES.get(name);
                // A duplicate name is tolerated only if the type matches and the default is the
                // same object, since == compares references. Equal but distinct boxed defaults
                // count as a conflict. When tolerated, the registry keeps the first instance, and
                // valueOf returns that one.
                if (!(current.getType() == type && current.getDefaultValue() == defaultValue))
                {
                    throw new IllegalStateException("A property with the same name '" + name + "' already exists.");
                }
            }
            else
            {
                PROPERTIES.put(name, this);
            }
        }
    }

    /**
     * Create a new profile-property with a name and information about the type, the default value and the valid range. Please note the given name has to be
     * unique in its root string.
     *
     * @param name the name of this property. Please note the given name has to be unique in its root string
     * @param defaultValue the default value if this property was not defined
     * @param lowerBound the lowest valid value of this property
     * @param upperBound the highest valid value of this property
     */
    public PDFCProperty( String name, int defaultValue, int lowerBound, int upperBound )
    {
        // An unchecked cast: T must be Integer. The type Integer.class is what lets getLimits
        // return the bounds.
        this(name, (T)Integer.valueOf(defaultValue), (Class<T>)Integer.class);
        // The bounds are assigned after registration and are not part of the duplicate check.
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Create a new profile-property with a name and information about the type, the default value and the valid range. Please note the given name has to be
     * unique in its root string.
     *
     * @param name the name of this property. Please note the given name has to be unique in its root string
     * @param defaultValue the default value if this property was not defined
     * @param lowerBound the lowest valid value of this property
     * @param upperBound the highest valid value of this property
     */
    public PDFCProperty( String name, double defaultValue, double lowerBound, double upperBound )
    {
        this(name, (T)Double.valueOf(defaultValue), (Class<T>)Double.class);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Create a new profile-property with a name and information about the type and the default value. Please note the given name has to be unique in its root
     * string.
     *
     * @param name the name of this property. Please note the given name has to be unique in its root string
     * @param defaultValue the default value if this property was not defined
     */
    public PDFCProperty( String name, boolean defaultValue )
    {
        this(name, (T)Boolean.valueOf(defaultValue), (Class<T>)Boolean.class);
    }

    /**
     * Create a new profile-property with a name and information about the type, the default value, valid values. Please note the given name has to be unique in
     * its root string.
     *
     * @param name the name of this property. Please note the given name has to be unique in its root string
     * @param defaultValue the default value if this property was not defined
     * @param validValues the valid values for this property
     */
    public PDFCProperty( String name, String defaultValue, String ... validValues )
    {
        this(name, (T)defaultValue, (Class<T>)String.class);
        // Each string becomes one valid value. An empty varargs call yields an empty list.
        this.validValues = new ValidValueProvider(validValues);
    }

    /**
     * Create a new profile-property with a name and information about the type, the default value, valid values. Please note the given name has to be unique in
     * its root string.
     *
     * @param name the name of this property. Please note the given name has to be unique in its root string
     * @param defaultValue the default value if this property was not defined
     * @param validValues provider that return the valid values for this property
     */
    public PDFCProperty( String name, String defaultValue, ValidValueProvider validValues )
    {
        this(name, (T)defaultValue, (Class<T>)String.class);
        this.validValues = validValues;
    }

    /**
     * Create a new profile-property with a name and information about the type, the default value, valid values. Please note the given name has to be unique in
     * its root string.
     *
     * @param name the name of this property. Please note the given name has to be unique in its root string
     * @param defaultValue the default value if this property was not defined
     * @param validValues the valid values for this property
     */
    @SafeVarargs
    public <D extends Enum<?>> PDFCProperty( String name, Class<T> validValues, D ... defaultValue )
    {
        // The constants are joined into one string, e.g. {TEXT, LINE} gives "TEXT, LINE". Because
        // of the unchecked cast, getDefaultValue returns that String at runtime despite the
        // declared T. Enum.class is the marker getSelectedValues tests for.
        this(name, (T)toPropertyValue(defaultValue), (Class<T>)Enum.class);
        // validValues must be an enum class. Otherwise getEnumConstants returns null and the
        // provider cannot be built. The valid values are all constants, independent of the default
        // subset.
        this.validValues = new ValidValueProvider(validValues.getEnumConstants());
    }

    /**
     * Return the name of this property for a profile
     *
     * @return the name
     */
    public String name()
    {
        return name;
    }

    /**
     * Return the name of this property for a profile
     *
     * @return the name
     */
    @Override
    public String toString()
    {
        return name();
    }

    /**
     * get the profile-property by its name. It returns {@code null} if no PDFCProperty is defined with this name
     *
     * @param name the name of the property
     * @return the property
     */
    public static PDFCProperty<?> valueOf( String name )
    {
        // Deprecated names are tried second. A name is looked up exactly, with no case folding.
        PDFCProperty<?> property = PROPERTIES.get(name);
        if (property == null)
        {
            property = DEPRECATED.get(name);
        }
        return property;
    }

    /**
     * Get a collection of all defined (not deprecated) PDFCProperties
     *
     * @return the properties
     */
    public static Collection<PDFCProperty<?>> values()
    {
        // This is the live values view of the registry, not a copy, and it excludes deprecated
        // properties.
        return PROPERTIES.values();
    }

    /**
     * Return the default value for this property. If a property was not defined, when it was stored inside a profile to a file, it uses this value
     *
     * @return the value
     */
    public T getDefaultValue()
    {
        // This value is not fixed: setDefaultValue can replace it, and subclasses such as
        // DOCUMENT_LANGUAGE compute it.
        return defaultValue;
    }

    /**
     * Override the default value. This can be done by modules to gain a different default value
     * 
     * @param defaultValue new default value
     */
    void setDefaultValue( T defaultValue )
    {
        // Properties are shared constants, so the new default affects every profile that reads
        // this property.
        this.defaultValue = defaultValue;
    }

    /**
     * Return the type of this property.
     *
     * @return the type
     */
    public Class<?> getType()
    {
        return type;
    }

    /**
     * Returns the limits if this property is a number
     *
     * @return the limits
     */
    public Pair<Number> getLimits()
    {
        // Returns null for boolean, string and enum properties.
        if (type == Integer.class || type == Double.class)
        {
            return new Pair<>(lowerBound, upperBound);
        }
        return null;
    }

    /**
     * Returns the valid values of this property as a array
     *
     * @return the valid values
     */
    public Object[] getValidValues()
    {
        // Returns null when no provider is set, which differs from an empty provider that yields
        // an empty array.
        if (validValues == null)
        {
            return null;
        }
        List<ValidValue> values = validValues.getValidValues();
        Object[] valid = new Object[values.size()];
        for (int i = 0; i < values.size(); i++)
        {
            valid[i] = values.get(i).getProfileValue();
        }
        return valid;
    }

    /**
     * Returns the valid values of this property as a list
     *
     * @return the valid values
     */
    public List<ValidValue> getAvialableValues()
    {
        if (validValues == null)
        {
            return null;
        }
        // The wrapper is read-only, but a dynamic provider's list can still change underneath it.
        return Collections.unmodifiableList(validValues.getValidValues());
    }

    /**
     * Converts the values of an Enum-Property to a comma separated String
     *
     * @param choice the values of the Enum-Property
     * @return the string
     */
    public static String toPropertyValue( Object[] choice )
    {
        // A null or empty input gives "" rather than "[]".
        if (choice == null || choice.length == 0)
        {
            return "";
        }
        // Arrays.toString gives "[A, B]", and the regex removes every square bracket, including
        // any inside an element's own text, to leave "A, B".
        return Arrays.toString(choice).replaceAll("\\[|\\]", "");
    }

    /**
     * Create a enum-array from a IProfile for a enum-property
     *
     * @param config the IProfile to read from
     * @param property the enum type
     * @return the enum-value
     */
    public static Object[] getSelectedValues( IProfile config, PDFCProperty<?> property )
    {
        // Only enum properties are parsed; any other type returns null.
        if (property.type == Enum.class)
        {
            String value = config.getString(property);
            if (value == null || value.length() == 0)
            {
                return new Object[0];
            }
            List<Object> selected = new ArrayList<>();
            // The split is on commas or semicolons with surrounding whitespace, e.g. "text ;
            // Line,IMAGE" gives text, Line and IMAGE.
            for( String entry : value.split("\\s*[,;]\\s*") )
            {
                // The split only removes whitespace around separators, so this trims the outer
                // ends of the first and last entries.
                entry = entry.trim();
                for( Object valid : property.getValidValues() )
                {
                    // Matching ignores case, and entries that match no valid value are dropped.
                    if (valid.toString().equalsIgnoreCase(entry))
                    {
                        // The entry is added as written in the profile, keeping its case, not as
                        // the canonical valid value. Duplicate entries are kept.
                        selected.add(entry);
                        break;
                    }
                }
            }
            return selected.toArray();
        }
        return null;
    }

    /**
     * Set a new value-provider on demand.
     *
     * @param values the new provider of the valid values
     */
    void setValueProvider( ValidValueProvider values )
    {
        // Lists already returned by getAvialableValues still wrap the old provider's list.
        validValues = values;

    }

}
