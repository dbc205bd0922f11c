package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.CellFormat;
import com.inet.report.graphics.TypedValueSink;
import com.inet.report.font.FontKey;

import java.sql.Time;

/**
 * Write a value.
 */
class TimeValueCommand extends ValueCommand {

    private final CellFormat format3;

    private final Time time;

    /**
     * Write a value.
     * @param time the time value
     * @param display the display text
     * @param format3 the cell format
     * @param format the format
     * @param precision the precision
     */
    public TimeValueCommand(Time time, String display, CellFormat format3, FontKey format, int precision) {
        super(display, format, precision);
        this.time = time;
        this.format3 = format3;
    }

    /** {@inheritDoc} */
    @Override
    void apply(TypedValueSink sink) throws ReportException2 {
        // The static type java.sql.Time selects the sink overload at compile time. Display, font
        // key and precision come from ValueCommand.
        sink.writeValue(time, getDisplay(), format3, getFormat(), getPrecision());
    }

}
