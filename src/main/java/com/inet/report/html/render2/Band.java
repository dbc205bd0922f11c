/*
 * Stores the position, size, background and break flag of one section band and writes them as a
 * single cell through a TableWriter. init sets the position and flags, and setSize sets the size.
 * Both must be called before write, or the cell is drawn with the zero defaults of the fields.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableWriter;

/**
 * The area of one section row in the command stream. The commands of the section follow it up to the
 * {@link EndSectionElement} that closes it.
 */
public class Band extends ReportElement {

    private int x;

    private int y;

    private int width;

    private int height;

    /**
     * -1 means no background, as stated for init; the value is passed to drawCell unchanged.
     */
    private int background;

    /**
     * Passed to drawCell as its last argument.
     */
    private boolean breakable;

    /**
     * Sets the position of the band.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param background the background color of the band, -1 for none
     * @param breakable true if the content of the band may break over pages
     */
    void init( int x, int y, int background, boolean breakable ) {
        this.x = x;
        this.y = y;
        this.background = background;
        this.breakable = breakable;
    }

    /**
     * Sets the size of the band.
     * @param width the width
     * @param height the height
     */
    void setSize( int width, int height ) {
        this.width = width;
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

    /**
     * The distance from the band to the index where boxes of the band are inserted: directly after the band, so that
     * they lie under its content.
     * @return the offset of the insert index
     */
    int getCommandOffset() {
        // Always 1, so boxes are inserted at the index right after the band itself.
        return 1;
    }

    @Override
    void write( TableWriter writer ) throws ReportException2 {
        writer.drawCell( x, y, width, height, background, breakable );
    }

    @Override
    public String toString() {
        // Background and break flag are left out of this text.
        return "Band[x:" + x + " y:" + y + " w:" + width + " h:" + height + "]";
    }
}
