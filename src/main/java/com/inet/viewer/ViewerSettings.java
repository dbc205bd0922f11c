package com.inet.viewer;

/**
 * The user defined page layout setup settings.
 */
class ViewerSettings {

    /**
     * A plain value holder with no validation. Every field starts at 0, and setters accept any
     * value, including negative ones.
     */
    private int pageNumber;

    private int printableWidth;

    private int printableHeight;

    private int leftMargin;

    private int topMargin;

    private int rightMargin;

    private int bottomMargin;

    /**
     * orientation is stored as given; nothing here ties it to the margins or heights.
     */
    private int orientation;

    /**
     * Stays 0 until setTimestamp is called; the unit is whatever the caller passes.
     */
    private long timestamp;

    /**
     * Sets the page number.
     * @param pageNumber the page number.
     */
    void setPageNumber(int pageNumber) {

        this.pageNumber = pageNumber;
    }

    /**
     * Returns the page number.
     * @return page number.
     */
    int getPageNumber() {

        return this.pageNumber;
    }

    /**
     * Sets the printable width.
     * @param printableWidth the printable width.
     */
    void setPrintableWidth(int printableWidth) {

        this.printableWidth = printableWidth;
    }

    /**
     * Returns the printable width.
     * @return printable width.
     */
    int getPrintableWidth() {

        return this.printableWidth;
    }

    /**
     * Sets the printable height.
     * @param printableHeight the printable height.
     */
    void setPrintableHeight(int printableHeight) {

        this.printableHeight = printableHeight;
    }

    /**
     * Returns the printable height.
     * @return printable height.
     */
    int getPrintableHeight() {

        return this.printableHeight;
    }

    /**
     * Sets the left margin.
     * @param leftMargin the left margin.
     */
    void setLeftMargin(int leftMargin) {

        this.leftMargin = leftMargin;
    }

    /**
     * Returns the left margin.
     * @return left margin.
     */
    int getLeftMargin() {

        return this.leftMargin;
    }

    /**
     * Sets the top margin.
     * @param topMargin the top margin.
     */
    void setTopMargin(int topMargin) {

        this.topMargin = topMargin;
    }

    /**
     * Returns the top margin.
     * @return top margin.
     */
    int getTopMargin() {

        return this.topMargin;
    }

    /**
     * Sets the right margin.
     * @param rightMargin the right margin.
     */
    void setRightMargin(int rightMargin) {

        this.rightMargin = rightMargin;
    }

    /**
     * Returns the right margin.
     * @return right margin.
     */
    int getRightMargin() {

        return this.rightMargin;
    }

    /**
     * Sets the bottom margin.
     * @param bottomMargin the bottom margin.
     */
    void setBottomMargin(int bottomMargin) {

        this.bottomMargin = bottomMargin;
    }

    /**
     * Returns the bottom margin.
     * @return bottom margin.
     */
    int getBottomMargin() {

        return this.bottomMargin;
    }

    /**
     * Sets the orientation.
     * @param orientation the orientation.
     */
    void setOrientation(int orientation) {

        this.orientation = orientation;
    }

    /**
     * Returns the orientation.
     * @return the orientation.
     */
    int getOrientation() {

        return this.orientation;
    }

    /**
     * Sets the timestamp of the last user setting modification.
     * @param timestamp the last user setting modification timestamp.
     */
    void setTimestamp(long timestamp) {

        this.timestamp = timestamp;
    }

    /**
     * Returns the timestamp of the last user setting modification.
     * @return last user setting modification timestamp.
     */
    long getTimestamp() {

        return this.timestamp;
    }
}
