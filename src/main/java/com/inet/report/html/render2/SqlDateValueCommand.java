package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.CellStyle;
import com.inet.report.graphics.TypedValueSink;
import com.inet.report.font.FontKey;

import java.sql.Date;

/**
 * Write a value.
 */
class SqlDateValueCommand extends ValueCommand {

    private final CellStyle style;

    private final Date date;

    /**
     * Write a value.
     * @param date the date value
     * @param display the display text
     * @param style the cell style
     * @param font the font
     * @param alignment the horizontal alignment
     */
    public SqlDateValueCommand(Date date, String display, CellStyle style, FontKey font, int alignment) {
        super(display, font, alignment);
        this.date = date;
        this.style = style;
    }

    /** {@inheritDoc} */
    @Override
    void apply(TypedValueSink sink) throws ReportException2 {
        // The static type java.sql.Date selects its own sink overload, distinct from the
        // java.util.Date overload used by DateValueCommand.
        sink.writeValue(date, getDisplay(), style, getFont(), getAlignment());
    }

}
