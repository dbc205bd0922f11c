package com.inet.report.graphics;

import com.inet.report.ReportException2;
import com.inet.report.font.FontKey;

import java.sql.Date;
import java.sql.Time;

/**
 * Interface to write data types to a {@link DocumentWriter}.
 */
public interface TypedValueSink
{

    /**
     * Write a number with a given style.
     * @param value the number
     * @param data the optional payload
     * @param style the style of the number
     * @param font the font to use
     * @param horizontalAlignment the alignment for the text
     * @throws ReportException2 the exception on error
     */
    void writeValue( Number value, String data, NumberStyle style, FontKey font, int horizontalAlignment )
        throws ReportException2;

    /**
     * Write a date with a given style
     * @param value the java date
     * @param data the optional payload
     * @param style the style of the date
     * @param font the font to use
     * @param horizontalAlignment the alignment for the text
     * @throws ReportException2 the exception on error
     */
    void writeValue( Date value, String data, CellStyle style, FontKey font, int horizontalAlignment )
        throws ReportException2;

    /**
     * Write a time with a given style
     * @param value the java time
     * @param data the optional payload
     * @param style the style of the time
     * @param font the font to use
     * @param horizontalAlignment the alignment for the text
     * @throws ReportException2 the exception on error
     */
    void writeValue( Time value, String data, CellFormat style, FontKey font, int horizontalAlignment )
        throws ReportException2;

    /**
     * Write a date/time with a given style
     * @param value the java date
     * @param data the optional payload
     * @param dateTimeStyle the style of the date/time
     * @param dateStyle the style of the date part
     * @param timeStyle the style of the time part
     * @param font the font to use
     * @param horizontalAlignment the alignment for the text
     * @throws ReportException2 the exception on error
     */
    void writeValue( java.util.Date value, String data, IndexedName dateTimeStyle, CellStyle dateStyle, CellFormat timeStyle, FontKey font, int horizontalAlignment ) throws ReportException2;

    /**
     * Write a booelan with a given style
     * @param value the java boolean
     * @param data the optional payload
     * @param style the style of the boolean
     * @param font the font to use
     * @param horizontalAlignment the alignment for the text
     * @throws ReportException2 the exception on error
     */
    void writeValue( Boolean value, String data, BooleanFormat style, FontKey font, int horizontalAlignment )
        throws ReportException2;
}
