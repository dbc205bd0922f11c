package com.inet.report.html.render2;

import com.inet.report.font.FontKey;

/**
 * Write a value.
 */
abstract class ValueCommand extends ValueElement {

    /**
     * The fields shared by all value commands are immutable. Subclasses add the typed value and
     * pass these through the getters in apply.
     */
    private final String display;

    private final FontKey format;

    private final int precision;

    /**
     * Write a value.
     * @param display the display text
     * @param format the format
     * @param precision the precision
     */
    public ValueCommand(String display, FontKey format, int precision) {
        this.display = display;
        this.format = format;
        this.precision = precision;
    }

    /**
     * @return the display
     */
    String getDisplay() {
        return display;
    }

    /**
     * @return the format
     */
    FontKey getFormat() {
        return format;
    }

    /**
     * @return the precision
     */
    public int getPrecision() {
        return precision;
    }

}
