package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.CellFormat;
import com.inet.report.graphics.CellStyle;
import com.inet.report.graphics.IndexedName;
import com.inet.report.graphics.TypedValueSink;
import com.inet.report.font.FontKey;

import java.util.Date;

/**
 * Write a value.
 */
class DateValueCommand extends ValueCommand {

    private final IndexedName dateFormat;

    private final Date date;

    private final CellFormat style;

    /**
     * The field name and type differ: locale holds a CellStyle and style holds a CellFormat. The
     * javadoc follows the types.
     */
    private final CellStyle locale;

    /**
     * Write a value.
     * @param date the date value
     * @param display the display text
     * @param dateFormat the date format
     * @param locale the cell style
     * @param style the cell format
     * @param format the format
     * @param precision the precision
     */
    public DateValueCommand(Date date, String display, IndexedName dateFormat, CellStyle locale, CellFormat style,
            FontKey format, int precision) {
        super(display, format, precision);
        this.date = date;
        this.dateFormat = dateFormat;
        this.locale = locale;
        this.style = style;
    }

    /** {@inheritDoc} */
    @Override
    void apply(TypedValueSink sink) throws ReportException2 {
        // This java.util.Date overload takes the extra IndexedName date format. The arguments keep
        // the constructor's order.
        sink.writeValue(date, getDisplay(), dateFormat, locale, style, getFormat(), getPrecision());
    }

}
