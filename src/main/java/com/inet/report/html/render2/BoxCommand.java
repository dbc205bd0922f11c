package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.TableWriter;
import com.inet.report.signing.KeyStoreSigner;

/**
 * A write command for a region
 */
public class BoxCommand extends ReportElement {

    private  final int x;

    private final int width;

    private  final int height;

    private  final int y;

    /**
     * The border is a KeyStoreSigner and is passed to writeImageCell unchanged.
     */
    private  final KeyStoreSigner border;

    private  final Adornment style;

    /**
     * A write command for a cell.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param width the width
     * @param height the height
     * @param style the style
     * @param border the border
     */
    public BoxCommand(int x, int y, int width, int height, Adornment style, KeyStoreSigner border) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.border = border;
    }

    /** {@inheritDoc} */
    @Override
    void write(TableWriter writer) throws ReportException2 {
        // Written as an image cell with the coordinates in x, y, width, height order, matching the
        // constructor parameters.
        writer.writeImageCell(x, y, width, height, style, border);
    }
}
