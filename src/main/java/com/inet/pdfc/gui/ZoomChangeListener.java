/*
 * Keeps the toolbar's fit button in step with the view's "prop_zoom" changes, running its work on
 * the event thread through invokeLater. The fit-height and fit-width values select the button, set
 * the matching icon and tooltip and restore toggling. Any other value deselects the button and
 * clears fitPageAllowed, so the next click reapplies the current fit mode.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.i18n.Messages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/**
 * Updates the fit page button of the toolbar when the zoom changes
 * 
 */
class ZoomChangeListener implements PropertyChangeListener {

    final FloatingToolbar toolbar;

    /**
     * Creates a listener for the given toolbar
     * 
     * @param toolbar the toolbar to update
     */
    ZoomChangeListener( FloatingToolbar toolbar ) {
        this.toolbar = toolbar;
    }

    @Override
    public void propertyChange( final PropertyChangeEvent event ) {
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                // Compared by identity, so only the exact constant objects match; an equal but
                // distinct object falls through to the else branch.
                if( event.getNewValue() == ComparisonView.ZOOM_FIT_HEIGHT ) {
                    toolbar.fitPageAllowed = true;
                    toolbar.fitPageButton.setIcon( toolbar.fitPageIcon );
                    toolbar.fitPageButton.setToolTipText( Messages.getMsg( "Tooltip.Floating.FitPage" ) );
                    toolbar.fitPageButton.setSelected( true );
                } else if( event.getNewValue() == ComparisonView.ZOOM_FIT_WIDTH ) {
                    toolbar.fitPageAllowed = true;
                    toolbar.fitPageButton.setIcon( toolbar.fitWidthIcon );
                    toolbar.fitPageButton.setToolTipText( Messages.getMsg( "Tooltip.Floating.FitPageWidth" ) );
                    toolbar.fitPageButton.setSelected( true );
                } else {
                    toolbar.fitPageButton.setSelected( false );
                    toolbar.fitPageAllowed = false;
                }
                // Reinstalls the button's UI delegate so the changed icon and selection are
                // painted afresh.
                toolbar.fitPageButton.updateUI();
            }
        } );
    }
}
