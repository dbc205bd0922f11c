/*
 * Builds an ODF draw:g group whose first child is a frame rectangle sized from the group's width
 * and height. The constructor stores the placement values and then calls initGeometry, which reads
 * width and height, so those fields must be set before it runs. When the node is written,
 * writeClosingTag emits everything: an optional draw:a link around draw:g, the draw:z-index
 * attribute, then each child's write in the order the children were added. The other stored values
 * (style name, offsets, top, left, column, row) are only exposed through accessors here.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Writes a draw:g group, wrapped in a draw:a link when url is non-null. All output happens in
 * writeClosingTag.
 */
class GroupShape extends XmlNode
{

    private Collection<ShapeElement> children;

    private String styleName;

    private int width;

    private int height;

    private int offsetX;

    private int offsetY;

    private int zIndex;

    private final int top;

    private final int left;

    private final int column;

    private final int row;

    private final String url;

    GroupShape(OdsArchive xmlWriter, int left, int top, int width, int height,
            int column, int row, String url, int index)
    {
        super(xmlWriter);
        children = new ArrayList<ShapeElement>();
        zIndex = 0;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.column = column;
        this.row = row;
        this.url = url;
        zIndex = index;
        // This call must stay after the width and height assignments, because initGeometry sizes
        // the frame rectangle from them.
        initGeometry();
    }

    /**
     * Every group starts with a rectangle child sized width x height divided by 15 (e.g. 1500 ->
     * 100), with stroke opacity 0. Children keep insertion order, so it is always written first.
     */
    private void initGeometry()
    {
        OdsArchive xmlWriter = getWriter();
        Rectangle2D ellipse = new Rectangle2D.Float(OdfUnits.divideByFifteen(0), //
                OdfUnits.divideByFifteen(0), //
                OdfUnits.divideByFifteen(width), //
                OdfUnits.divideByFifteen(height));
        GraphicStyle defaultStyle = xmlWriter.graphicStyle(1.0f, 0);
        defaultStyle.setStrokeOpacity(0.0f);
        // The rectangle gets the style returned by cacheGraphicStyle, not defaultStyle itself.
        GraphicStyle mainStyle = xmlWriter.cacheGraphicStyle(defaultStyle);
        // getBounds rounds outward to whole numbers, e.g. a width of 20 gives 20/15 = 1.333 and a
        // bounds width of 2.
        addChild(new RectShape(xmlWriter, mainStyle, ellipse, ellipse
                .getBounds(), null));
    }

    @Override
    void writeOpeningTag() throws ReportException2
    {
    }

    @Override
    void writeClosingTag() throws ReportException2
    {
        OdsArchive p = getWriter();
        boolean hasUrl = url != null;

        // draw:a must enclose draw:g, so the two are ended in reverse order further down.
        if (hasUrl)
        {
            p.writeStartElement("draw:a");
            p.writeAttribute("xlink:type", "simple");
            p.writeAttribute("xlink:href", url);
        }
        p.writeStartElement("draw:g");
        // The z-index is written as a plain integer with no unit.
        p.writeAttribute("draw:z-index", OdfUnits.getValue(zIndex));

        // Children are written inside draw:g in insertion order, so shapes passed to addChild
        // after construction come after the frame rectangle.
        for (ShapeElement f : children)
        {
            f.write();
        }
        p.writeEndElement();

        if (hasUrl)
        {
            p.writeEndElement();
        }
    }

    String getStyleName()
    {
        return styleName;
    }

    void setStyleName(String styleName)
    {
        this.styleName = styleName;
    }

    int getZIndex()
    {
        return zIndex;
    }

    /**
     * A new value only reaches the output if it is set before writeClosingTag, which reads zIndex.
     */
    void setZIndex(int zIndex)
    {
        this.zIndex = zIndex;
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }

    void addChild(ShapeElement s)
    {
        children.add(s);
    }

    int getOffsetX()
    {
        return offsetX;
    }

    void setOffsetX(int offsetX)
    {
        this.offsetX = offsetX;
    }

    int getOffsetY()
    {
        return offsetY;
    }

    void setOffsetY(int offsetY)
    {
        this.offsetY = offsetY;
    }

    int getTop()
    {
        return top;
    }

    int getLeft()
    {
        return left;
    }

    int getColumn()
    {
        return column;
    }

    int getRow()
    {
        return row;
    }

    String getUrl()
    {
        return url;
    }
}
