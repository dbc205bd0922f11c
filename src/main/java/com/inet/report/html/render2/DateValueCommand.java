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

    private final CellFormat timeStyle;

    private final CellStyle dateStyle;

    /**
     * Write a value.
     * @param date the date value
     * @param display the display text
     * @param dateFormat the date format
     * @param dateStyle the cell style of the date part
     * @param timeStyle the cell format of the time part
     * @param font the font
     * @param alignment the horizontal alignment
     */
    public DateValueCommand(Date date, String display, IndexedName dateFormat, CellStyle dateStyle, CellFormat timeStyle,
            FontKey font, int alignment) {
        super(display, font, alignment);
        this.date = date;
        this.dateFormat = dateFormat;
        this.dateStyle = dateStyle;
        this.timeStyle = timeStyle;
    }

    /** {@inheritDoc} */
    @Override
    void apply(TypedValueSink sink) throws ReportException2 {
        // This java.util.Date overload takes the extra IndexedName date format. The arguments keep
        // the constructor's order.
        sink.writeValue(date, getDisplay(), dateFormat, dateStyle, timeStyle, getFont(), getAlignment());
    }

}
