package com.inet.report.layout.element;

import com.inet.report.Area2;
import com.inet.report.AreaPairRenderer;

/**
 * This class offers the top and bottom in a group.
 */
public class CellPair {

    private final AreaPairRenderer report;

    private final CellGroup first;

    private final CellGroup second;

    /**
     * New.
     * 
     * @param report the current grouping
     */
    public CellPair( AreaPairRenderer report ) {
        this.report = report;
        Area2 in = report.getHeader();
        // A group without a header leaves first null, and one without a footer leaves second null,
        // so callers of getFirst and getSecond must check for null.
        first = in == null ? null : new CellGroup( this, in );

        in = report.getFooter();
        second = in == null ? null : new CellGroup( this, in );
    }

    /**
     * The current grouping.
     * 
     * @return grouping
     */
    public AreaPairRenderer getReport() {
        return report;
    }

    /**
     * The top area.
     * 
     * @return top area
     */
    public CellGroup getFirst() {
        return first;
    }

    /**
     * The bottom area.
     * 
     * @return bottom area
     */
    public CellGroup getSecond() {
        return second;
    }

    /**
     * Reset. All cells are cleared.
     */
    public void refresh() {
        // A missing header or footer is skipped, so refresh works on groups that have only one of
        // the two areas.
        if( first != null ) {
            first.refresh();
        }
        if( second != null ) {
            second.refresh();
        }
    }

}
