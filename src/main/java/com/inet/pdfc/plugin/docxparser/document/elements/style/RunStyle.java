/*
 * Holds the character formatting of one text run as plain values: font name, size and weight,
 * bold, italic and underline flags, a border, letter spacing, a position offset and kerning. The
 * constructor fixes these, while shading and vertical alignment are set afterwards through
 * setters. Accessors hand the stored values back unchanged, getSpacingPoints scales the spacing by
 * the font size, and equals and copy both take the mutable fields into account.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.util.Objects;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;

import com.inet.pdfc.plugin.docxparser.document.paragraph.Bounds;

/**
 * Character formatting of a run; only shading and vertical alignment can change after
 * construction.
 */
public class RunStyle {

    private String fontName;

    private float fontSize;

    private int weight;

    /**
     * Because equals compares this by reference, two styles that hold separate but equal
     * BorderSpec objects are unequal; only shared instances such as BorderSpec.NONE match.
     */
    private BorderSpec border;

    private boolean bold;

    private boolean italic;

    private boolean underline;

    /**
     * Not a constructor parameter; set separately and carried over by copy().
     */
    private STVerticalAlignRun.Enum verticalAlign = STVerticalAlignRun.BASELINE;

    /**
     * Null until setShading is called.
     */
    private Bounds shading;

    /**
     * Read unchanged by getSpacingTwips and scaled by fontSize in getSpacingPoints.
     */
    private double spacingTwips;

    private double positionOffset;

    private int kerning;

    /**
     * Each argument is stored as given, with no checks; a null font name or border is accepted,
     * and equals copes with both.
     */
    public RunStyle(String fontName, float fontSize, int weight, BorderSpec border, boolean bold, boolean italic, boolean underline,
            double spacingTwips, double positionOffset, int kerning) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.weight = weight;
        this.border = border;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.spacingTwips = spacingTwips;
        this.positionOffset = positionOffset;
        this.kerning = kerning;
    }

    public BorderSpec getBorder() {
        return border;
    }

    public boolean isBold() {
        return bold;
    }
    
    public boolean isItalic() {
        return italic;
    }
    
    public boolean isUnderline() {
        return underline;
    }
    
    /**
     * Shading takes part in equals, so setting it on an instance that is shared changes how that
     * instance compares.
     */
    public void setShading(Bounds shading) {
        this.shading = shading;
    }
    
    public Bounds getShading() {
        return shading;
    }

    @Override
    public String toString() {
        // Bold and shading are left out of the text, so two styles with the same string may still
        // be unequal.
        return fontName + " " + fontSize + " " + weight + " " + verticalAlign + " " + border + " " + italic + " " + underline + " "
                + spacingTwips + " " + positionOffset + " " + kerning;
    }

    public String getFontName() {
        return fontName;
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

    /**
     * A null value replaces BASELINE; equals compares this with Objects.equals, so null is
     * handled.
     */
    public void setVerticalAlign(STVerticalAlignRun.Enum verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RunStyle runStyle = (RunStyle) o;
        // border is compared by reference rather than with equals, spacingTwips is not compared,
        // and shading is included.
        return Float.compare(runStyle.fontSize, fontSize) == 0 && weight == runStyle.weight && border == runStyle.border
                && italic == runStyle.italic && underline == runStyle.underline && positionOffset == runStyle.positionOffset
                && kerning == runStyle.kerning && bold == runStyle.bold && Objects.equals(fontName, runStyle.fontName)
                && Objects.equals(verticalAlign, runStyle.verticalAlign) && Objects.equals(shading, runStyle.shading);
    }

    public double getSpacingTwips() {
        return spacingTwips;
    }

    public double getSpacingPoints() {
        // Divides by 20 times the font size, e.g. 40 / (20 * 10) = 0.2. With a font size of 0 the
        // result is infinite or NaN.
        return spacingTwips / (20.0 * fontSize);
    }

    public double getPositionOffset() {
        return positionOffset;
    }

    public int getKerning() {
        return kerning;
    }

    public RunStyle copy() {
        // The copy shares the BorderSpec and Bounds instances and also takes over shading and
        // vertical alignment.
        RunStyle copy = new RunStyle(fontName, fontSize, weight, border, bold, italic, underline, spacingTwips, positionOffset,
                kerning);
        copy.shading = shading;
        copy.verticalAlign = verticalAlign;
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy(), so the declared exception never occurs.
        return copy();
    }

}
