package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.TableWriter;

/**
 * A write command for a mergeable textfield.
 */
public class StartTextbox extends ReportElement {

    /**
     * Position and size can change after creation. Visibility, style, rotation and glyph
     * orientation are fixed.
     */
    private int y;

    private final boolean visible;

    private  final Adornment style;

    private int width;

    private int height;

    private  final int rotation;

    private  final int glyphOrientation;

    private int x;

    /**
     * Not final, but no method changes them. They are set only by a constructor.
     */
    private  String url;

    private  String toolTip;

    private boolean wrapped;

    /**
     * A write command for a start Textbox. This is used for textfields, or merged fields.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param width the width
     * @param height the height
     * @param visible the visibility
     * @param style the style
     * @param rotation the rotation
     * @param glyphOrientation the glyph orientation
     * @param url the URL
     * @param toolTip the tool-tip
     */
    public StartTextbox(int x, int y, int width, int height, boolean visible, Adornment style, int rotation,
            int glyphOrientation, String url, String toolTip) {
        // Without the flag, wrapped defaults to false.
        this(x, y, width, height, visible, style, rotation, glyphOrientation, url, toolTip, false);
    }

    public StartTextbox(int x, int y, int width, int height, boolean visible, Adornment style, int rotation,
            int glyphOrientation, String url, String toolTip, boolean wrapped) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.visible = visible;
        this.style = style;
        this.rotation = rotation;
        this.glyphOrientation = glyphOrientation;
        this.url = url;
        this.toolTip = toolTip;
        this.wrapped = wrapped;
    }

    /**
     * Copies every field, including wrapped. The style reference is shared with the original.
     * Setters on the copy do not affect the original.
     */
    public StartTextbox(StartTextbox other) {
        this(other.x, other.y, other.width, other.height, other.visible, other.style, other.rotation, other.glyphOrientation, other.url,
            other.toolTip, other.wrapped);
    }

    /** {@inheritDoc} */
    @Override
    void write(TableWriter writer) throws ReportException2 {
        // Uses the current position and size, so changes made through the setters before writing
        // take effect.
        writer.writeMergedCell(x, y, width, height, visible, style, rotation, glyphOrientation, url, toolTip, wrapped);
    }

    /**
     * @return the y
     */
    public int getY() {
        return y;
    }

    /**
     * @param y the y to set
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the new height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns the x of the command.
     * @return the X
     */
    public int getX() {
        return this.x;
    }

    /**
     * Sets the x.
     * @param x the x to set
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * @return the visible
     */
    boolean isVisible() {
        return visible;
    }

    /**
     * @return the style
     */
    Adornment getStyle() {
        return style;
    }

    /**
     * @return the rotation
     */
    int getRotation() {
        return rotation;
    }

    /**
     * @return the url
     */
    String getUrl() {
        return url;
    }

    /**
     * @return the toolTip
     */
    String getToolTip() {
        return toolTip;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "StartTextbox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }

}
