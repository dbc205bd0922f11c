package com.inet.report.csv;

import java.text.DecimalFormatSymbols;

/**
 * Converts texts to numbers. With both '.' and ',' in a text, the last one is the decimal separator; a single separator
 * not followed by three digits is one too; otherwise the decimal separator is the one of the locale of the profile.
 */
public class NumberParser implements ValueConverter<Double> {

    private final char decimal;

    /**
     * @param profile the profile of the column
     */
    public NumberParser( FieldProfile profile ) {
        decimal = DecimalFormatSymbols.getInstance( profile.getLocale() ).getDecimalSeparator();
    }

    @Override
    public Double convert( String value ) {
        String text = value.trim();
        if( text.isEmpty() ) {
            return null;
        }
        char dec = decimal == ',' ? ',' : '.';
        int comma = text.lastIndexOf( ',' ), point = text.lastIndexOf( '.' );
        int last = Math.max( comma, point );
        if( comma >= 0 && point >= 0 ) {
            dec = comma > point ? ',' : '.';
        } else if( last >= 0 && text.indexOf( text.charAt( last ) ) == last && text.length() - last != 4 ) {
            // a single separator without three digits after it can only be the decimal separator
            dec = text.charAt( last );
        }
        text = text.replace( dec == ',' ? "." : ",", "" ).replace( dec, '.' );
        return Double.valueOf( text );
    }
}
