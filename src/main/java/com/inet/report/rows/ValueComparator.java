package com.inet.report.rows;

import com.inet.config.ConfigValueSet;
import com.inet.plugin.PluginManager;
import com.inet.report.ReportHelper;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.formula.FormatCache;

import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This comparator is used to sort values, which may includes from some internal classes. This comparator also has some
 * methods to make given objects it a text-form. Collation also uses these values.
 *
 */
public class ValueComparator implements Comparator<Object>
{

    /**
     * The per thread collation configuration. It is recreated if the settings change.
     */
    private static ConfigLocal threadConfig;

    /**
     * Holds a thread's collation settings. collator is null whenever comparator is not a Collator.
     */
    private static class CollationConfig
    {
        /**
         * The default used Locale. Normally this is the default-Locale, but this can be overwritten by configurations.
         */
        private Locale locale;

        /**
         * The default used Collator. Normally this is the default-collator, but this can be overwritten by
         * configurations.
         */
        private Comparator comparator;

        /**
         * The optional collator if used else it is null.
         */
        private Collator collator;
    }

    /**
     * A ThreadLocal class to cache the collator for each Thread.
     */
    private static class ConfigLocal extends ThreadLocal<CollationConfig>
    {
        /**
         * Each thread builds its own config, so Collator instances are not shared between threads.
         */
        protected CollationConfig createConfig()
        {
            return createCollationConfig();
        }

        @Override
        protected CollationConfig initialValue()
        {
            return createConfig();
        }
    }

    /**
     * A sort key that contains parts as strings and parts as numbers.
     */
    private static class SortKey
    {

        private String[] strings;

        private double[] numbers;

        /**
         * Create key without numbers.
         *
         * @param text full a text
         */
        public SortKey( String text )
        {
            strings = new String[]{ text };
            numbers = new double[0];
        }

        /**
         * Create key.
         *
         * @param strings the string parts.
         * @param numbers the number parts
         */
        public SortKey( List<String> strings, List<Number> numbers )
        {
            this.strings = strings.toArray( new String[strings.size()] );
            this.numbers = new double[numbers.size()];
            for( int i = 0; i < numbers.size(); i++ )
            {
                this.numbers[i] = numbers.get( i ).doubleValue();
            }
        }

    }

    /**
     * When a watched setting changes, the ThreadLocal is replaced, so every thread builds a fresh
     * config on its next get().
     */
    private static final ConfigValueSet settingsWatcher = new ConfigValueSet()
    {

        @Override
        protected void changed()
        {
            threadConfig = new ConfigLocal();
        }

    };

    static
    {
        settingsWatcher.setSettings( ConfigProperty.collationLocale, ConfigProperty.collationStrength,
                                     ConfigProperty.collationDefaultCollation );
    }

    /**
     * Create a collator from the settings.
     *
     * @return the creates collator.
     */
    private static CollationConfig createCollationConfig()
    {
        CollationConfig collatorConfig = new CollationConfig();
        // A Collator plugin takes precedence over all settings. It is cloned so that each thread
        // gets its own instance.
        List< ? > ext = PluginManager.getInstance().getExtensions( Collator.class );
        if( ext.size() > 0 )
        {
            collatorConfig.locale = Locale.getDefault();
            collatorConfig.collator = (Collator)( (Collator)ext.get( 0 ) ).clone();
            collatorConfig.comparator = collatorConfig.collator;
            return collatorConfig;
        }

        String language = (String)settingsWatcher.getValue( ConfigProperty.collationLocale );
        String strength = (String)settingsWatcher.getValue( ConfigProperty.collationStrength );
        boolean defaultCollation = (Boolean)settingsWatcher.getValue( ConfigProperty.collationDefaultCollation );
        // The default collator is used when no locale is configured or when default collation is
        // switched on.
        if( language == null || defaultCollation )
        {
            // use the default collator with the default locale
            collatorConfig.locale = Locale.getDefault();
            collatorConfig.comparator = com.inet.report.formula.ValueComparator.getCollatorCopy();
            collatorConfig.collator =
                collatorConfig.comparator instanceof Collator ? (Collator)collatorConfig.comparator : null;
            return collatorConfig;
        }

        // The first two characters are the language and characters 3 to 5 are the country. "de_AT"
        // gives de and AT, while "de" takes the country from the default locale. Anything shorter
        // than two characters gives Locale.US.
        if( language.length() >= 2 )
        {
            String country;
            String lang = language.substring( 0, 2 );
            if( language.length() >= 5 )
            {
                country = language.substring( 3, 5 );
            }
            else
            {
                country = Locale.getDefault().getCountry();
            }
            collatorConfig.locale = new Locale( lang, country );
        }
        else
        {
            collatorConfig.locale = Locale.US;
        }
        // PRIMARY is used for an unknown strength. String.valueOf turns null into "null", so the
        // switch never fails on a null value.
        int comparatorStrength = Collator.PRIMARY;
        switch( String.valueOf( strength ) )
        {
            case "SECONDARY":
                comparatorStrength = Collator.SECONDARY;
                break;
            case "TERTIARY":
                comparatorStrength = Collator.TERTIARY;
                break;
            case "IDENTICAL":
                comparatorStrength = Collator.IDENTICAL;
                break;
            default:
                break;
        }
        try
        {
            collatorConfig.collator =
                com.inet.report.formula.ValueComparator.createRuleCollator( collatorConfig.locale );
            collatorConfig.collator.setStrength( comparatorStrength );
            collatorConfig.comparator = collatorConfig.collator;
        }
        catch( ParseException e )
        {
            // If the rules cannot be parsed, the same default collator as above is used.
            ReportHelper.error( "Exception by parsing rules for Collator:" );
            ReportHelper.error( e );
            collatorConfig.locale = Locale.getDefault();
            collatorConfig.comparator = com.inet.report.formula.ValueComparator.getCollatorCopy();
            collatorConfig.collator =
                collatorConfig.comparator instanceof Collator ? (Collator)collatorConfig.comparator : null;
        }

        return collatorConfig;
    }

    /**
     * The cache of the keys for collation.
     */
    private Map<String, SortKey> keyCache;

    /**
     * Create a SortKey of a String value.
     *
     * @param text The string.
     * @param keyCache optional cache of the already created keys, can be null.
     * @return The SortKey
     */
    private static SortKey toSortKey( String text, Map<String, SortKey> keyCache )
    {
        // The cache is checked before anything else, so a repeated string is never parsed twice.
        SortKey key = keyCache != null ? keyCache.get( text ) : null;
        if( key != null )
        {
            return key;
        }

        // optimization for non-numbers
        if( text == null || text.length() == 0 )
        {
            // Null and empty text share one empty-string key, which is not cached.
            return new SortKey( "" );
        }
        boolean found = false;
        // Quick scan for the characters '+' through '9' except '/': signs, separators and digits.
        // Without any of them the whole text becomes one string part.
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c >= '+' && c <= '9' && c != '/' )
            {
                found = true;
                break;
            }
        }
        if( !found )
        {
            key = new SortKey( text );
            if( keyCache != null )
            {
                keyCache.put( text, key );
            }
            return key;
        }

        // Numbers are parsed with the number format of the thread's collation locale.
        NumberFormat nf = FormatCache.getNumberFormat( threadConfig.get().locale );
        ParsePosition pp = new ParsePosition( 0 );
        List<String> strings = new ArrayList<String>();
        List<Number> numbers = new ArrayList<Number>();
        int sc = 0;
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            // a number is only parsed at the characters '+' to '9' without '/'
            if( c >= '+' && c <= '9' && c != '/' )
            {
                pp.setIndex( i );
                Number n = nf.parse( text, pp );
                // The index only moves when parsing succeeded. The text before the number becomes
                // a string part, so strings always come first. "item12b" gives strings
                // ["item","b"] and numbers [12], and "12x" gives strings ["","x"].
                if( pp.getIndex() != i )
                {
                    strings.add( text.substring( sc, i ) );
                    numbers.add( n );
                    sc = pp.getIndex();
                    // The loop increment then skips the character right after a parsed number, so
                    // that character never starts a new number.
                    i = sc;
                }
            }
        }
        // Trailing text is added only if some remains. "a12" gives strings ["a"] and numbers [12].
        if( sc < text.length() )
        {
            strings.add( text.substring( sc, text.length() ) );
        }
        key = new SortKey( strings, numbers );
        if( keyCache != null )
        {
            keyCache.put( text, key );
        }
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare( Object o1, Object o2 )
    {
        return compareValues( o1, o2, 0 );
    }

    /**
     * Compare two objects as text.
     *
     *
     * @param o1 the first object.
     * @param o2 the second object.
     * @param comparePart how to compare
     * @return
     *         <ul>
     *         <li>0 if equal</li>
     *         <li>negative value if o1 less than o2</li>
     *         <li>positive value if o1 greater than o2</li>
     *         </ul>
     */
    public static int compareValues( Object o1, Object o2, int comparePart )
    {
        if( o1 instanceof SortValue )
        {
            return ( (SortValue)o1 ).compareWithOrder( o2, comparePart );
        }
        else if( o2 instanceof SortValue )
        {
            // The SortValue side decides the order. The result is negated when it is on the right.
            return -1 * ( (SortValue)o2 ).compareWithOrder( o1, comparePart );
        }
        // Only comparePart 16 and above uses the string/number-aware comparison. Lower values use
        // plain collation.
        if( comparePart >= 16 && o1 instanceof String && o2 instanceof String )
        {
            // no cache
            return compareStrings( (String)o1, (String)o2, comparePart, null );
        }
        return SortValue.orderSign( comparePart ) * compareObjects( o1, o2 );
    }

    /**
     * Compare two objects as text with a temporary cache for string compares.
     *
     * @param o1 the first object.
     * @param o2 the second object.
     * @param comparePart how to compare
     * @return
     *         <ul>
     *         <li>0 if equal</li>
     *         <li>negative value if o1 less than o2</li>
     *         <li>positive value if o1 greater than o2</li>
     *         </ul>
     */
    public int compareWithCache( Object o1, Object o2, int comparePart )
    {
        if( o1 instanceof SortValue )
        {
            return ( (SortValue)o1 ).compareWithOrder( o2, comparePart );
        }
        else if( o2 instanceof SortValue )
        {
            return -1 * ( (SortValue)o2 ).compareWithOrder( o1, comparePart );
        }
        if( comparePart >= 16 && o1 instanceof String && o2 instanceof String )
        {
            // The cache is created lazily per instance and keeps every distinct string seen; it is
            // never cleared.
            if( keyCache == null )
            {
                keyCache = new HashMap<String, SortKey>();
            }
            return compareStrings( (String)o1, (String)o2, comparePart, keyCache );
        }
        return SortValue.orderSign( comparePart ) * compareObjects( o1, o2 );
    }

    /**
     * Compares two strings by number and string elements.
     *
     * @param text1 string one
     * @param text2 string two
     * @param comparePart the part which must compared
     * @param keyCache optional cache of the sort keys, can be null
     * @return
     *         <ul>
     *         <li>0 if equal</li>
     *         <li>negative value if o1 less than o2</li>
     *         <li>positive value if o1 greater than o2</li>
     *         </ul>
     */
    private static int compareStrings( String text1, String text2, int comparePart, Map<String, SortKey> keyCache )
    {
        SortKey key1 = toSortKey( text1, keyCache );
        SortKey key2 = toSortKey( text2, keyCache );

        Comparator comparator = threadConfig.get().comparator;
        int sort = SortValue.orderSign( comparePart );
        // The parts are walked interleaved: even positions are strings[i/2] and odd positions are
        // numbers[i/2]. So "a2" sorts before "a10" because 2 < 10.
        int size = Math.min( key1.strings.length + key1.numbers.length, key2.strings.length + key2.numbers.length );
        for( int i = 0; i < size; i++ )
        {
            int result;
            if( i % 2 == 0 )
            {
                result = comparator.compare( key1.strings[i / 2], key2.strings[i / 2] );
            }
            else
            {
                result = Double.compare( key1.numbers[i / 2], key2.numbers[i / 2] );
            }
            if( result != 0 )
            {
                return result * sort;
            }
        }
        // If the shared prefix is equal, the key with fewer parts sorts first, for example "a"
        // before "a1".
        return Integer.compare( key1.strings.length + key1.numbers.length,
                                key2.strings.length + key2.numbers.length ) * sort;
    }

    /**
     * Compares two objects on there equality.
     *
     * @param o1 one object
     * @param o2 two object
     * @return TRUE if equal, FALSE otherwise
     */
    public static boolean equal( Object o1, Object o2 )
    {
        if( o1 instanceof SortValue )
        {
            // A SortValue on either side decides equality through its own equals.
            return o1.equals( o2 );
        }
        else if( o2 instanceof SortValue )
        {
            return o2.equals( o1 );
        }
        return compareObjects( o1, o2 ) == 0;
    }

    /**
     * Compare the two strings by the given order.
     *
     *
     * @param text1 the first String.
     * @param text2 the second String.
     * @return
     *         <ul>
     *         <li>0 if equal</li>
     *         <li>negative value if o1 less than o2</li>
     *         <li>positive value if o1 greater than o2</li>
     *         </ul>
     */
    public static int compareText( String text1, String text2 )
    {
        Comparator comparator = threadConfig.get().comparator;
        return comparator.compare( text1, text2 );
    }

    /**
     * Get the Index of hash. This hash is generated by the collation.
     *
     *
     * @param value The value with generate hash
     * @return hash value
     */
    public static int hashCollated( String value )
    {
        CollationConfig config = threadConfig.get();
        if( config.collator != null )
        {
            // Strings that the collator treats as equal produce equal collation keys, so their
            // hashes agree.
            return config.collator.getCollationKey( value ).hashCode();
        }
        else
        {
            // Without a collator, upper-then-lower casing in the config locale makes strings that
            // differ only in case hash alike.
            return value.toUpperCase( config.locale ).toLowerCase( config.locale ).hashCode();
        }
    }

    /**
     * Compares two objects on ordering. The ordering supports String and some other internal report object.
     *
     *
     * @param o1 one object for compare
     * @param o2 two object for compare
     * @return
     *         <ul>
     *         <li>0 if equal</li>
     *         <li>negative value if o1 less than o2</li>
     *         <li>positive value if o1 greater than o2</li>
     *         </ul>
     */
    private static int compareObjects( Object o1, Object o2 )
    {
        // Two Strings use the thread's comparator. A NullMarker is handled before the general
        // value comparison.
        if( o1 instanceof String && o2 instanceof String )
        {
            Comparator comparator = threadConfig.get().comparator;
            return comparator.compare( o1, o2 );
        }
        if( o1 instanceof NullMarker )
        {
            return ( (NullMarker)o1 ).compareTo( o2 );
        }
        else if( o2 instanceof NullMarker )
        {
            return -1 * ( (NullMarker)o2 ).compareTo( o1 );
        }
        return com.inet.report.formula.ValueComparator.compareValues( o1, o2 );
    }

}
