/*
 * Selects all text of the focused text component. The call is deferred with invokeLater so it runs
 * after the focus event currently being handled.
 */
package com.inet.pdfc.gui.export;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

class FocusSelectAll extends FocusAdapter {

    FocusSelectAll( final PngSizePanel panel ) {
        super();
    }

    @Override
    public void focusGained( final FocusEvent event ) {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                ( (JTextComponent)event.getComponent() ).selectAll();
            }
        } );
    }
}
