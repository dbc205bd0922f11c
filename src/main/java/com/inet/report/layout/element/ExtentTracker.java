package com.inet.report.layout.element;

import java.awt.Point;
import java.util.Arrays;

/**
 * Tracking of element extents for different sources.
 */
public final class ExtentTracker {

    private final Point[] extents;

    /**
     * Initializes the object.
     *
     * @param sources The pairs of groups that may be tracked. Their row indexes are assigned from these.
     */
    public ExtentTracker( CellPair[] sources ) {
        // Null pairs are skipped but still use up their index. Type 0 gets row 0 with its partner
        // at i + 1, type 1 gets row 1 with its partner at 0, and other types get i + 1 for both.
        for( int i = 0; i < sources.length; i++ ) {
            CellPair pair = sources[i];
            if( pair == null ) {
                continue;
            }
            CellGroup primary = pair.getFirst();
            int primaryIndex;
            int secondaryIndex;
            switch( primary.getSource().getType() ) {
            case 0:
                primaryIndex = 0;
                secondaryIndex = i + 1;
                break;
            case 1:
                primaryIndex = 1;
                secondaryIndex = 0;
                break;
            default:
                secondaryIndex = primaryIndex = i + 1;
                break;
            }
            primary.setRowIndex( primaryIndex );
            CellGroup secondary = pair.getSecond();
            if( secondary != null ) {
                secondary.setRowIndex( secondaryIndex );
            }
        }
        // One slot more than there are sources, so index i + 1 always fits. For example, 3 sources
        // give indexes up to 3 and need 4 slots.
        extents = new Point[sources.length + 1];
    }

    /**
     * Resets all extents to null.
     */
    public void reset() {
        Arrays.fill( extents, null );
    }

    /**
     * Records the extent of an element for the row index of its group.
     *
     * @param elementWidth The width of the element
     * @param elementHeight The height of the element
     * @param group The section the element was arranged in.
     */

    public void recordExtent( int elementWidth, int elementHeight, SectionLayout group ) {
        CellGroup grid = group.getGrid();
        int sectionIndex = grid.getRowIndex();
        Point extent = extents[sectionIndex];
        // If either dimension is larger, both stored values are replaced by the new ones rather
        // than each axis keeping its own maximum.
        if( extent != null ) {
            if( extent.y >= elementHeight && extent.x >= elementWidth ) {
                return;
            }
            extent.setLocation( elementWidth, elementHeight );
            return;
        }
        extents[sectionIndex] = new Point( elementWidth, elementHeight );
    }

    /**
     * Takes and clears the recorded extents from the group's row index on. The largest dimensions are used.
     *
     * @param group The group this query starts from
     * @return The largest recorded dimensions as Point.
     */

    public Point takeExtent( CellGroup group ) {
        int sectionIndex = group.getRowIndex();
        Point current = null;
        // Walks from the last slot down to the group's index, clearing each slot. Width decides
        // first and height only breaks ties, so (10,5) beats (8,20), and (10,7) beats (10,5).
        for( int index = extents.length - 1; index >= sectionIndex; index-- ) {
            Point other = extents[index];
            extents[index] = null;
            if( current == null ) {
                current = other;
            } else if( ( other != null ) && ( ( other.x > current.x )
                    || ( ( other.y > current.y ) && ( other.x == current.x ) ) ) ) {
                current = other;
            }
        }
        return current;
    }
}
