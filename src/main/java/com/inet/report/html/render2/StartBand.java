package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.graphics.OverflowMode;
import com.inet.report.graphics.TableWriter;
import com.inet.report.layout.tree.PositionCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A write command for a section
 */
public class StartBand extends ReportElement {

    private final int y;

    private final List<LayoutElement> bands;

    /** The overflow mode */
    @Nullable
    private final OverflowMode context;

    /**
     * Cached result of calcHeight. It is null until the first computation and again after reset.
     */
    private int[] heights;

    /**
     * A write command for to create new section.
     *
     * @param y the y-coordinate of this section
     * @param bands the commands of this section
     * @param context context to use for the layout of nested elements
     */
    public StartBand(int y, List<LayoutElement> bands, @Nullable OverflowMode context) {
        this.y = y;
        this.bands = bands;
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    void write(TableWriter writer) throws ReportException2 {
        // Computed lazily on the first write and reused until reset.
        if(heights == null) {
            calcHeight();
        }
        writer.setColumnWidths(y, heights);
    }

    /**
     * @return the y
     */
    public int getBandY() {
        return y;
    }

    /**
     * Calculates the band height from the commands up to the next end band.
     *
     * @return the band height
     */
    public int calcHeight() {
        // This command must be in bands and an EndBand must follow it. Otherwise get throws
        // IndexOutOfBoundsException. The collected list includes both this StartBand and the
        // closing EndBand.
        int index = bands.indexOf(this);
        List<LayoutElement> sectionBands = new ArrayList<LayoutElement>();
        LayoutElement element;
        do {
            element = bands.get(index++);
            sectionBands.add(element);
        } while (!(element instanceof EndBand));

        PositionCalculator lc = new PositionCalculator(context);
        this.heights = lc.computePositions(sectionBands);
        // The returned height is the sum of the entries: {20, 30} gives 50.
        int height = 0;
        for (int len : heights) {
            height += len;
        }
        if (ReportHelper.isDebug()) {
            ReportHelper.debug("StartBand.calcHeight():" + height);
        }
        return height;
    }

    /**
     * After changes (e.g. change of section height) you must reset the command to ensure the layout
     * is calculated new.
     */
    void reset() {
        heights = null;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "StartBand[y:" +y + "-" +(heights != null ? Arrays.toString(heights) : "[]") + "]";
    }

}
