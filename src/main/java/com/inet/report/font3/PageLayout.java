package com.inet.report.font3;

/**
 * The size of the page being written, in twips. The pages of a document may differ in size.
 */
public class PageLayout {

    private int width;

    private int height;

    /**
     * Sets the size of the following pages.
     * @param width the width in twips
     * @param height the height in twips
     */
    void setSize( int width, int height ) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return the width in twips
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height in twips
     */
    public int getHeight() {
        return height;
    }
}
