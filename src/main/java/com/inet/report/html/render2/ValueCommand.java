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

    private final FontKey font;

    private final int alignment;

    /**
     * Write a value.
     * @param display the display text
     * @param font the font
     * @param alignment the horizontal alignment
     */
    public ValueCommand(String display, FontKey font, int alignment) {
        this.display = display;
        this.font = font;
        this.alignment = alignment;
    }

    /**
     * @return the display
     */
    String getDisplay() {
        return display;
    }

    /**
     * @return the font
     */
    FontKey getFont() {
        return font;
    }

    /**
     * @return the horizontal alignment
     */
    public int getAlignment() {
        return alignment;
    }

}
