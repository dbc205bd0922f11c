/*
 * Holds the final formatting of a text run: font name, size, style bits, effects, visibility
 * flags, twips and spacing values, offset, vertical alignment and an optional frame. The
 * constructor fixes all values except frame and vertical alignment, which have setters. equals
 * compares all of them, and copy duplicates them shallowly.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.util.Objects;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalAlignRun;

import com.inet.pdfc.plugin.docxparser.document.paragraph.Frame;

public class TextFormat {
    private String name;
    private int weight;
    private int offset;
    private boolean visible, smallCaps, hidden;
    private Frame frame;
    private float fontSize;
    private Border effects;
    private double twips;
    private double spacing;
    /**
     * Defaults to baseline until setVerticalAlign is called, since the constructor does not take
     * it.
     */
    private STVerticalAlignRun.Enum verticalAlign = STVerticalAlignRun.BASELINE;

    public TextFormat(String name, float size, int weight, Border effects, boolean visible, boolean hidden, boolean smallCaps, double twips, double spacing, int offset) {
        this.name = name;
        this.fontSize = size;
        this.weight = weight;
        this.effects = effects;
        this.visible = visible;
        this.hidden = hidden;
        this.smallCaps = smallCaps;
        this.twips = twips;
        this.spacing = spacing;
        this.offset = offset;
    }

    public Border getEffects() {
        return effects;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSmallCaps() {
        return smallCaps;
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    public Frame getFrame() {
        return frame;
    }

    @Override
    public String toString() {
        // Leaves out visible and frame, so two formats that differ only in those fields print the
        // same.
        return name + " " + fontSize + " " + weight + " " + verticalAlign + " " + effects + " " + hidden + " " + smallCaps + " " + twips + " " + spacing + " " + offset;
    }

    public String getName() {
        return name;
    }

    public float getFontSize() {
        return fontSize;
    }

    public int getWeight() {
        return weight;
    }

    public STVerticalAlignRun.Enum getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(STVerticalAlignRun.Enum verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextFormat that = (TextFormat)o;
        // Border effects must be the same instance to match; fontSize and twips use compare, under
        // which NaN equals NaN, while spacing uses plain equality.
        return Float.compare(that.fontSize, fontSize) == 0 && weight == that.weight && effects == that.effects
               && hidden == that.hidden && smallCaps == that.smallCaps && spacing == that.spacing
               && offset == that.offset && visible == that.visible
               && Double.compare(that.twips, twips) == 0 && Objects.equals(name, that.name)
               && Objects.equals(verticalAlign, that.verticalAlign) && Objects.equals(frame, that.frame);
    }

    public double getTwips() {
        return twips;
    }

    /**
     * Returns the twips value relative to the font size (twips divided by 20 times the font size).
     *
     * @return the relative value
     */
    public double getPoints() {
        // Example: twips 240 at font size 12 gives 240 / (20.0 * 12) = 1.0; a font size of 0 gives
        // Infinity, or NaN when twips is also 0.
        return twips / (20.0 * fontSize);
    }

    public double getSpacing() {
        return spacing;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Frame and effects are shared with the copy, not duplicated.
     */
    public TextFormat copy() {
        TextFormat copy = new TextFormat(name, fontSize, weight, effects, visible, hidden, smallCaps, twips, spacing, offset);
        copy.frame = frame;
        copy.verticalAlign = verticalAlign;
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
