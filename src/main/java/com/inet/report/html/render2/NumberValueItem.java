package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.NumberStyle;
import com.inet.report.graphics.TypedValueSink;
import com.inet.report.font.FontKey;

/**
 * Keeps the unformatted number next to the formatted text so that a typed sink receives both.
 */
class NumberValueItem extends ValueCommand {

    private final NumberStyle owner;
    private final Number value;

    /**
     * Create a new value for the given number value.
     *
     * @param value     the unformatted value of the number
     * @param text      the formatted text of the value
     * @param owner     the number style of the value
     * @param key       the key with the font style for the rendering of the value
     * @param precision the precision of the number
     */
    public NumberValueItem(Number value, String text, NumberStyle owner, FontKey key, int precision) {
        super(text, key, precision);
        this.value = value;
        this.owner = owner;
    }

    @Override
    void apply(TypedValueSink layout) throws ReportException2 {
        // Writes the raw value together with its display text, number style, format and precision.
        layout.writeValue(value, getDisplay(), owner, getFormat(), getPrecision());
    }
}
