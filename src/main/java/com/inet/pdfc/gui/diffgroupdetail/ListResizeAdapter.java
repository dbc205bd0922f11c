package com.inet.pdfc.gui.diffgroupdetail;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Makes the list recalculate its cell heights when it is resized.
 */
class ListResizeAdapter extends ComponentAdapter {

    final DiffList list;

    ListResizeAdapter( DiffList list ) {
        this.list = list;
    }

    /**
     * A width change alters wrapped row heights, so the list's cached cell heights must be
     * recomputed.
     */
    @Override
    public void componentResized( ComponentEvent e ) {
        // set a fixed cell height and remove it again to reset the cached cell heights
        list.setFixedCellHeight( 10 );
        list.setFixedCellHeight( -1 );
    }
}
