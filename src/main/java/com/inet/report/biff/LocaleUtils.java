package com.inet.report.biff;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Utility methods for locales.
 *
 */
public class LocaleUtils
{

    /**
     * The pattern has an optional 2-3 lowercase language, an optional region (2-3 letters or 3
     * digits), and an optional variant without '-' or '_'. The lookbehind requires a separator
     * after a language; without a language, the region must start the string. For example,
     * "de_DE_VISTA" splits into de, DE, VISTA. An empty string also matches.
     */
    private final static Pattern LOCALE_PATTERN = Pattern.compile( "([a-z]{2,3})?" + // first group: en
    "(?:" + // non capture group: _
    "(?:" + // non capture group: second group: hd-Hebr
    "(?<=.+?)" + // must start with language code.
    "(?:-|_)|" + // must start with language code, please
    "^" + // .. but the language code is not there, no problem
    ")" + "([A-Za-z]{2,3}|[0-9]{3})" + // second group: HD, HD-Hebr, 421
    "(?:" + // next non-capture group
    "(?:-|_)" + // separator
    "([^-_]+?)" + // lazy match: third group: POSIX, Traditional_WIN, Traditional_POSIX
    ")?" + // end of non capture group
    ")?" ); //

    /**
     * The ISO lists are read once, when the class loads.
     */
    private final static List<String> ISO_COUNTRIES = Arrays.asList( Locale.getISOCountries() );
    private final static List<String> ISO_LANGUAGES = Arrays.asList( Locale.getISOLanguages() );

    /**
     * Get the local by the given name. The name uses the ISO-639 format.
     *
     * @param localeName the locale as string in the form de, de_DE or de_DE_VISTA
     * @return The proper locale.
     */
    @Nonnull
    public static Locale parseLocale( String localeName )
    {
        if( localeName == null )
        {
            return Locale.getDefault();
        }
        final Matcher matcher = LOCALE_PATTERN.matcher( localeName );
        if( matcher.matches() )
        {
            // The pattern always has 3 groups. Groups that did not take part return null.
            final int parts = matcher.groupCount();
            Locale.Builder builder = new Locale.Builder();
            if( parts > 0 )
            {
                String group = matcher.group( 1 );
                if( group != null )
                {
                    // Locale.Builder throws IllformedLocaleException for ill-formed values, and
                    // this propagates to the caller. For example, a variant must be 5-8
                    // alphanumerics.
                    builder.setLanguage( group );
                }
            }
            if( parts > 1 )
            {
                String group = matcher.group( 2 );
                if( group != null )
                {
                    builder.setRegion( group );
                }
            }
            if( parts > 2 )
            {
                String group = matcher.group( 3 );
                if( group != null )
                {
                    // A "#" followed by four letters, as in "sr_RS_#Latn", is read as a script
                    // rather than a variant.
                    if( group.startsWith( "#" ) && group.length() == 5 )
                    {
                        builder.setScript( group.substring( 1 ) );
                    }
                    else
                    {
                        builder.setVariant( group );
                    }
                }
            }
            return builder.build();
        }
        else
        {
            // fall back to java build in pattern matching
            return new Locale( localeName );
        }
    }

    /**
     * Validates the given locale name i.e. "en_US" or "de".
     *
     * @param localeName the locale name to validate
     * @return Returns null if the locale is correctly defined otherwise the reason.
     */
    public static String validateLocaleName( String localeName )
    {
        if( localeName == null )
        {
            // null counts as valid.
            return null;
        }
        final Matcher matcher = LOCALE_PATTERN.matcher( localeName );
        if( matcher.matches() )
        {
            String country = null;
            String language = null;
            final int parts = matcher.groupCount();
            if( parts > 0 )
            {
                language = matcher.group( 1 );
            }
            if( parts > 1 )
            {
                country = matcher.group( 2 );
            }
            if( language == null )
            {
                return "The locale '" + localeName + "' seems to require a language code prefix.";
            }
            // The language is compared case-sensitively with the lowercase ISO list. The region is
            // compared with the uppercase country list, so "de" or "419" as a country is reported
            // as unknown.
            if( !ISO_LANGUAGES.contains( language ) )
            {
                return "The language '" + language + "' is unknown in locale '" + localeName + "'";
            }
            if( country != null && !ISO_COUNTRIES.contains( country ) )
            {
                return "The country '" + country + "' is unknown in locale '" + localeName + "'";
            }
            return null;
        }
        return "The locale '" + localeName + "' is not in ISO-639 form.";
    }

    /**
     * Validates the given locale.
     *
     * @param locale The locale to validate
     * @return Returns null if the locale is correctly defined otherwise the reason.
     */
    public static String validateLocale( Locale locale )
    {
        if( locale == null )
        {
            return null;
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if( language == null )
        {
            return "The locale '" + locale + "' seems to require a language code prefix.";
        }
        if( !ISO_LANGUAGES.contains( language ) )
        {
            return "The language '" + language + "' is unknown in locale '" + locale + "'";
        }
        if( country != null && !country.isEmpty() && !ISO_COUNTRIES.contains( country ) )
        {
            return "The country '" + country + "' is unknown in locale '" + locale + "'";
        }
        return null;
    }
}
