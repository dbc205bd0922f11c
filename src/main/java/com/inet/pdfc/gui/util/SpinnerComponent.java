package com.inet.pdfc.gui.util;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A spinner that can be placed like a component
 */
public class SpinnerComponent extends JComponent {

    private SpinnerPainter spinner = new SpinnerPainter(this);

    @Override
    protected void paintComponent(Graphics g) {
        // Paints nothing while stopped, though the component keeps its place in the layout.
        if (!spinner.isSpinning()) {
            return;
        }
        spinner.paintComponent(g);
    }

    /**
     * Starts or stops the spinner
     *
     * @param spinning true, if the spinner should spin
     */
    public void setSpinning(boolean spinning) {
        spinner.setSpinning(spinning);
    }
}
