/*
 * Holds the bounds, border style, link and tool tip of a box and writes them with one writeText
 * call on a TableWriter. The bounds have setters, so the box can be moved or resized after
 * creation. The style, link, tool tip and spanning flag stay fixed.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.TableWriter;

/**
 * A box with border and background, relative to its band. Boxes of elements that span several sections are written
 * as one fragment per band.
 */
public class Box2 extends ReportElement {

    private int x;

    private int y;

    private int width;

    private int height;

    private final Adornment style;

    /**
     * May be null when the box has no hyperlink; it is passed on unchanged.
     */
    private final String url;

    private final String toolTip;

    /**
     * Set for each band fragment of an element that spans several sections, and passed to the
     * writer as the last argument.
     */
    private final boolean spanning;

    /**
     * Create a box.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param width the width
     * @param height the height
     * @param style the border and background
     * @param url the hyperlink or null
     * @param toolTip the tool tip or bookmark or null
     * @param spanning true if the box is a fragment of an element that spans several sections
     */
    public Box2( int x, int y, int width, int height, Adornment style, String url, String toolTip, boolean spanning ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.url = url;
        this.toolTip = toolTip;
        this.spanning = spanning;
    }

    @Override
    void write( TableWriter writer ) throws ReportException2 {
        // Writes the current field values, so a setter only takes effect if it is called before
        // write.
        writer.writeText( x, y, width, height, style, url, toolTip, spanning );
    }

    /**
     * @return the border and background
     */
    public Adornment getStyle() {
        return style;
    }

    /**
     * @return the x-coordinate
     */
    public int getX() {
        return x;
    }

    /**
     * @param x the x-coordinate
     */
    public void setX( int x ) {
        // Only the field changes; nothing is written until write is called.
        this.x = x;
    }

    /**
     * @return the y-coordinate
     */
    public int getY() {
        return y;
    }

    /**
     * @param y the y-coordinate
     */
    public void setY( int y ) {
        this.y = y;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height
     */
    public void setHeight( int height ) {
        this.height = height;
    }
}
