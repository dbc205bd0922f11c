package com.inet.pdfc.gui.util;

import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A button that paints a spinner animation while spinning.
 *
 */
public class SpinnerButton extends JButton {

    private SpinnerPainter spinner = new SpinnerPainter(this);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        // While spinning, only the spinner is drawn and the normal button face is not painted.
        if (!spinner.isSpinning())
        {
            super.paintComponent(g);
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
