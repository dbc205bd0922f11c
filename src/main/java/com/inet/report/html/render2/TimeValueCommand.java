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

    private final CellFormat style;

    private final Time time;

    /**
     * Write a value.
     * @param time the time value
     * @param display the display text
     * @param style the cell format
     * @param font the font
     * @param alignment the horizontal alignment
     */
    public TimeValueCommand(Time time, String display, CellFormat style, FontKey font, int alignment) {
        super(display, font, alignment);
        this.time = time;
        this.style = style;
    }

    /** {@inheritDoc} */
    @Override
    void apply(TypedValueSink sink) throws ReportException2 {
        // The static type java.sql.Time selects the sink overload at compile time. Display, font
        // key and alignment come from ValueCommand.
        sink.writeValue(time, getDisplay(), style, getFont(), getAlignment());
    }

}
