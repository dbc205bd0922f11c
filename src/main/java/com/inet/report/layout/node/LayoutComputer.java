/*
 * Collects every element edge of a report into a sorted set, including the edges of nested
 * subreports shifted by their position. It then turns the gaps between consecutive edges into
 * column widths. addEdges walks the sections recursively, and computePositions does the conversion
 * once all edges are collected.
 */
package com.inet.report.layout.node;

import com.inet.report.ChartGroup;
import com.inet.report.ReportBase;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportEnvironment;
import com.inet.report.export.grid.layout.PositionCalculatorBase;
import com.inet.report.graphics.OverflowMode;

import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Computes the column grid of a whole report: every distinct left and right edge of an element, over all sections and
 * subreports, starts a column.
 */
public class LayoutComputer extends PositionCalculatorBase
{
    /**
     * Creates a computer for the given overflow mode.
     *
     * @param mode the overflow mode used for the calculation
     */
    public LayoutComputer( OverflowMode mode )
    {
        super( mode );
    }

    /**
     * Computes the column widths of the given report.
     *
     * @param report the report
     * @return the column widths in twips, adding up to the rightmost edge
     */
    public int[] computePositions( @Nonnull ReportEngine2<?> report )
    {
        // The sorted set drops duplicate edges and keeps them in ascending order.
        TreeSet<Integer> xs = new TreeSet<>();
        addEdges( report, 0, xs );
        int[] widths = new int[xs.size()];
        int count = 0;
        int last = 0;
        for( int x : xs )
        {
            // Only an edge to the right of the previous one counts, which skips 0 and any negative
            // edge. Edges {0, 100, 250} give widths [100, 150].
            if( x > last )
            {
                widths[count++] = x - last;
                last = x;
            }
        }
        // widths was sized for every edge, so it is cut down to the count actually filled.
        int[] result = new int[count];
        System.arraycopy( widths, 0, result, 0, count );
        return result;
    }

    private static void addEdges( ReportBase report, int offset, TreeSet<Integer> xs )
    {
        for( ReportContainer section : report.getReportElements() )
        {
            // The section's right edge closes the grid even where no element reaches it.
            xs.add( Integer.valueOf( offset + section.getWidth() ) );
            for( int i = 0, size = section.getElementCount(); i < size; i++ )
            {
                ReportElement element = section.getElement( i );
                int x = offset + element.getX();
                xs.add( Integer.valueOf( x ) );
                xs.add( Integer.valueOf( x + element.getWidth() ) );
                // type 39 is a subreport, whose elements lie inside the subreport element
                if( element.getType() == 39 )
                {
                    // The subreport's edges are offset by the subreport element's absolute left,
                    // so offsets add up with nesting: an element at 50 inside a subreport at 200
                    // lands at 250.
                    addEdges( ReportEnvironment.getReportRoot( ( (ChartGroup)element ).getReportContext() ), x, xs );
                }
            }
        }
    }
}
