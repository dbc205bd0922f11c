/*
 * Passes ten values read from a CellFormat, followed by the zero digit, to the CustomTimeFormat
 * constructor.
 */
package com.inet.report.biff;

import com.inet.report.graphics.CellFormat;

/**
 * The time format of the time properties that a {@link CellFormat} carries.
 */
public class CellFormatDateFormat extends CustomTimeFormat {

    /**
     * @param format the time properties, in the order of FormatProperties: time type, time base, AM/PM order,
     *            hour, minute and second type, the two separators, the AM and the PM text
     * @param zeroDigit the zero digit of the numbers
     */
    public CellFormatDateFormat( CellFormat format, char zeroDigit ) {
        // Values reach the parameters by position alone, so moving one getter hands its value to a
        // different parameter; a null format fails here on the first getter.
        super( format.getWidth(), format.getHeight(), format.getLeft(), format.getTop(), format.getSpacing(),
               format.getFontName(), format.getColorName(), format.getText(), format.getStyleName(), zeroDigit );
    }
}
