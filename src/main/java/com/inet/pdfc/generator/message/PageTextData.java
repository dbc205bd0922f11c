package com.inet.pdfc.generator.message;

import com.inet.pdfc.textselection.PdfTextSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Chunk that holds the text positions and text selections of a page for both files.
 *
 */
public class PageTextData implements PageTextMetrics {
    private int pageIndex;
    /**
     * Positions are 0 until one of the setters is called.
     */
    private float firstY = 0;
    private float secondY = 0;
    private float firstX = 0;
    private float secondX = 0;
    private List<PdfTextSelection> firstSelections = new ArrayList<>();
    private List<PdfTextSelection> secondSelections = new ArrayList<>();

    /**
     * Create a new PageTextData
     *
     * @param pageIndex the page index of this chunk
     */
    public PageTextData(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Set the new Position
     *
     * @param first true to set the position of the primary file, false for secondary file
     * @param x the new x
     * @param y the new y
     */
    public void setPosition(boolean first, float x, float y) {
        // Does the same as setFirstPosition or setSecondPosition, chosen by first.
        if (first) {
            firstX = x;
            firstY = y;
        } else {
            secondX = x;
            secondY = y;
        }
    }

    /**
     * Set the new position of the first file
     *
     * @param x the new x
     * @param y the new y
     */
    public void setFirstPosition(float x, float y) {
        firstX = x;
        firstY = y;
    }

    /**
     * Set the new position of the second file
     *
     * @param x the new x
     * @param y the new y
     */
    public void setSecondPosition(float x, float y) {
        secondX = x;
        secondY = y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PdfTextSelection> getTextSelections(boolean firstFile) {
        // Returns the live list, so callers add selections to it directly.
        return firstFile ? firstSelections : secondSelections;
    }

    /** {@inheritDoc} */
    @Override
    public float getX(boolean first) {
        return first ? firstX : secondX;
    }

    /** {@inheritDoc} */
    @Override
    public float getY(boolean first) {
        return first ? firstY : secondY;
    }

}
