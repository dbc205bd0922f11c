package com.inet.viewer;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Class to store information about a clickable area on the page.
 */
class PageClip {

    /**
     * Horizontal position of this clip.
     */
    private int x;

    /**
     * Vertical position of this clip.
     */
    private int y;

    /**
     * Horizontal size of this clip.
     */
    private int width;

    /**
     * Vertical size of this clip.
     */
    private int height;

    /**
     * the url of this clip.
     */
    URL url;

    /**
     * The type of link.
     */
    int linkType;

    /**
     * The tooltip to be shown when the cursor is over this clip.
     */
    String toolTip;

    /**
     * The name of the sub report, or null for no sub report.
     */
    String subReport;

    /**
     * The path of the sub report, or null for no sub report.
     */
    String subReportPath;

    /**
     * scale() later rewrites these four values in place.
     */
    PageClip(int x, int y, int width, int height) {

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    PageClip(int x, int y, int width, int height, int linkType, URL url) {

        this(x, y, width, height);
        this.linkType = linkType;
        this.url = url;
        try {
            // The tooltip shows the URL with escapes decoded, e.g. a%20b+c becomes "a b c". url
            // must be non-null. UTF-8 is always supported by the platform, so the fallback runs only
            // when the URL contains an escape that cannot be decoded.
            this.toolTip = URLDecoder.decode(url.toExternalForm(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.toolTip = url.toExternalForm();
        } catch (IllegalArgumentException e) {
            this.toolTip = url.toExternalForm();
        }
    }

    PageClip(int x, int y, int width, int height, int linkType, String subReport,
            String subReportPath) {

        this(x, y, width, height);
        this.linkType = linkType;
        this.subReport = subReport;
        this.subReportPath = subReportPath;
        // Sub-report clips show their path as the tooltip.
        this.toolTip = subReportPath;
    }

    PageClip(int x, int y, int width, int height, String toolTip) {

        this(x, y, width, height);
        this.toolTip = toolTip;
    }

    /**
     * Checks whether the given point lies within this clip.
     * @param x2 the horizontal coordinate
     * @param y2 the vertical coordinate
     * @return true if the point is inside this clip
     */
    boolean contains(int x2, int y2) {

        // Left and top edges are inside, right and bottom edges outside: x = 10 with width 5 holds
        // x 10 to 14. A zero or negative size contains no point.
        return (x2 >= this.x) && (x2 - this.x < this.width) && (y2 >= this.y) && (y2 - this.y < this.height);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public String toString() {

        return "com.inet.viewer.PageClip [x=" + this.x + ", y=" + this.y + ", width=" + this.width
                + ", height=" + this.height + ", url=" + this.url + ", linkType="
                + this.linkType + ", toolTip=" + this.toolTip + ", subReport=" + this.subReport
                + "]";
    }

    /**
     * Scales this clip with the given zoom factor.
     *
     * @param scaleFactor the zoom factor for this clip.
     * @return this.
     */
    public PageClip scale(float scaleFactor) {

        // Each value is truncated separately. At factor 0.5, x = 15 and width = 15 become 7 and 7,
        // so the right edge moves from 30 to 14 rather than 15. Repeated calls compound the
        // factors.
        x = (int)(x * scaleFactor);
        y = (int)(y * scaleFactor);
        width = (int)(width * scaleFactor);
        height = (int)(height * scaleFactor);
        return this;
    }
}
