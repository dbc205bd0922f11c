/*
 * Swing button UI that paints a light grey vertical gradient with optional rounded corners, darker
 * while the button is selected, hovered, armed, pressed or disabled. The UI registers itself as a
 * mouse listener on every button it is installed on and arms the model while the pointer is over
 * the button, which drives the darker gradient and the one-pixel press offset in update. For icons
 * flagged as retina, the look and feel's disabled icon is wrapped again as a retina icon, both at
 * install time and whenever the icon property changes.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;
import com.inet.swing.image.RetinaImageIcon;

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
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * 
 *  UI for buttons
 */
public class PDFCButtonUI extends MetalButtonUI implements MouseListener
{
    /**
     * Corner arc diameter used by the no-argument constructor.
     */
    public final static int DEFAULT_ARC_SIZE = 9;

    /**
     * Arc diameter for fillRoundRect; 0 or less paints square corners.
     */
    private int arcSize;

    /**
     * Contruct a Button with the given corner size
     * 
     * @param arcSize the corner size
     */
    public PDFCButtonUI( int arcSize )
    {
        this.arcSize = arcSize;
    }

    /**
     * Always true here, since no setter changes it.
     */
    private boolean pressOffsetEnabled = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public void installDefaults( AbstractButton b )
    {
        super.installDefaults( b );
        b.setBorderPainted( false );
        // Ties this UI into mouse events so that hovering arms the model; it is removed again in
        // uninstallDefaults.
        b.addMouseListener( this );
        // Non-opaque buttons skip paintBackground in update, leaving only the grey gradient.
        b.setOpaque( false );
    }

    @Override
    public void installUI( JComponent c )
    {
        super.installUI( c );

        AbstractButton button = (AbstractButton)c;
        // The existing disabled icon is replaced only when it is not already a retina icon, so an
        // explicitly set retina disabled icon is kept.
        if( button.getIcon() instanceof RetinaImageIcon && !( button.getDisabledIcon() instanceof RetinaImageIcon ) )
        {
            // make sure the disabled icon will have the retina flag set
            RetinaImageIcon retinaIcon = (RetinaImageIcon)button.getIcon();
            if( retinaIcon.isRetinaImage() )
            {
                ImageIcon disabledIcon =
                    (ImageIcon)UIManager.getLookAndFeel().getDisabledIcon( button, button.getIcon() );
                button.setDisabledIcon( new RetinaImageIcon( disabledIcon.getImage(), true ) );
                button.setDisabledSelectedIcon( new RetinaImageIcon( disabledIcon.getImage(), true ) );
            }
        }
    }

    @Override
    protected void installListeners( AbstractButton b )
    {
        super.installListeners( b );
        // Later icon changes go through this listener, which replaces only the disabled icon, not
        // the disabled selected icon.
        b.addPropertyChangeListener( "icon", e -> {
            Object newValue = e.getNewValue();
            if( newValue instanceof RetinaImageIcon && ( (RetinaImageIcon)newValue ).isRetinaImage() )
            {
                ImageIcon disabledIcon =
                    (ImageIcon)UIManager.getLookAndFeel().getDisabledIcon( b, (ImageIcon)newValue );
                b.setDisabledIcon( new RetinaImageIcon( disabledIcon.getImage(), true ) );
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstallDefaults( AbstractButton b )
    {
        super.uninstallDefaults( b );
        b.removeMouseListener( this );
    }

    /**
     * Create a new Button with the default corner size
     */
    public PDFCButtonUI()
    {
        // Delegates with DEFAULT_ARC_SIZE, i.e. 9.
        this( DEFAULT_ARC_SIZE );
    }

    @Override
    public void mouseClicked( MouseEvent e )
    {
        // nothing to do
    }

    /**
     * Arming on entry makes a hovered button paint with the darker gradient even before it is
     * pressed.
     */
    @Override
    public void mouseEntered( MouseEvent e )
    {
        ( (AbstractButton)e.getSource() ).getModel().setArmed( true );
    }

    /**
     * Disarming on exit also removes the press offset. With the default ButtonModel, releasing
     * outside the button then fires no action.
     */
    @Override
    public void mouseExited( MouseEvent e )
    {
        ( (AbstractButton)e.getSource() ).getModel().setArmed( false );
    }

    @Override
    public void mousePressed( MouseEvent e )
    {
    }

    @Override
    public void mouseReleased( MouseEvent e )
    {
    }

    /**
     * The pressed look comes from the darker gradient and the offset in update instead.
     */
    @Override
    protected void paintButtonPressed( Graphics g, AbstractButton b )
    {
        // do nothing
    }

    /**
     * No focus ring is painted.
     */
    @Override
    protected void paintFocus( Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect )
    {
    }

    /**
     * Paint the gradient background
     * 
     * @param g the graphics
     * @param c the button
     */
    public void paintBackground( Graphics g, JComponent c )
    {
        ( (Graphics2D)g ).setPaint( new GradientPaint( 0, 0, Palette.deepGrey, 0, c.getHeight(), Palette.nearBlack ) );
        if( arcSize > 0 )
        {
            ( (Graphics2D)g ).fillRoundRect( 0, 0, c.getWidth(), c.getHeight(), arcSize, arcSize );
        }
        else
        {
            ( (Graphics2D)g ).fillRect( 0, 0, c.getWidth(), c.getHeight() );
        }
    }

    @Override
    public void update( Graphics g, JComponent c )
    {
        // The gradient is filled before the UI paints text and icon, so the label always lies on
        // top of it.
        ButtonModel model = ( (AbstractButton)c ).getModel();
        Graphics2D g2 = (Graphics2D)g;
        int width = c.getWidth();
        int height = c.getHeight();
        if( c.isOpaque() )
        {
            paintBackground( g2, c );
        }
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // Any of these states switches to darker() variants of the same four stops.
        if( model.isSelected() || model.isArmed() || model.isPressed() || model.isRollover() || !model.isEnabled() )
        {
            // Fraction 0 is the bottom edge and 1.0 the top. The stop pair 0.45 and 0.52 makes a
            // sharp step from 174 to 200 grey just below the middle.
            g2.setPaint( new LinearGradientPaint( new Point2D.Float( 0, height ), new Point2D.Float( 0, 0 ),
                                                  new float[]{0.0f, 0.45f, 0.52f, 1.0f},
                                                  new Color[]{new Color( 205, 205, 205 ).darker(),
                                                              new Color( 174, 174, 174 ).darker(),
                                                              new Color( 200, 200, 200 ).darker(),
                                                              Color.white.darker()} ) );
        }
        else
        {
            g2.setPaint( new LinearGradientPaint( new Point2D.Float( 0, height ), new Point2D.Float( 0, 0 ),
                                                  new float[]{0.0f, 0.45f, 0.52f, 1.0f},
                                                  new Color[]{new Color( 205, 205, 205 ), new Color( 174, 174, 174 ),
                                                              new Color( 200, 200, 200 ), Color.white} ) );
        }
        if( arcSize > 0 )
        {
            g2.fillRoundRect( 0, 0, width, height, arcSize, arcSize );
        }
        else
        {
            g2.fillRect( 0, 0, width, height );
        }
        // The text and icon are shifted only while the button is both armed and pressed, that is,
        // held down with the pointer inside.
        boolean po = isPressOffsetEnabled() && model.isArmed() && model.isPressed();
        if( po )
        {
            g.translate( 1, 1 );
        }
        paint( g, c );
        if( po )
        {
            // The translation is undone so the caller's graphics state is left as it was.
            g.translate( -1, -1 );
        }
    }

    /**
     * Set the corner size
     * 
     * @param arcSize the corner size
     */
    public void setArcSize( int arcSize )
    {
        // Takes effect on the next paint.
        this.arcSize = arcSize;
    }

    /**
     * Chech, if the buttons will be offset on click
     * 
     * @return true, if the buttons will be offset on click; false otherwise
     */
    public boolean isPressOffsetEnabled()
    {
        return pressOffsetEnabled;
    }
}
