/*
 * Replaces the Metal toggle button look with a gradient-filled, optionally round-cornered
 * background, and paints no border, pressed fill or focus rectangle. When the button is opaque,
 * update paints the background, then hands off to paint for the text and icon. Whether the button
 * is selected, armed, pressed or rolled over decides if the gradient colors are darkened. The arc
 * size is held per UI instance, and it decides between rounded and square fills in both painting
 * methods.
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
import java.awt.geom.Point2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * Special ToggleButtonUI
 */
public class PDFCToggleButtonUI extends MetalToggleButtonUI {

    /**
     * The default size for round edges.
     */
    public static final int DEFAULT_ARC_SIZE = 5;

    /**
     * Create UI instance
     * @param c the component
     * @return a PDFCToggleButtonUI
     */
    public static ComponentUI createUI( JComponent c ) {
        // Each component gets its own instance, so calling setArcSize on one button's UI leaves
        // the other buttons unchanged.
        return new PDFCToggleButtonUI();
    }

    @Override
    public void installDefaults( AbstractButton b ) {
        super.installDefaults( b );
        // The background shape is the only outline the button gets, because the Metal border is
        // switched off here.
        b.setBorderPainted( false );
    }

    @Override
    public void uninstallDefaults( AbstractButton b ) {
        super.uninstallDefaults( b );
    }

    private int arcSize;

    /**
     * Create PDFCToggleButtonUI with default arc size.
     */
    public PDFCToggleButtonUI() {
        // Uses an arc of 5 pixels, so the corners are slightly rounded.
        this( DEFAULT_ARC_SIZE );
    }

    /**
     * New PDFCToggleButtonUI with specific arc size.
     * @param arcSize the arc size
     */
    public PDFCToggleButtonUI( int arcSize ) {
        this.arcSize = arcSize;
    }

    /**
     * Left empty so the Metal pressed fill does not cover the gradient that update paints for the
     * pressed state.
     */
    @Override
    protected void paintButtonPressed( Graphics g, AbstractButton b ) {
        // suppress background color
    }

    @Override
    protected void paintFocus( Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect ) {
        // remove focus border
    }

    /**
     * Paint button background.
     * @param g the graphics context
     * @param c the component being rendered
     */
    public void paintGradientFill( Graphics g, JComponent c ) {
        ( ( Graphics2D ) g ).setPaint( new GradientPaint( 0, 0, GuiConstants.darkerGray, 0, c.getHeight(), GuiConstants.darkestGray ) );
        // Any arc of zero or less falls back to square corners.
        if( arcSize > 0 ) {
            ( ( Graphics2D ) g ).fillRoundRect( 0, 0, c.getWidth(), c.getHeight(), arcSize, arcSize );
        } else {
            ( ( Graphics2D ) g ).fillRect( 0, 0, c.getWidth(), c.getHeight() );
        }
    }

    /**
     * Overrides the default update, which would fill an opaque component with its flat background
     * color before painting.
     */
    @Override
    public void update( Graphics g, JComponent c ) {
        AbstractButton b = ( AbstractButton ) c;
        ButtonModel model = b.getModel();
        Graphics2D g2 = ( Graphics2D ) g;
        int width = c.getWidth();
        int height = c.getHeight();
        // A non-opaque button gets no background at all, and only its text and icon are drawn.
        if( c.isOpaque() ) {
            paintGradientFill( g2, c );

            // Antialiasing is turned on after the first fill and before the second, so only the
            // lighter fill gets smooth rounded edges.
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // A disabled button always takes the plain colors, even when it is selected or under
            // the mouse.
            if( model.isEnabled() && ( model.isSelected() || model.isArmed() || model.isPressed() ||
                    model.isRollover() ) ) {
                // The gradient runs from the bottom (fraction 0) to the top (fraction 1). With a
                // height of 20, the stops fall at y=20, y=11, y=9.6 and y=0, which gives a sharp
                // step near the middle. This branch uses the darker() form of each stop color.
                g2.setPaint( new LinearGradientPaint( new Point2D.Float( 0, height ), new Point2D.Float( 0, 0 ), new float[]{0f, .45f, .52f, 1f}, new Color[]{new Color( 205, 205, 205 ).darker(), new Color( 174, 174, 174 ).darker(), new Color( 200, 200, 200 ).darker(), Color.WHITE.darker()} ) );
            } else {
                g2.setPaint( new LinearGradientPaint( new Point2D.Float( 0, height ), new Point2D.Float( 0, 0 ), new float[]{0f, .45f, .52f, 1f}, new Color[]{new Color( 205, 205, 205 ), new Color( 174, 174, 174 ), new Color( 200, 200, 200 ), Color.WHITE} ) );
            }
            // Uses the same shape rule as paintGradientFill, so this fill covers the earlier one
            // exactly.
            if( arcSize > 0 ) {
                g2.fillRoundRect( 0, 0, width, height, arcSize, arcSize );
            } else {
                g2.fillRect( 0, 0, width, height );
            }

        }
        // Draws the text and icon last, on top of the background just painted.
        this.paint( g, c );
    }

    /**
     * Set arcSize of button.
     * @param arcSize new arcSize.
     */
    public void setArcSize( int arcSize ) {
        this.arcSize = arcSize;
    }

    /**
     *
     * @return arcSize of button.
     */
    public int getArcSize() {
        return arcSize;
    }
}
