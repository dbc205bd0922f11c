/*
 * Button look with a vertical gradient face, optional rounded corners and a one-pixel press
 * offset. The UI registers itself as a mouse listener on install and uses the model's selected
 * flag as a hover marker: entering sets it and leaving clears it. update paints the face itself
 * and then hands content painting to the inherited paint, so the gradient shows whether the button
 * is idle. Border painting, Metal's pressed fill and the focus outline are turned off.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.GuiConstants;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * ButtonUI for the theme
 */
public class PDFCButtonUI extends MetalButtonUI implements MouseListener
{

    public static final int DEFAULT_ARC_SIZE = 9;

    /**
     * Passed as both arc width and height to fillRoundRect; a value of 0 or less makes update and
     * paintBackground use fillRect instead.
     */
    private int arcSize;

    /**
     * When true, an armed and pressed button draws its content one pixel right and down.
     */
    private boolean pressEffectEnabled = true;

    @Override
    public void installDefaults( AbstractButton b )
    {
        super.installDefaults( b );
        b.setBorderPainted( false );
        // Matched by the removal in uninstallDefaults, so swapping UIs leaves no listener behind.
        b.addMouseListener( this );

        // by default, don't paint the opaque background
        b.setOpaque( false );
    }

    @Override
    public void uninstallDefaults( AbstractButton b )
    {
        super.uninstallDefaults( b );
        b.removeMouseListener( this );
    }

    public PDFCButtonUI()
    {
        this( DEFAULT_ARC_SIZE );
    }

    public PDFCButtonUI( int arcSize )
    {
        this.arcSize = arcSize;
    }

    /**
     * Invoked when the mouse button has been clicked (pressed and released) on a component.
     */
    public void mouseClicked( MouseEvent e )
    {
    }

    /**
     * Invoked when the mouse enters a component.
     */
    public void mouseEntered( MouseEvent e )
    {

        // The event source must be a JButton. Setting selected makes update treat the button as
        // not idle, so the darker gradient shows while the mouse is over it.
        final JButton button = (JButton)e.getSource();
        button.getModel().setSelected( true );

    }

    /**
     * Invoked when the mouse button has been pressed on a component.
     */
    public void mousePressed( MouseEvent e )
    {

    }

    /**
     * Invoked when a mouse button has been released on a component.
     */
    public void mouseReleased( MouseEvent e )
    {

    }

    /**
     * Invoked when the mouse exits a component.
     */
    public void mouseExited( MouseEvent e )
    {
        final JButton button = (JButton)e.getSource();
        button.getModel().setSelected( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintButtonPressed( Graphics g, AbstractButton b )
    {
        // paint nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintFocus( Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect )
    {
        // don't paint dotted border
    }

    /**
     * Fills the button background
     * 
     * @param g the Graphics object
     * @param c the JButton object
     */
    public void paintBackground( Graphics g, JComponent c )
    {
        ( (Graphics2D)g ).setPaint( new GradientPaint( 0, 0, GuiConstants.darkerGray, 0, c.getHeight(),
                                                       GuiConstants.darkestGray ) );
        if( this.arcSize > 0 )
        {
            ( (Graphics2D)g ).fillRoundRect( 0, 0, c.getWidth(), c.getHeight(), this.arcSize, this.arcSize );
        }
        else
        {
            ( (Graphics2D)g ).fillRect( 0, 0, c.getWidth(), c.getHeight() );
        }
    }

    /**
     * Replaces the default update with three steps: the dark background if the button is opaque,
     * then the face gradient, then the content. The face counts as idle only when the button is
     * enabled and not selected, armed, pressed or rolled over; any other state, including
     * disabled, gets the darker colors.
     */
    public void update( Graphics g, JComponent c )
    {
        ButtonModel model = ( (AbstractButton)c ).getModel();

        Graphics2D g2d = ( (Graphics2D)g );

        final int buttonWidth = c.getWidth();
        final int buttonHeight = c.getHeight();

        final boolean idle = !model.isSelected() && !model.isArmed() && !model.isPressed() && !model.isRollover()
                && model.isEnabled();
        if( c.isOpaque() )
        {
            paintBackground( g2d, c );
        }
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        // The gradient runs from the bottom (fraction 0) to the top (fraction 1). It is light gray
        // at the bottom, has a darker band just below the middle and is white at the top; on a
        // 20-pixel button the 174 gray sits 9 pixels above the bottom.
        g2d.setPaint( idle
                        ? new LinearGradientPaint( new Point2D.Float( 0, buttonHeight ),
                                                   new Point2D.Float( 0, 0 ), new float[] { 0f, 0.45f, 0.52f, 1f },
                                                   new Color[] { new Color( 205, 205, 205 ), new Color( 174, 174, 174 ),
                                                                 new Color( 200, 200, 200 ), Color.WHITE } )
                        : new LinearGradientPaint( new Point2D.Float( 0, buttonHeight ),
                                                   new Point2D.Float( 0, 0 ), new float[] { 0f, 0.45f, 0.52f, 1f },
                                                   new Color[] { new Color( 205, 205, 205 ).darker(),
                                                                 new Color( 174, 174, 174 ).darker(),
                                                                 new Color( 200, 200, 200 ).darker(),
                                                                 Color.WHITE.darker() } ) );
        if( this.arcSize > 0 )
        {
            g2d.fillRoundRect( 0, 0, buttonWidth, buttonHeight, this.arcSize, this.arcSize );
        }
        else
        {
            g2d.fillRect( 0, 0, buttonWidth, buttonHeight );
        }

        // Shifting the graphics before paint moves text and icon by one pixel, and the translate
        // back restores the caller's origin.
        boolean doTranslation = isPressEffectEnabled() && model.isArmed() && model.isPressed();
        if( doTranslation )
        {
            g.translate( 1, 1 );
        }
        paint( g, c );
        if( doTranslation )
        {
            g.translate( -1, -1 );
        }

    }

    public void setArcSize( int arcSize )
    {
        this.arcSize = arcSize;
    }

    public int getArcSize()
    {
        return this.arcSize;
    }

    public boolean isPressEffectEnabled()
    {
        return pressEffectEnabled;
    }

    public void setPressEffectEnabled( boolean pressTranslatesText )
    {
        this.pressEffectEnabled = pressTranslatesText;
    }

}
