/*
 * Selects all text in a field when it gains focus, deferring the selection to a later event-queue
 * pass so it runs after the focus change has been processed.
 */
package com.inet.pdfc.gui.export;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * FocusAdapter that selects the whole text if the focus is gained
 */
class SelectAllFocusAdapter extends FocusAdapter {
    final PageSetupPanel owner;

    SelectAllFocusAdapter(PageSetupPanel pageSetupPanel) {
        owner = pageSetupPanel;
    }

    public void focusGained(final FocusEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((JTextComponent) evt.getComponent()).selectAll();
            }
        });
    }
}
