package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;
import com.inet.report.odf.style.CellBorder.BorderSide;
import com.inet.report.odf.style.CellBorder.LineStyle;

import javax.xml.stream.XMLStreamException;

/**
 * <p>
 * A TableCellStyle object describes the appearance of a table-cell in the report:
 * alignment, rotation, background color, borders and paddings.
 * </p>
 * <p>
 * Optionally a data style is referenced by name, which is used for numeric and other data
 * of the cells with this style.
 * </p>
 */
class TableCellStyle extends Style {

    /**
     * DEFAULT writes no text-align and no alignment-source attributes, so the cell keeps what the
     * parent style "Default" defines.
     */
    static enum HorizontalAlignment2 {
        DEFAULT, LEFT, CENTERED, RIGHT, JUSTIFIED
    }

    static enum VerticalAlignment {
        TOP, MIDDLE, BOTTOM
    }

    /**
     * DEFAULT writes no rotation-angle attribute.
     */
    static enum TextRotation {
        DEFAULT, TEXT_ROTATION_90_DEGREE, TEXT_ROTATION_180_DEGREE, TEXT_ROTATION_270_DEGREE
    }

    private HorizontalAlignment2 horizontalAlign = HorizontalAlignment2.DEFAULT;

    private VerticalAlignment verticalAlign = VerticalAlignment.TOP;

    private CellBorder border = CellBorder.EMPTY;

    private TextRotation rotation = TextRotation.DEFAULT;

    /**
     * White in the 0x00RRGGBB format used by setBackgroundColor.
     */
    private int backgroundColor = 0x00FFFFFF;

    private int marginLeft = 0;

    private int paddingLeft = 0;

    private int paddingRight = 0;

    private int extraPadding = 0;

    /**
     * Stays null when no DataStyle was given, and then no data-style-name attribute is written.
     */
    private String dataStyleName;
    
    private TextStyle extraContent;

    /**
     * Creates a cell style which writes to the given archive.
     *
     * @param writer The {@link OdsArchive} where the style xml has to be written to.
     * @param numberStyle The {@link DataStyle} which is used to render numeric data of the associated cells or null
     * if none is specified.
     */
    TableCellStyle(OdsArchive writer, DataStyle numberStyle) {
        super(writer, "table-cell");
        if (numberStyle != null) {
            this.dataStyleName = numberStyle.getName();
        }
    }

    TableCellStyle(OdsArchive writer) {
        this(writer, null);
    }

    /**
     * Creates a cell style without an archive and without a data style.
     */
    TableCellStyle() {
        this(null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void assignName(int index) {
        // Cell style names take the form "ce" plus index, so index 3 gives "ce3".
        setName("ce" + index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
        super.writeOpeningTag();
        OdsArchive writer = getWriter();
        // Every cell style derives from the style named "Default", and attributes left out below
        // are taken from it.
        writer.writeAttribute("style:parent-style-name", "Default");

        if (dataStyleName != null) {
            writer.writeAttribute("style:data-style-name", dataStyleName);
        }

        writer.writeStartElement("style:table-cell-properties");
        // Only an explicit alignment pins the alignment source and disables repeated content.
        // DEFAULT leaves both to the parent style.
        if (horizontalAlign == HorizontalAlignment2.CENTERED || horizontalAlign == HorizontalAlignment2.RIGHT
                || horizontalAlign == HorizontalAlignment2.LEFT || horizontalAlign == HorizontalAlignment2.JUSTIFIED) {
            writer.writeAttribute("style:text-align-source", "fix");
            writer.writeAttribute("style:repeat-content", "false");
        }

        // This is written even for the default white, so every cell style carries a background
        // color.
        writer.writeAttribute("fo:background-color", OdfUnits.toHexColor(backgroundColor));

        // set the rotation of the text
        if (rotation == TextRotation.TEXT_ROTATION_90_DEGREE) {
            writer.writeAttribute("style:rotation-angle", "90");
        } else if (rotation == TextRotation.TEXT_ROTATION_180_DEGREE) {
            writer.writeAttribute("style:rotation-angle", "180");
        } else if (rotation == TextRotation.TEXT_ROTATION_270_DEGREE) {
            writer.writeAttribute("style:rotation-angle", "270");
        }

        // set the vertical alignment
        if (verticalAlign == VerticalAlignment.TOP) {
            writer.writeAttribute("style:vertical-align", "top");
        } else if (verticalAlign == VerticalAlignment.BOTTOM) {
            writer.writeAttribute("style:vertical-align", "bottom");
        } else if (verticalAlign == VerticalAlignment.MIDDLE) {
            writer.writeAttribute("style:vertical-align", "middle");
        }

        // This is an identity check, so only the shared CellBorder.EMPTY instance skips
        // writeBorders.
        if(border != CellBorder.EMPTY) {
            writeBorders(writer);
        }

        // Zero and negative paddings are omitted. Positive values are base units converted with
        // toCentimeters3.
        if (paddingLeft > 0) {
            writer.writeAttribute("fo:padding-left", OdfUnits.toCentimeters3(paddingLeft));
        }

        if (paddingRight > 0) {
            writer.writeAttribute("fo:padding-right", OdfUnits.toCentimeters3(paddingRight));
        }

        // This closes table-cell-properties. The paragraph-properties that follow are its siblings
        // inside the style element, which is still open.
        writer.writeEndElement();
        // DEFAULT writes no paragraph-properties. LEFT and RIGHT map to the writing-direction
        // values start and end.
        if (horizontalAlign == HorizontalAlignment2.LEFT) {
            writer.writeStartElement("style:paragraph-properties");
            writer.writeAttribute("fo:text-align", "start");
            writer.writeEndElement();
        }else if (horizontalAlign == HorizontalAlignment2.RIGHT) {
            writer.writeStartElement("style:paragraph-properties");
            writer.writeAttribute("fo:text-align", "end");
            writer.writeEndElement();
        }else if (horizontalAlign == HorizontalAlignment2.CENTERED) {
            writer.writeStartElement("style:paragraph-properties");
            writer.writeAttribute("fo:text-align", "center");
            writer.writeEndElement();
        }else if (horizontalAlign == HorizontalAlignment2.JUSTIFIED) {
            writer.writeStartElement("style:paragraph-properties");
            writer.writeAttribute("fo:text-align", "justify");
            writer.writeEndElement();
        }

        if (marginLeft > 0) {
            writer.writeStartElement("style:paragraph-properties");
            writer.writeAttribute("fo:text-align", "start");
            writer.writeAttribute("fo:margin-left", OdfUnits.toCentimeters3(marginLeft));
            writer.writeEndElement();
        }

        // The extra content is written inside the still-open style element, after all property
        // elements.
        if (extraContent != null) {
            extraContent.write();
        }
    }

    private void writeBorders(OdsArchive writer) throws ReportException2 {
        String top = null;
        String right = null;

        BorderSide borderSide;
        LineStyle lineStyle;

        borderSide = border.getRight();
        lineStyle = borderSide.getStyle();
        if (lineStyle != LineStyle.NONE) {
            writeBorderSide(writer, "fo:border-left", "style:border-line-width-left", lineStyle, borderSide.getOffset(),
                    borderSide.getLineWidth());
        }

        borderSide = border.getBottom();
        lineStyle = borderSide.getStyle();
        if (lineStyle != LineStyle.NONE) {
            writeBorderSide(writer, "fo:border-right", "style:border-line-width-right", lineStyle,
                    borderSide.getOffset(), borderSide.getLineWidth());
        }

        borderSide = border.getTop();
        lineStyle = borderSide.getStyle();
        if (lineStyle != LineStyle.NONE) {
            writeBorderSide(writer, "fo:border-bottom", "style:border-line-width-bottom", lineStyle,
                    borderSide.getOffset(), borderSide.getLineWidth());
        }

        borderSide = border.getLeft();
        lineStyle = borderSide.getStyle();
        if (lineStyle != LineStyle.NONE) {
            writeBorderSide(writer, "fo:border-top", "style:border-line-width-top", lineStyle, borderSide.getOffset(),
                    borderSide.getLineWidth());
        }

        if (border.isShadow()) {
            writer.writeAttribute("style:shadow",
                    OdfUnits.toHexColor(border.getShadowColor()) + " " + "0.176cm 0.176cm");
        }
    }

    private void writeBorderSide(OdsArchive writer, String tag, String tagDouble, LineStyle lineStyle, int offset,
            int borderWidth) throws ReportException2 {
        String valueString = null;
        // NONE writes "none". Every other style writes the width converted from base units to
        // centimeters, followed by the keyword for the line style.
        if (lineStyle == LineStyle.NONE) {
            valueString = "none";
        } else if (lineStyle == LineStyle.SINGLE) {
            valueString = OdfUnits.toCentimeters(OdfUnits.toBaseUnit(borderWidth)) + " solid " + OdfUnits.toHexColor(offset);
        } else if (lineStyle == LineStyle.DOUBLE) {
            valueString = OdfUnits.toCentimeters(OdfUnits.toBaseUnit(borderWidth)) + " double " + OdfUnits.toHexColor(offset);
        } else if (lineStyle == LineStyle.DOTTED) {
            valueString = OdfUnits.toCentimeters(OdfUnits.toBaseUnit(borderWidth)) + " dotted " + OdfUnits.toHexColor(offset);
        } else if (lineStyle == LineStyle.DASHED) {
            valueString = OdfUnits.toCentimeters(OdfUnits.toBaseUnit(borderWidth)) + " dashed " + OdfUnits.toHexColor(offset);
        }

        writer.writeAttribute(tag, valueString);

        // A double line also needs the three widths of inner line, gap and outer line. Here all
        // three equal the border width.
        if (lineStyle == LineStyle.DOUBLE) {
            StringBuilder builder = new StringBuilder();
            builder.append(OdfUnits.toCentimeters(OdfUnits.toBaseUnit(borderWidth)))
                    .append(' ').append(OdfUnits.toCentimeters(OdfUnits.toBaseUnit(borderWidth)))
                    .append(' ').append(OdfUnits.toCentimeters(OdfUnits.toBaseUnit(borderWidth)));
            writer.writeAttribute(tagDouble, builder.toString());
        }
    }

    /**
     * Call this method to receive the actual horizontal alignment of the text.
     *
     * @return The current {@link HorizontalAlignment2} which is used to render the text within
     * the table-cell of this style.
     */
    HorizontalAlignment2 getHorizontalAlign() {
        return horizontalAlign;
    }

    /**
     * Set the horizontal alignment for the text within the table-cell, keeping the current rotation.
     *
     * @param horizontalAlign The {@link HorizontalAlignment2} used to render the text within the table-cell.
     */
    void setHorizontalAlign(HorizontalAlignment2 horizontalAlign) {
        setAlignment(horizontalAlign, this.rotation);
    }

    /**
     * Call this method to receive the actual degree of rotation of the text content of the table-cell of this style.
     *
     * @return The current {@link TextRotation} which is used in the table-cell.
     */
    TextRotation getRotation() {
        return rotation;
    }

    /**
     * Specify a new rotation for the text of the table-cell of this style.
     *
     * @param rotation The {@link TextRotation} used to render the text in the table-cell of this style.
     */
    void setRotation(TextRotation rotation) {
        setAlignment(this.horizontalAlign, rotation);
    }

    /**
     * The method used to change the rotation and alignment of the text in
     * the table-cell of this style where it is presented.
     *
     * @param horizontalAlign The new horizontal alignment used to render the text in the table-cell.
     * @param rotation The new rotation used to render the text in the table-cell.
     */
    void setAlignment(HorizontalAlignment2 horizontalAlign, TextRotation rotation) {
        this.rotation = rotation;

        // Unrotated text keeps the requested alignment and always resets the vertical alignment to
        // TOP.
        if (rotation == TextRotation.DEFAULT) {
            this.horizontalAlign = horizontalAlign;
            verticalAlign = VerticalAlignment.TOP;
        } else if (rotation == TextRotation.TEXT_ROTATION_90_DEGREE) {
            if (horizontalAlign == HorizontalAlignment2.DEFAULT
                    || horizontalAlign == HorizontalAlignment2.LEFT) {
                this.horizontalAlign = horizontalAlign;
                verticalAlign = VerticalAlignment.BOTTOM;
            } else if (horizontalAlign == HorizontalAlignment2.CENTERED) {
                this.horizontalAlign = HorizontalAlignment2.LEFT;
                verticalAlign = VerticalAlignment.MIDDLE;
            } else if (horizontalAlign == HorizontalAlignment2.JUSTIFIED) {
                this.horizontalAlign = HorizontalAlignment2.LEFT;
                verticalAlign = VerticalAlignment.BOTTOM;
            } else if (horizontalAlign == HorizontalAlignment2.RIGHT) {
                this.horizontalAlign = HorizontalAlignment2.LEFT;
                verticalAlign = VerticalAlignment.TOP;
            }
        } else if (rotation == TextRotation.TEXT_ROTATION_180_DEGREE) {
            verticalAlign = VerticalAlignment.BOTTOM;
            if (horizontalAlign == HorizontalAlignment2.DEFAULT
                    || horizontalAlign == HorizontalAlignment2.LEFT) {
                this.horizontalAlign = HorizontalAlignment2.RIGHT;
            } else {
                if (horizontalAlign == HorizontalAlignment2.CENTERED) {
                    this.horizontalAlign = horizontalAlign;
                } else if (horizontalAlign == HorizontalAlignment2.JUSTIFIED) {
                    this.horizontalAlign = horizontalAlign;
                    this.horizontalAlign = HorizontalAlignment2.RIGHT;
                } else if (horizontalAlign == HorizontalAlignment2.RIGHT) {
                    this.horizontalAlign = HorizontalAlignment2.LEFT;
                }
            }
        } else if (rotation == TextRotation.TEXT_ROTATION_270_DEGREE) {
            this.horizontalAlign = HorizontalAlignment2.RIGHT;
            if (horizontalAlign == HorizontalAlignment2.DEFAULT
                    || horizontalAlign == HorizontalAlignment2.LEFT) {
                verticalAlign = VerticalAlignment.TOP;
            } else {
                if (horizontalAlign == HorizontalAlignment2.CENTERED) {
                    verticalAlign = VerticalAlignment.MIDDLE;
                } else if (horizontalAlign == HorizontalAlignment2.JUSTIFIED) {
                    verticalAlign = VerticalAlignment.TOP;
                } else if (horizontalAlign == HorizontalAlignment2.RIGHT) {
                    verticalAlign = VerticalAlignment.BOTTOM;
                }
            }
        }
    }

    /**
     * The current background color of the table-cell which belongs to this style.
     *
     * @return The current background color which is associated to this style.
     */
    int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Set the background color of this table-cell and therefore it replaces the current
     * background color of this style.<br>
     * Pixel format: 0x00RRGGBB
     *
     * @param backgroundColor The new background color of this cell-style.
     */
    void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    int getMarginLeft() {
        return marginLeft;
    }

    void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    /**
     * The padding-left of this cell-style in base-units.
     *
     * @return The current padding of the left border of the cell.
     */
    int getPaddingLeft() {
        return paddingLeft;
    }

    /**
     * Set a new padding-left in base-units for this cell-style.
     *
     * @param paddingLeft The padding-left in base-units.
     */
    void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    /**
     * The padding used on the right side of the cell in base-units.
     *
     * @return The padding used on the right side of the cell.
     */
    int getPaddingRight() {
        return paddingRight;
    }

    /**
     * Set the padding-right for this cell-style in base-units.
     *
     * @param paddingRight The padding in base-units.
     */
    void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    int getExtraPadding() {
        return extraPadding;
    }

    void setExtraPadding(int extraPadding) {
        this.extraPadding = extraPadding;
    }

    void setOuterBorder(LineStyle style, int color, int width) {
        border = CellBorder.withLeft(border, style, color, width);
    }

    void setInnerBorder(LineStyle style, int color, int width) {
        border = CellBorder.withTop(border, style, color, width);
    }
    
    void setShadowBorder(LineStyle style, int color, int width) {
        border = CellBorder.withRight(border, style, color, width);
    }

    void setDiagonalBorder(LineStyle downDiagonal, int aForeColor, int aLineWidth) {
        border = CellBorder.withBottom(border, downDiagonal, aForeColor, aLineWidth);
    }

    void setBorderSpacing(int spacing) {
        border = CellBorder.withShadow(border, true, spacing);
    }

    /**
     * Replaces the border of this cell-style with the one which is passed.
     *
     * @param border The new {@link CellBorder} which manages the border-appearance of
     * this cell-format in the report.
     */
    void setBorder(CellBorder border) {
        this.border = border;
    }

    TextStyle getExtraContent() {
        return extraContent;
    }

    void setExtraContent(TextStyle extraContent) {
        this.extraContent = extraContent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // This hashes exactly the fields compared in equals. A new field has to be added to both
        // methods, or equal styles may hash differently.
        int result = super.hashCode();
        result = prime * result + backgroundColor;
        result = prime * result + ((border == null) ? 0 : border.hashCode());
        result = prime * result + marginLeft;
        result = prime * result + ((horizontalAlign == null) ? 0 : horizontalAlign.hashCode());
        result = prime * result + paddingLeft;
        result = prime * result + extraPadding;
        result = prime * result + paddingRight;
        result = prime * result + ((extraContent == null) ? 0 : extraContent.hashCode());
        result = prime * result + ((rotation == null) ? 0 : rotation.hashCode());
        result = prime * result + ((dataStyleName == null) ? 0 : dataStyleName.hashCode());
        result = prime * result + ((verticalAlign == null) ? 0 : verticalAlign.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // An exact class match is required, so a subclass instance is never equal to a
        // TableCellStyle.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TableCellStyle other = (TableCellStyle)obj;
        if (backgroundColor != other.backgroundColor) {
            return false;
        }
        if (border == null) {
            if (other.border != null) {
                return false;
            }
        } else if (!border.equals(other.border)) {
            return false;
        }
        if (marginLeft != other.marginLeft) {
            return false;
        }
        if (horizontalAlign != other.horizontalAlign) {
            return false;
        }
        if (paddingLeft != other.paddingLeft) {
            return false;
        }
        if (extraPadding != other.extraPadding) {
            return false;
        }
        if (paddingRight != other.paddingRight) {
            return false;
        }
        if (extraContent == null) {
            if (other.extraContent != null) {
                return false;
            }
        } else if (!extraContent.equals(other.extraContent)) {
            return false;
        }
        if (rotation != other.rotation) {
            return false;
        }
        if (dataStyleName == null) {
            if (other.dataStyleName != null) {
                return false;
            }
        } else if (!dataStyleName.equals(other.dataStyleName)) {
            return false;
        }
        if (verticalAlign != other.verticalAlign) {
            return false;
        }
        return true;
    }
}
