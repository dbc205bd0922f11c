package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.TableWriter;

/**
 * A link write command
 *
 *
 */
public class RegionCommand extends ReportElement {

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Adornment style;
    private final String url;
    private final String linkTarget;
    private final boolean bordered;
    private boolean filled;

    /**
     * Constructor
     *
     * @param x position
     * @param y position
     * @param width width
     * @param height height
     * @param style the style
     * @param url link url
     * @param linkTarget the link target
     * @param bordered if the link region is bordered
     * @param filled if the link region is filled
     */
    protected RegionCommand(int x, int y, int width, int height, Adornment style, String url, String linkTarget, boolean bordered, boolean filled) {
        // Protected, so instances come from subclasses or this package only.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.url = url;
        this.linkTarget = linkTarget;
        this.bordered = bordered;
        this.filled = filled;
    }

    @Override
    void write(TableWriter target) throws ReportException2 {
        // Bordered and filled are passed unchanged. The table writer alone decides how the link
        // region is drawn from them.
        target.writeLink(x, y, width, height, style, url, linkTarget, bordered, filled);
    }

}
