package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * A button UI which paints rounded corner background instead a square one.
 */
public class PDFCToggleButtonUI extends MetalToggleButtonUI
{

    /**
     * Creates a new UI for the given Component
     * 
     * @param b
     *            the button which should be rendered by the new UI
     * @return a new created UI which is also an instance of PDFCToggleButtonUI
     */
    public static ComponentUI createUI( JComponent b )
    {
        return new PDFCToggleButtonUI();
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicButtonUI#installDefaults(javax.swing.AbstractButton)
     */
    @Override
    public void installDefaults( AbstractButton b )
    {
        super.installDefaults( b );
        // Border painting is turned off, so only the rounded background painted in update shapes
        // the button.
        b.setBorderPainted( false );
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicButtonUI#uninstallDefaults(javax.swing.AbstractButton)
     */
    @Override
    public void uninstallDefaults( AbstractButton b )
    {
        super.uninstallDefaults( b );
    }

    /**
     * An arc size of 0 or less paints square corners.
     */
    private int arcSize;

    /**
     * The default arc size of the rounded corner paint
     */
    public static final int DEFAULT_ARC_SIZE = 5;

    /**
     * Create a new UI with all default parameter. Only the use of {@link #createUI(JComponent)} is recommended.
     */
    public PDFCToggleButtonUI()
    {
        this( DEFAULT_ARC_SIZE );
    }

    /**
     * Create a new UI with a special arc size.
     * 
     * @param arcSize
     *            the arc size of the painted background
     */
    public PDFCToggleButtonUI(int arcSize)
    {
        this.arcSize = arcSize;
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.metal.MetalToggleButtonUI#paintButtonPressed(java.awt.Graphics, javax.swing.AbstractButton)
     */
    @Override
    protected void paintButtonPressed( Graphics g, AbstractButton b )
    {
        // do not paint like MetalTooggle button nor paint a border
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicButtonUI#paintFocus(java.awt.Graphics, javax.swing.AbstractButton, java.awt.Rectangle, java.awt.Rectangle, java.awt.Rectangle)
     */
    @Override
    protected void paintFocus(
            Graphics g,
            AbstractButton b,
            Rectangle viewRect,
            Rectangle textRect,
            Rectangle iconRect )
    {
        // do not paint a focus frame
    }

    /**
     * Paint the background of the button
     * 
     * @param g
     *            the graphics to paint
     * @param c
     *            the component to paint the background for
     */
    public void paintBackground( Graphics g, JComponent c )
    {
        ((Graphics2D)g).setPaint( new GradientPaint( 0, 0, Palette.deepGrey, 0, c.getHeight(), Palette.nearBlack ) );

        // The dark gradient runs from deepGrey at the top to nearBlack at the bottom, over the
        // full height.
        if( arcSize > 0 )
        {
            ((Graphics2D)g).fillRoundRect( 0, 0, c.getWidth(), c.getHeight(), arcSize, arcSize );
        }
        else
        {
            ((Graphics2D)g).fillRect( 0, 0, c.getWidth(), c.getHeight() );
        }
    }

    /**
     * {@inheritDoc} Paints a rounded background if the button is opaque.
     */
    @Override
    public void update( Graphics g, JComponent c )
    {
        // This replaces the default update, which would fill a square background. Here the fill
        // follows arcSize, and then paint draws the content.
        final AbstractButton button = (AbstractButton)c;
        final ButtonModel model = button.getModel();
        Graphics2D d = (Graphics2D)g;
        int width = c.getWidth();
        int height = c.getHeight();

        if( c.isOpaque() )
        {
            // The dark background is painted first and then covered by the light gradient in the
            // same shape. Antialiasing is switched on only after it, so only the second fill gets
            // smoothed edges.
            paintBackground( d, c );
            LinearGradientPaint paint;
            // x coordinate of the vertical gradient
            float offset = 0f;
            d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // Any active state of an enabled button uses the darker() colours. A disabled button
            // always uses the light colours, even when it is selected.
            if( model.isEnabled()
                    && (model.isSelected() || model.isArmed() || model.isPressed() || model.isRollover()) )
            {
                // Fraction 0 is the bottom (y = height) and 1 is the top. The step between 0.45
                // and 0.52 is sharp: with height 20 it lies between y 11 and y 9.6.
                paint = new LinearGradientPaint(
                        new Point2D.Float( offset, height ),
                        new Point2D.Float( offset, 0f ),
                        new float[]{0f, 0.45f, 0.52f, 1f},
                        new Color[]{
                                new Color( 205, 205, 205 ).darker(),
                                new Color( 174, 174, 174 ).darker(),
                                new Color( 200, 200, 200 ).darker(),
                                Color.WHITE.darker()} );
            }
            else
            {
                paint = new LinearGradientPaint(
                        new Point2D.Float( offset, height ),
                        new Point2D.Float( offset, 0f ),
                        new float[]{0f, 0.45f, 0.52f, 1f},
                        new Color[]{
                                new Color( 205, 205, 205 ),
                                new Color( 174, 174, 174 ),
                                new Color( 200, 200, 200 ),
                                Color.WHITE} );
            }
            d.setPaint( paint );
            if( arcSize > 0 )
            {
                d.fillRoundRect( 0, 0, width, height, arcSize, arcSize );
            }
            else
            {
                d.fillRect( 0, 0, width, height );
            }
        }

        // Content is painted whether the button is opaque or not.
        paint( g, c );
    }
}
