package com.inet.report.biff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * A number format built from the separate number properties of a report element (see FormatPropertyAccess).
 */
public class CustomNumberFormat extends NumberFormat {

    private final boolean suppressIfZero;

    private final int negativeType;

    private final int currencySymbolType;

    private final int currencyPosition;

    private final String currencySymbol;

    private final String currencySeparator;

    private final String zeroValueString;

    private final boolean reverseSign;

    private final DecimalFormat digits;

    /**
     * Creates the format.
     * @param suppressIfZero true to write zero as the zero value text
     * @param negativeType 0 leading minus, 1 trailing minus, 2 in brackets, 3 no sign
     * @param useThousandSeparators true to group the thousands
     * @param useLeadingZero false to drop the zero before the decimal separator of a value below 1
     * @param decimalPlaces the count of decimal places
     * @param roundingType the rounding offset; not used, the value is rounded to the decimal places
     * @param roundingMode 1 to 6 a rounding mode (down, ceiling, floor, half up, half down, half even), other values
     *            half up
     * @param currencySymbolType 0 no currency symbol, other values with the currency symbol
     * @param oneCurrencySymbolPerPage not used here: the caller drops the symbol
     * @param currencyPosition 2 the symbol after the number, other values before it
     * @param thousandSeparator the thousands separator
     * @param decimalSeparator the decimal separator
     * @param currencySymbol the currency symbol
     * @param currencySeparator the text between currency symbol and number
     * @param zeroValueString the text for a suppressed zero
     * @param reverseSign true to write the value with the opposite sign
     * @param zeroDigit the zero digit
     */
    public CustomNumberFormat( boolean suppressIfZero, int negativeType, boolean useThousandSeparators,
                               boolean useLeadingZero, int decimalPlaces, int roundingType, int roundingMode,
                               int currencySymbolType, boolean oneCurrencySymbolPerPage, int currencyPosition,
                               String thousandSeparator, String decimalSeparator, String currencySymbol,
                               String currencySeparator, String zeroValueString, boolean reverseSign,
                               char zeroDigit ) {
        this.suppressIfZero = suppressIfZero;
        this.negativeType = negativeType;
        this.currencySymbolType = currencySymbolType;
        this.currencyPosition = currencyPosition;
        this.currencySymbol = currencySymbol == null ? "" : currencySymbol;
        this.currencySeparator = currencySeparator == null ? "" : currencySeparator;
        this.zeroValueString = zeroValueString == null ? "" : zeroValueString;
        this.reverseSign = reverseSign;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols( Locale.ROOT );
        symbols.setZeroDigit( zeroDigit );
        if( thousandSeparator != null && thousandSeparator.length() > 0 ) {
            symbols.setGroupingSeparator( thousandSeparator.charAt( 0 ) );
        }
        if( decimalSeparator != null && decimalSeparator.length() > 0 ) {
            symbols.setDecimalSeparator( decimalSeparator.charAt( 0 ) );
        }
        digits = new DecimalFormat( "#,##0", symbols );
        digits.setGroupingUsed( useThousandSeparators );
        digits.setMinimumFractionDigits( Math.max( 0, decimalPlaces ) );
        digits.setMaximumFractionDigits( Math.max( 0, decimalPlaces ) );
        digits.setRoundingMode( roundingMode >= 1 && roundingMode <= 6 ? RoundingMode.valueOf( roundingMode )
                        : RoundingMode.HALF_UP );
        if( !useLeadingZero ) {
            digits.setMinimumIntegerDigits( 0 );
        }
    }

    @Override
    public StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition pos ) {
        if( Double.isNaN( number ) || Double.isInfinite( number ) ) {
            return digits.format( reverseSign ? -number : number, toAppendTo, pos );
        }
        return write( new BigDecimal( Double.toString( number ) ), toAppendTo );
    }

    @Override
    public StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition pos ) {
        return write( BigDecimal.valueOf( number ), toAppendTo );
    }

    private StringBuffer write( BigDecimal value, StringBuffer out ) {
        if( reverseSign ) {
            value = value.negate();
        }
        String text = digits.format( value.abs() );
        boolean zero = value.setScale( digits.getMaximumFractionDigits(), digits.getRoundingMode() ).signum() == 0;
        if( suppressIfZero && zero ) {
            return out.append( zeroValueString );
        }
        if( currencySymbolType != 0 ) {
            text = currencyPosition == 2 ? text + currencySeparator + currencySymbol
                            : currencySymbol + currencySeparator + text;
        }
        if( value.signum() >= 0 || zero ) {
            return out.append( text );
        }
        switch( negativeType ) {
            case 1:
                return out.append( text ).append( '-' );
            case 2:
                return out.append( '(' ).append( text ).append( ')' );
            case 3:
                return out.append( text );
            default:
                return out.append( '-' ).append( text );
        }
    }

    @Override
    public Number parse( String source, ParsePosition parsePosition ) {
        String text = source.substring( parsePosition.getIndex() ).trim();
        boolean negative = text.startsWith( "-" ) || text.endsWith( "-" ) || text.startsWith( "(" );
        text = text.replace( currencySymbol.isEmpty() ? "\u0000" : currencySymbol, "" ).replaceAll( "[-()\\s]", "" );
        ParsePosition pos = new ParsePosition( 0 );
        Number number = digits.parse( text, pos );
        if( number == null ) {
            parsePosition.setErrorIndex( parsePosition.getIndex() );
            return null;
        }
        parsePosition.setIndex( source.length() );
        double value = negative ? -number.doubleValue() : number.doubleValue();
        return reverseSign ? -value : value;
    }
}
