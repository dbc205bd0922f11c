/*
 * Describes one border line by color, line style, size, spacing and a heavy flag. The string
 * constructor parses the style name and derives heaviness from it. equals and hashCode leave space
 * out.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.awt.Color;
import java.util.Objects;

public class BorderSpec {

    /**
     * Shared marker for "no border"; CellBorders.merge recognises it by reference, so an equal but
     * separate instance is not treated as NONE.
     */
    public static final BorderSpec NONE = new BorderSpec(null, LineStyle.NONE, false, 0, 0);

    private int size;

    private double space;

    private LineStyle type;

    private Color color;

    private boolean heavy = false;

    public BorderSpec(Color color, String type, int size, double space) {
        // Heavy when the style name contains "heavy" in any letter case; a null name never sets
        // heavy through this test.
        this(color, LineStyle.parse(type), type != null && type.toLowerCase().contains("heavy"), size, space);
    }

    public BorderSpec(Color color, LineStyle type, boolean heavy, int size, double space) {
        this.color = color;
        this.type = type;
        // A THICK line is always heavy, whatever flag is passed.
        this.heavy = heavy || type == LineStyle.THICK;
        this.size = size;
        this.space = space;
    }

    public boolean isType(LineStyle other) {
        return other == type;
    }

    public LineStyle getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public double getSpace() {
        return space;
    }

    public Color getColor() {
        return color;
    }

    public boolean isHeavy() {
        return heavy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BorderSpec that = (BorderSpec) o;
        // Space is excluded here and in hashCode, so two borders that differ only in spacing
        // compare equal and hash alike.
        return size == that.size && heavy == that.heavy && type == that.type && Objects.equals(color, that.color);
    }

    @Override
    public int hashCode() {
        return Objects.hash(size, type, color, heavy);
    }

    @Override
    public String toString() {
        return type + " " + size + " " + color + " " + space;
    }
}
