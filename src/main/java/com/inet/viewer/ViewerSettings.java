package com.inet.viewer;

/**
 * The user defined page layout setup settings.
 */
class ViewerSettings {

    /**
     * A plain value holder with no validation. Every field starts at 0, and setters accept any
     * value, including negative ones.
     */
    private int topMargin;

    private int bottomMargin;

    private int leftMargin;

    private int rightMargin;

    private int headerHeight;

    private int footerHeight;

    private int columnGap;

    /**
     * pageCount is stored as given; nothing here ties it to the margins or heights.
     */
    private int pageCount;

    /**
     * Stays 0 until setTimestamp is called; the unit is whatever the caller passes.
     */
    private long timestamp;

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
     * Sets the header height.
     * @param headerHeight the header height.
     */
    void setHeaderHeight(int headerHeight) {

        this.headerHeight = headerHeight;
    }

    /**
     * Returns the header height.
     * @return header height.
     */
    int getHeaderHeight() {

        return this.headerHeight;
    }

    /**
     * Sets the footer height.
     * @param footerHeight the footer height.
     */
    void setFooterHeight(int footerHeight) {

        this.footerHeight = footerHeight;
    }

    /**
     * Returns the footer height.
     * @return footer height.
     */
    int getFooterHeight() {

        return this.footerHeight;
    }

    /**
     * Sets the column gap.
     * @param columnGap the column gap.
     */
    void setColumnGap(int columnGap) {

        this.columnGap = columnGap;
    }

    /**
     * Returns the column gap.
     * @return column gap.
     */
    int getColumnGap() {

        return this.columnGap;
    }

    /**
     * Sets the page count.
     * @param pageCount the page count.
     */
    void setPageCount(int pageCount) {

        this.pageCount = pageCount;
    }

    /**
     * Returns the page count.
     * @return the page count.
     */
    int getPageCount() {

        return this.pageCount;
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
