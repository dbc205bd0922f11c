/*
 * Passes fourteen values read from a CellStyle, then the locale and the zero digit, to the
 * CustomDateFormat constructor.
 */
package com.inet.report.biff;

import com.inet.report.graphics.CellStyle;

import java.util.Locale;

/**
 * The date format of the date properties that a {@link CellStyle} carries.
 */
public class CellStyleDateFormat extends CustomDateFormat {

    /**
     * @param style the date properties, in the order of FormatProperties: date order, year, month, day and day of
     *            week type, era, calendar, the four separators, the day of week separator, position and enclosure
     * @param locale the locale for names
     * @param zeroDigit the zero digit of the numbers
     */
    public CellStyleDateFormat( CellStyle style, Locale locale, char zeroDigit ) {
        // By position, getFirstColumn fills dateOrder, getLastRow yearType, getLastColumn
        // monthType, getTopPadding dayType, getBottomPadding dayOfWeekType, getHorizontalAlign
        // eraType and getVerticalAlign calendarType; getFontName, getFormat, getPattern, getText
        // and getHyperlink fill the five separators in order; getWidth fills dayOfWeekPosition and
        // getHeight fills dayOfWeekEnclosure.
        super( style.getFirstColumn(), style.getLastRow(), style.getLastColumn(), style.getTopPadding(),
               style.getBottomPadding(), style.getHorizontalAlign(), style.getVerticalAlign(), style.getFontName(),
               style.getFormat(), style.getPattern(), style.getText(), style.getHyperlink(), style.getWidth(),
               style.getHeight(), locale, zeroDigit );
    }
}
