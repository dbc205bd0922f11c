package com.inet.report.graphics;

import com.inet.report.ReportException2;
import com.inet.report.font.Chunk2;

/**
 * A renderer for text chunks.
 *
 */
public interface ShapeRenderer extends GraphicsProvider {

    /**
     * Draws a text.
     * 
     * @param text
     *            the chunk.
     * @param maxwidth
     *            the maximum width.
     * @throws ReportException2
     *             If there is a problem with the export type.
     */
    public void drawText(Chunk2 text, int maxwidth) throws ReportException2;

    /**
     * Moves to a new position.
     *
     * @param x
     *            the new x position
     * @param y
     *            the new y position
     */
    public void moveTo(int x, int y);

    /**
     * Ends the current block.
     */
    void endBlock();

}
