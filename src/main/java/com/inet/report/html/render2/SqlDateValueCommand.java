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

    private final CellStyle format4;

    private final Date date;

    /**
     * Write a value.
     * @param date the date value
     * @param display the display text
     * @param format4 the cell style
     * @param format the format
     * @param precision the precision
     */
    public SqlDateValueCommand(Date date, String display, CellStyle format4, FontKey format, int precision) {
        super(display, format, precision);
        this.date = date;
        this.format4 = format4;
    }

    /** {@inheritDoc} */
    @Override
    void apply(TypedValueSink sink) throws ReportException2 {
        // The static type java.sql.Date selects its own sink overload, distinct from the
        // java.util.Date overload used by DateValueCommand.
        sink.writeValue(date, getDisplay(), format4, getFormat(), getPrecision());
    }

}
