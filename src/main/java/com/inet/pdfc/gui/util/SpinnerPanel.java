package com.inet.pdfc.gui.util;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A component that paints a spinner animation while spinning.
 *
 */
public class SpinnerPanel extends JComponent {

    private SpinnerPainter spinner = new SpinnerPainter(this);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        // When idle, the panel paints nothing and stays transparent.
        if (!spinner.isSpinning())
        {
            return;
        }
        spinner.paintComponent( g );
    }


    /**
     * Set to true to enable spinning
     *
     * @param spinning true to enable spinning
     */
    public void setSpinning( boolean spinning )
    {
        spinner.setSpinning(spinning);
    }
}
