package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;

/**
 * A control that can expand or collapse the animated frame.
 * 
 */
public class SettingsAwareControl implements GuiConstants {

    /**
     * Checks whether the animated frame is currently animating
     * 
     * @return true, if the frame is animating
     */
    protected boolean isFitEnabled() {
        // Reads the shared frame from the Repository on every call.
        return Repository.get( AnimatedFrame.class ).isAnimating();
    }

    /**
     * Expands or collapses the animated frame with this control, unless it is animating or already in that state
     * 
     * @param zoomPanel true to expand, false to collapse
     */
    public void setRegistered( boolean zoomPanel ) {
        AnimatedFrame frame = Repository.get( AnimatedFrame.class );
        // Returns while the frame is animating or already in the requested state, so repeated
        // calls do not restart a change.
        if( isFitEnabled() || frame.isExpanded() == zoomPanel ) {
            return;
        }
        if( zoomPanel ) {
            frame.expand( this );
        } else {
            frame.collapse( this );
        }
    }

    /**
     * Hook, does nothing by default
     */
    protected void onAttach() {

    }

    /**
     * Hook, does nothing by default
     */
    protected void onDetach() {

    }
}
