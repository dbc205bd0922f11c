package com.inet.lib.search;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * request the focus of a {@link JComponent} and make them visible
 */
public class FocusComponentAction implements Activatable {

    private JComponent component;

    /**
     * Constructor
     *
     * @param component to focus
     */
    public FocusComponentAction(JComponent component) {
        this.component = component;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void activate() {
        // Deferred until events already queued have run; components that aren't showing are
        // skipped.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (component.isShowing()) {
                    // requestFocusInWindow never pulls focus over from another window.
                    component.requestFocusInWindow();
                    component.scrollRectToVisible(new java.awt.Rectangle(0, 0, component.getWidth(), component.getHeight()));
                }
            }
        });
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getLabel() {
        return null;
    }

}
