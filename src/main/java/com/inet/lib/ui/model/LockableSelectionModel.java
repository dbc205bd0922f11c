package com.inet.lib.ui.model;

import javax.swing.DefaultListSelectionModel;

/**
 * This is a selection model with an ability to be locked.
 */
public class LockableSelectionModel extends DefaultListSelectionModel {

    /** if set true, this model does not allow changes to any property. */
    private boolean locked = false;

    /**
     * Lock or unlock this model. A locked model does not allow changes to any property.
     * 
     * @param lock if true, this model gets locked, else it gets unlocked.
     **/
    public void setLocked( boolean lock ) {
        // Changing the lock fires no event and leaves the current selection unchanged.
        this.locked = lock;
    }

    /**
     * True, if this model is locked. A locked model does not allow changes to any property.
     * 
     * @return true if this model is locked.
     **/
    public boolean isLocked() {
        return locked;
    }

    /**
     * For extended info on this method see {@link DefaultListSelectionModel#addSelectionInterval(int, int)}. This
     * method will not execute, if this model is locked.
     * 
     * @see DefaultListSelectionModel#addSelectionInterval(int, int)
     **/
    public void addSelectionInterval( int index0, int index1 ) {
        // While locked, every mutator below returns silently: no exception, no change and no
        // selection event.
        if( !locked ) {
            super.addSelectionInterval( index0, index1 );
        }
    }

    /**
     * For extended info on this method see {@link DefaultListSelectionModel#insertIndexInterval(int, int, boolean)}.
     * This method will not execute, if this model is locked.
     * 
     * @see DefaultListSelectionModel#insertIndexInterval(int, int, boolean)
     **/
    public void insertIndexInterval( int index, int length, boolean before ) {
        // While locked, inserted rows do not shift the stored selection, so after unlocking the
        // selected indices can refer to different rows.
        if( !locked ) {
            super.insertIndexInterval( index, length, before );
        }
    }

    /**
     * For extended info on this method see {@link DefaultListSelectionModel#removeIndexInterval(int, int)}. This method
     * will not execute, if this model is locked.
     * 
     * @see DefaultListSelectionModel#removeIndexInterval(int, int)
     **/
    public void removeIndexInterval( int index0, int index1 ) {
        // While locked, removed rows do not shift the stored selection either.
        if( !locked ) {
            super.removeIndexInterval( index0, index1 );
        }
    }

    /**
     * For extended info on this method see {@link DefaultListSelectionModel#removeSelectionInterval(int, int)}. This
     * method will not execute, if this model is locked.
     * 
     * @see DefaultListSelectionModel#removeSelectionInterval(int, int)
     **/
    public void removeSelectionInterval( int index0, int index1 ) {
        if( !locked ) {
            super.removeSelectionInterval( index0, index1 );
        }
    }

    /**
     * For extended info on this method see {@link DefaultListSelectionModel#setAnchorSelectionIndex(int)}. This method
     * will not execute, if this model is locked.
     * 
     * @see DefaultListSelectionModel#setAnchorSelectionIndex(int)
     **/
    public void setAnchorSelectionIndex( int index ) {
        // Anchor and lead stay fixed while locked, so keyboard navigation cannot move them.
        if( !locked ) {
            super.setAnchorSelectionIndex( index );
        }
    }

    /**
     * For extended info on this method see {@link DefaultListSelectionModel#setLeadSelectionIndex(int)}. This method
     * will not execute, if this model is locked.
     * 
     * @see DefaultListSelectionModel#setLeadSelectionIndex(int)
     **/
    public void setLeadSelectionIndex( int index ) {
        if( !locked ) {
            super.setLeadSelectionIndex( index );
        }
    }

    /**
     * For extended info on this method see {@link DefaultListSelectionModel#setSelectionInterval(int, int)}. This
     * method will not execute, if this model is locked.
     * 
     * @see DefaultListSelectionModel#setSelectionInterval(int, int)
     **/
    public void setSelectionInterval( int index0, int index1 ) {
        if( !locked ) {
            super.setSelectionInterval( index0, index1 );
        }
    }

    /**
     * For extended info on this method see {@link DefaultListSelectionModel#setSelectionMode(int)}. This method will
     * not execute, if this model is locked.
     * 
     * @see DefaultListSelectionModel#setSelectionMode(int)
     **/
    public void setSelectionMode( int selectionMode ) {
        // The mode cannot change while locked, so an existing selection is never trimmed to fit a
        // new mode.
        if( !locked ) {
            super.setSelectionMode( selectionMode );
        }
    }

    /**
     * For extended info on this method see {@link DefaultListSelectionModel#clearSelection()}. This method will not
     * execute, if this model is locked.
     * 
     * @see DefaultListSelectionModel#clearSelection()
     **/
    public void clearSelection() {
        if( !locked ) {
            super.clearSelection();
        }
    }

}
