package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.NumberStyle;
import com.inet.report.graphics.TypedValueSink;
import com.inet.report.font.FontKey;

/**
 * Keeps the unformatted number next to the formatted text so that a typed sink receives both.
 */
class NumberValueItem extends ValueCommand {

    private final NumberStyle style;
    private final Number value;

    /**
     * Create a new value for the given number value.
     *
     * @param value     the unformatted value of the number
     * @param text      the formatted text of the value
     * @param style     the number style of the value
     * @param key       the key with the font style for the rendering of the value
     * @param alignment the horizontal alignment of the value
     */
    public NumberValueItem(Number value, String text, NumberStyle style, FontKey key, int alignment) {
        super(text, key, alignment);
        this.value = value;
        this.style = style;
    }

    @Override
    void apply(TypedValueSink layout) throws ReportException2 {
        // Writes the raw value together with its display text, number style, font and alignment.
        layout.writeValue(value, getDisplay(), style, getFont(), getAlignment());
    }
}
