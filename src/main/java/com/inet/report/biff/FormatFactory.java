package com.inet.report.biff;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Creates Formats.
 */
public class FormatFactory
{
    /**
     * Set of all zero digits of the commonly known number systems.
     */
    private static final char[] ZERO_DIGITS = new char[]{ //
    /**
     * ASCII '0' Western Digits
     */
    '0', //

        /**
         * ARABIC-INDIC (Unicode) Eastern Digits
         */
        '\u0660', //

        /**
         * EXTENDED ARABIC-INDIC (Unicode) Persian Digits
         */
        '\u06F0', //

        /**
         * Devanagari
         */
        '\u0966', //

        /**
         * Bengali
         */
        '\u09E6', //

        /**
         * Gurmukhi
         */
        '\u0A66', //

        /**
         * Gujarati
         */
        '\u0AE6', //

        /**
         * Oriya
         */
        '\u0B66', //

        /**
         * Tamil
         */
        '\u0BE6', //

        /**
         * Telugu
         */
        '\u0C66', //

        /**
         * Kannada
         */
        '\u0CE6', //

        /**
         * Malayalam
         */
        '\u0D66', //

        /**
         * Thai
         */
        '\u0E50', //

        /**
         * Lao
         */
        '\u0ED0', //

        /**
         * Tibetan
         */
        '\u0F20', //

        /**
         * Myanmar
         */
        '\u1040', //

        /**
         * Ethiopic (no zero)
         */
        '\u1369', //

        /**
         * Khmer
         */
        '\u17E0', //

        /**
         * Mongolian
         */
        '\u1810' //

    };

    /**
     * Use this method to create a DateFormat
     *
     * @param locale for definitions of date style
     * @param dateCountry country for used calendar
     * @param dateDay day order
     * @param dateMonth month order
     * @param dateYear year order
     * @param timeHour hour style
     * @param timeInterval format type: 0 full, 1 short, 3 medium, any other value a custom format
     * @param timeSecond second style
     * @param timeAMPMStyle AM/PM style
     * @param timeDateSeparator date separator
     * @param timeSeparatorBetweenParts hour separator
     * @param fractionalSeparator fractional separator
     * @param timeSeparatorWhenFraction separator between parts
     * @param separatorBetweenDateAndTime separator between date and time
     * @param fractionalSecondDigits digits for fractional
     * @param weekDay order of weekday
     * @param zeroDigit digit for zero
     * @param timeZone time zone for translation
     * @return DateFormat
     */
    public static DateFormat createDateFormat( Locale locale, int dateCountry, int dateDay, int dateMonth, int dateYear,
                                               int timeHour, int timeInterval, int timeSecond, int timeAMPMStyle,
                                               String timeDateSeparator, String timeSeparatorBetweenParts,
                                               String fractionalSeparator, String timeSeparatorWhenFraction,
                                               String separatorBetweenDateAndTime, int fractionalSecondDigits,
                                               int weekDay, int zeroDigit, TimeZone timeZone )
    {
        DateFormat df;
        // timeInterval picks the style: 0 full, 1 short, 3 medium. The value 2 and any other value
        // build a custom format.
        switch( timeInterval )
        {
            case 0: // full
            {
                df = DateFormat.getDateInstance( DateFormat.FULL, locale );
                break;
            }
            case 1: // short
            {
                df = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                break;
            }
            case 3: // medium
            {
                df = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
                break;
            }
            default:
            {
                // The custom format gets the resolved zero digit, which falls back to '0' when
                // none is requested.
                df = new CustomDateFormat( dateCountry, dateDay, dateMonth, dateYear, timeHour,
                    timeSecond, timeAMPMStyle, timeDateSeparator,
                    timeSeparatorBetweenParts, fractionalSeparator,
                    timeSeparatorWhenFraction, separatorBetweenDateAndTime,
                    fractionalSecondDigits, weekDay, locale, getZeroDigit( locale, zeroDigit ) );
                break;
            }
        }
        // The zero digit is also set on the format's number format. A null number format is
        // skipped.
        applyZeroDigit( df.getNumberFormat(), locale, zeroDigit );
        // A null time zone keeps the format's default zone.
        if( timeZone != null )
        {
            df.setTimeZone( timeZone );
        }
        return df;
    }

    /**
     * Use this method to create a TimeFormat
     *
     * @param locale for definitions of date style
     * @param dateCountry format type: 0 long, 1 short, 2 custom format, any other value medium
     * @param timeHour hour style
     * @param timeInterval interval type
     * @param timeSecond second style
     * @param timeAMPMStyle AM/PM style
     * @param timeDateSeparator date separator
     * @param timeSeparatorBetweenParts hour separator
     * @param fractionalSeparator fractional separator
     * @param timeSeparatorWhenFraction separator between parts
     * @param fractionalSecondDigits digits for fractional
     * @param zeroDigit digit for zero
     * @param timeZone time zone for translation
     * @return DateFormat
     */
    public static DateFormat createTimeFormat( Locale locale, int dateCountry, int timeHour, int timeInterval,
                                               int timeSecond, int timeAMPMStyle, int fractionalSecondDigits,
                                               String timeDateSeparator, String timeSeparatorBetweenParts,
                                               String fractionalSeparator, String timeSeparatorWhenFraction,
                                               int zeroDigit, TimeZone timeZone )
    {
        DateFormat df;
        // dateCountry picks the style here: 2 custom, 0 long, 1 short. The value 3 and any other
        // value give medium.
        switch( dateCountry )
        {
            case 2: // custom
            {
                df = new CustomTimeFormat( timeHour, timeInterval, timeSecond, timeAMPMStyle,
                    fractionalSecondDigits, timeDateSeparator,
                    timeSeparatorBetweenParts, fractionalSeparator, timeSeparatorWhenFraction,
                    getZeroDigit( locale, zeroDigit ) );
                break;
            }
            case 0: // long
            {
                df = DateFormat.getTimeInstance( DateFormat.LONG, locale );
                break;
            }
            case 1: // short
            {
                df = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                break;
            }
            case 3: // medium
            default:
            {
                df = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                break;
            }
        }
        applyZeroDigit( df.getNumberFormat(), locale, zeroDigit );
        if( timeZone != null )
        {
            df.setTimeZone( timeZone );
        }
        return df;
    }

    /**
     * Use this method to create a NumberFormat
     *
     * @param locale for definitions of date style
     * @param dateCountry format type: 2 custom, 3 integer, 4 number, 5 percent, 6 currency, any other value number
     * @param useNegaitveSign switch for using negative signs
     * @param weekInt interval type
     * @param useLocalePattern switch for using locale pattern
     * @param useSeparator switch for using separator
     * @param numericDigits count of digits
     * @param specialFormat special format (ISN, etc.)
     * @param digitsAfterSeparator digits after separator
     * @param dateWindowsDefaultType type of windows default
     * @param thousandAsCurrency thousand as currency
     * @param currecyPlacement currency position
     * @param leftCurrency left currency sign
     * @param rightCurrency right currency sign
     * @param positivePrefix prefix for positive
     * @param negativePrefix prefix for negative
     * @param decimalSymbol symbol used for decimal
     * @param weekday passed to the custom number format
     * @param reverseSignForDisplay reverse sign for display
     * @param zeroDigit digit for zero
     * @return NumberFormat
     */
    public static Format createNumberFormat( Locale locale, int dateCountry, boolean useNegaitveSign, int weekInt,
                                             boolean useLocalePattern, boolean useSeparator, int numericDigits,
                                             int specialFormat, int digitsAfterSeparator, int dateWindowsDefaultType,
                                             boolean thousandAsCurrency, int currecyPlacement, String leftCurrency,
                                             String rightCurrency, String positivePrefix, String negativePrefix,
                                             int decimalSymbol, String weekday, boolean reverseSignForDisplay,
                                             int zeroDigit )
    {
        // The custom format returns at once. Its zero digit is passed as a char, and
        // applyZeroDigit is not used.
        if( dateCountry == 2 )
        {
            return new CustomNumberFormat( useNegaitveSign, weekInt, useLocalePattern,
                useSeparator, numericDigits, specialFormat,
                digitsAfterSeparator, dateWindowsDefaultType, thousandAsCurrency,
                currecyPlacement, leftCurrency, rightCurrency, positivePrefix,
                negativePrefix, weekday, reverseSignForDisplay,
                getZeroDigit( locale, zeroDigit ) );
        }

        // A non-zero dateWindowsDefaultType turns every type except integer (3) and percent (5)
        // into currency. For example, type 4 with default type 1 becomes 6.
        if( dateWindowsDefaultType != 0 && dateCountry != 3 && dateCountry != 5 )
        {
            // all types except integer and percent are formatted as currency
            dateCountry = 6;
        }
        NumberFormat nf;
        switch( dateCountry )
        {
            case 3: // integer
            {
                nf = NumberFormat.getIntegerInstance( locale );
                break;
            }
            case 4: // number
            {
                nf = NumberFormat.getNumberInstance( locale );
                // numericDigits fixes the exact count of fraction digits. NumberFormat treats a
                // negative count as 0.
                nf.setMinimumFractionDigits( numericDigits );
                nf.setMaximumFractionDigits( numericDigits );
                break;
            }
            case 5: // PERCENT
            {
                nf = NumberFormat.getPercentInstance( locale );
                nf.setMinimumFractionDigits( numericDigits );
                nf.setMaximumFractionDigits( numericDigits );
                break;
            }
            case 6: // currency
            {
                nf = NumberFormat.getCurrencyInstance( locale );
                // With a Windows default type, the fraction digits come from numericDigits and the
                // currency format is kept.
                if( dateWindowsDefaultType != 0 )
                {
                    nf.setMinimumFractionDigits( numericDigits );
                    nf.setMaximumFractionDigits( numericDigits );
                }
                else
                {
                    // Otherwise the result is a plain number format without a currency sign. Only
                    // the currency's fraction digits are taken over.
                    NumberFormat num = NumberFormat.getNumberInstance( locale );
                    Currency currency = nf.getCurrency();
                    if( currency != null )
                    {
                        // Two digits means "currency default". A currency with no defined default
                        // (-1) is treated as 2, and JPY gives 0.
                        if( numericDigits == 2 )
                        {
                            int defDigits = currency.getDefaultFractionDigits();
                            if( defDigits == -1 )
                            {
                                defDigits = 2;
                            }
                            int nfDigits = nf.getMinimumFractionDigits();
                            // If the locale's currency format has fixed digits, the currency
                            // default is used for both bounds. Otherwise the minimum is the
                            // smaller of the two; for example, default 2 and locale minimum 0 give
                            // min 0, max 2.
                            if( nfDigits == nf.getMaximumFractionDigits() )
                            {
                                num.setMinimumFractionDigits( defDigits );
                                num.setMaximumFractionDigits( defDigits );
                            }
                            else
                            {
                                num.setMinimumFractionDigits( Math.min( defDigits, nfDigits ) );
                                num.setMaximumFractionDigits( defDigits );
                            }
                        }
                        else
                        {
                            num.setMinimumFractionDigits( numericDigits );
                            num.setMaximumFractionDigits( numericDigits );
                        }
                        nf = num;
                    }
                    else
                    {
                        // Without a currency, the currency format is kept with exactly two
                        // fraction digits.
                        nf.setMinimumFractionDigits( 2 );
                        nf.setMaximumFractionDigits( 2 );
                    }
                }
                break;
            }
            default:
            {
                nf = NumberFormat.getNumberInstance( locale );
                break;
            }
        }
        applyZeroDigit( nf, locale, zeroDigit );
        return nf;
    }

    /**
     * Apply the given zero digit to the given NumberFormat
     *
     * @param format the format
     * @param locale the locale
     * @param zeroDigit the digit
     */
    public static void applyZeroDigit( NumberFormat format, Locale locale, int zeroDigit )
    {
        if( format == null )
        {
            // no number format
            return;
        }
        // A result of 0 means no digit was requested, so the format keeps its own zero digit.
        char zero = findZeroDigit( locale, zeroDigit );
        if( zero != 0 )
        {
            // When a zero digit is found, the format must be a DecimalFormat, or this cast throws.
            DecimalFormat dFormat = (DecimalFormat)format;
            DecimalFormatSymbols symbols = dFormat.getDecimalFormatSymbols();
            // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back.
            // This is skipped when the digit is already right.
            if( zero != symbols.getZeroDigit() )
            {
                symbols.setZeroDigit( zero );
                dFormat.setDecimalFormatSymbols( symbols );
            }
        }
    }

    /**
     * Returns the zero digit defined by the parameter.
     *
     * @param locale the locale
     * @param zeroDigit the digit
     * @return the zero digit
     */
    public static char getZeroDigit( Locale locale, int zeroDigit )
    {
        char zero = findZeroDigit( locale, zeroDigit );
        if( zero == 0 )
        {
            // Callers that draw digits themselves always get a usable zero. ASCII '0' is the
            // default.
            zero = '0';
        }
        return zero;
    }

    /**
     * Returns the zero digit defined by the parameter, if the parameter was not set {@code 0} is returned.
     *
     * @param locale the locale
     * @param zeroDigit the digit
     * @return the zero digit or {@code 0}
     */
    private static char findZeroDigit( Locale locale, int zeroDigit )
    {
        if( zeroDigit >= 0 && zeroDigit < ZERO_DIGITS.length )
        {
            return ZERO_DIGITS[zeroDigit];
        }
        // An out-of-range index gives Arabic-Indic digits for Arabic locales and 0 (none)
        // otherwise. Here locale must be non-null.
        if( "ar".equals( locale.getLanguage() ) )
        {
            return ZERO_DIGITS[1];
        }
        return 0;
    }

    /**
     * Appends x as exactly digits characters, counted from the given zero. For example, x=7,
     * digits=3 gives "007", and x=1234, digits=2 keeps only the low digits, "34". With digits <= 0
     * the count is taken from x, so 0 still yields one digit.
     */
    static StringBuffer appendDigits( StringBuffer out, int x, int digits, char zero )
    {
        if( digits <= 0 )
        {
            // calc the digits if needed
            int m = x;
            do
            {
                digits++;
                m = m / 10;
            }
            while( m > 0 );
        }
        int div = 1;
        // div becomes 10^(digits-1), the place value of the first digit written.
        for( int i = 1; i < digits; i++ )
        {
            div *= 10;
        }
        for( int i = 0; i < digits; i++ )
        {
            // Each digit is added to zero, which works because each script's digits are contiguous
            // after its zero.
            out.append( (char)( ( ( x / div ) % 10 ) + zero ) );
            div /= 10;
        }
        return out;
    }

    /**
     * <code>HashSet</code> with the names of the methods that are skipped when copying properties.
     */
    public static final HashSet<String> SKIPPED_METHODS = new HashSet<String>();
    /**
     * These are source getter names that the default copyProperties never copies. Adding a name
     * here excludes it for every default copy.
     */
    static
    {
        SKIPPED_METHODS.add( "getDateWindowsDefaultType" );
        SKIPPED_METHODS.add( "getReverseSignForDisplay" );
        SKIPPED_METHODS.add( "getLineSpacing" );
        SKIPPED_METHODS.add( "getUseSystemDefaultFormat" );
        SKIPPED_METHODS.add( "getUnderline" );
        SKIPPED_METHODS.add( "getEndSection" );
        SKIPPED_METHODS.add( "getX2" );
        SKIPPED_METHODS.add( "getY2" );
        SKIPPED_METHODS.add( "getX" );
        SKIPPED_METHODS.add( "getY" );
        SKIPPED_METHODS.add( "getWidth" );
        SKIPPED_METHODS.add( "getHeight" );
        SKIPPED_METHODS.add( "getText" );
        SKIPPED_METHODS.add( "getField" );
        SKIPPED_METHODS.add( "getImageKeyFormula" );
        SKIPPED_METHODS.add( "getImageLocationFormula" );
        SKIPPED_METHODS.add( "getRealReferencedObjectCount" );
        SKIPPED_METHODS.add( "getReferencedObjectCount" );
        SKIPPED_METHODS.add( "getReferencedObjects" );
        SKIPPED_METHODS.add( "getType" );
        SKIPPED_METHODS.add( "getTypeAsString" );
        SKIPPED_METHODS.add( "isInCrossTab" );
        SKIPPED_METHODS.add( "getHyperlinkType" );
        SKIPPED_METHODS.add( "getPropertyFormulas" );
        SKIPPED_METHODS.add( "getEngine" );
        SKIPPED_METHODS.add( "getParent" );
        SKIPPED_METHODS.add( "getParentParagraph" );
        SKIPPED_METHODS.add( "getPartCount" );
        SKIPPED_METHODS.add( "getPart" );
        SKIPPED_METHODS.add( "getClass" );
        SKIPPED_METHODS.add( "isDOMParser" );
    }
}
