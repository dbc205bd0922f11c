/*
 * Holds the bounds and style of a line and writes them as one empty cell through a TableWriter.
 * The bounds can be changed through setters until the line is written; the adornment stays fixed.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.TableWriter;

/**
 * A horizontal or vertical line, relative to its band. A width of 0 is a vertical line, a height of 0 a horizontal
 * line.
 */
public class Line extends ReportElement {

    private int x;

    private int y;

    private int width;

    private int height;

    /**
     * Fixed at creation and also returned by getAdornment.
     */
    private final Adornment adornment;

    /**
     * Create a line.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param width the width
     * @param height the height
     * @param adornment the line style
     */
    public Line( int x, int y, int width, int height, Adornment adornment ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
    }

    @Override
    void write( TableWriter writer ) throws ReportException2 {
        // Written through writeEmptyCell with the current bounds and the adornment as its only
        // style.
        writer.writeEmptyCell( x, y, width, height, adornment );
    }

    /**
     * @return the line style
     */
    public Adornment getAdornment() {
        return adornment;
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
