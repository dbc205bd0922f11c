package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.BooleanFormat;
import com.inet.report.graphics.TypedValueSink;

/**
 * A value command for a checkbox cell. It keeps the Boolean state alongside its display text.
 */
class CheckboxElement extends ValueCommand {

    private final BooleanFormat style;

    private final Boolean checked;

    public CheckboxElement( Boolean checked, String display, BooleanFormat style, FontKey font, int align ) {
        super( display, font, align );
        this.checked = checked;
        this.style = style;
    }

    @Override
    void apply( TypedValueSink sink ) throws ReportException2 {
        // Passes the Boolean state and its display text together, plus the boolean format and the
        // inherited font and alignment.
        sink.writeValue( checked, getDisplay(), style, getFont(), getAlignment() );
    }
}
