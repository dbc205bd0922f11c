package com.inet.pdfc.gui.diffgroupdetail;

import com.inet.pdfc.results.painter.GroupedModification;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JList;

/**
 * List whose viewport height is the sum of its cell heights, limited to a maximum height.
 */
class DiffList extends JList<GroupedModification> {

    final DiffGroupWindow groupWindow;

    DiffList( DiffGroupWindow groupWindow ) {
        super();
        this.groupWindow = groupWindow;

        addComponentListener( new ListResizeAdapter( this ) );
    }

    /**
     * Always tracks the viewport width, so cells wrap; the scroll pane never shows a horizontal
     * bar.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // Non-vertical layouts use the plain preferred size.
        if( getLayoutOrientation() != JList.VERTICAL ) {
            // small fix for horizontal tables
            return getPreferredSize();
        }
        Insets insets = getInsets();
        // Holds the top plus bottom insets.
        int hInsets = insets.top + insets.bottom;

        int visibleRowCount = getVisibleRowCount();

        final int prototypeCellWidth = getFixedCellWidth();
        final int prototypeCellHeight = getFixedCellHeight();

        if( prototypeCellWidth > 0 && prototypeCellHeight > 0 ) {
            // Fixed cell dimensions were specified, a simple calculation
            // will suffice.
            final int w = prototypeCellWidth + ( insets.left + insets.right );
            final int h = prototypeCellHeight * visibleRowCount + hInsets;
            return new Dimension( w, h );
        } else {
            // No fixed cell dimensions were specified, the viewport
            // desired size must be calculated using the item height.
            if( getModel().getSize() > 0 ) {
                int width = getPreferredSize().width;
                int height = hInsets;

                // Sums the cell heights, counting rows without bounds as 1 px, and stops at
                // MAX_HEIGHT. Example: 30 rows of 20 px with zero insets give 600, capped to 400.
                for( int i = 0; i < getModel().getSize(); i++ ) {
                    Rectangle rect = getCellBounds( i, i );
                    if( rect != null ) {
                        height += rect.height;
                    } else {
                        height += 1;
                    }
                    // limit the height
                    if( height > DiffGroupWindow.MAX_HEIGHT ) {
                        height = DiffGroupWindow.MAX_HEIGHT;
                        break;
                    }
                }

                return new Dimension( width, height );

            } else {
                // An empty model asks for 256 px width and 16 px per visible row.
                int width = prototypeCellWidth > 0 ? prototypeCellWidth : 256;
                int height = prototypeCellHeight > 0 ? prototypeCellHeight : 16;
                return new Dimension( width, height * visibleRowCount );
            }
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }
}
