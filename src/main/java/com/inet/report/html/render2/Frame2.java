/*
 * Describes a subreport frame whose position, width, style and tool tip are fixed at creation,
 * while the height is filled in later through setHeight. write passes all of these values to
 * writeCell of a TableWriter.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.TableWriter;

/**
 * The frame of a subreport. The commands of the subreport follow it up to the {@link EndGroupElement} that closes it.
 */
public class Frame2 extends ReportElement {

    private final int x;

    private final int y;

    private final int width;

    /**
     * Not final, and 0 until setHeight is called, so writing earlier produces a frame of height 0.
     */
    private int height;

    private final Adornment style;

    private final String toolTip;

    /**
     * Create a frame; the height is set when the subreport is done.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param width the width
     * @param style the border and background
     * @param toolTip the tool tip or null
     */
    Frame2( int x, int y, int width, Adornment style, String toolTip ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.style = style;
        this.toolTip = toolTip;
    }

    @Override
    void write( TableWriter writer ) throws ReportException2 {
        // Uses the height as it is at the time of writing.
        writer.writeCell( x, y, width, height, style, toolTip );
    }

    /**
     * @param height the height of the subreport
     */
    void setHeight( int height ) {
        this.height = height;
    }

    /**
     * @return the x-coordinate
     */
    public int getX() {
        return x;
    }

    /**
     * @return the y-coordinate
     */
    public int getY() {
        return y;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }
}
