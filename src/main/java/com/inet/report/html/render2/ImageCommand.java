/*
 * Table-writer element that passes a Chunk2 with its x, y and page index to
 * TableWriter.writeNumber when written; getImage returns that same chunk.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.font.Chunk2;
import com.inet.report.graphics.TableWriter;

/**
 * This command write an image or a number in a table writer
 *
 */
public class ImageCommand extends ReportElement {

    private final Chunk2 image;
    private final int x;
    private final int y;
    private final int pageIndex;

    public ImageCommand(Chunk2 image, int x, int y, int pageIndex) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.pageIndex = pageIndex;
    }

    @Override
    void write(TableWriter target) throws ReportException2 {
        // The coordinates and page index go through unchanged.
        target.writeNumber(image, x, y, pageIndex);
    }

    public Chunk2 getImage() {
        return image;
    }
}
