/*
 * Draws a title bar whose shape depends on the main window. While a panel is open or the window is
 * maximized, paintComponent shifts a rounded rectangle above the top edge so only its lower
 * corners show, paints a shadow under it, and fills it as a one pixel frame around the fill color.
 * Otherwise it fills two plain rectangles and leaves five pixels free above and below. The
 * centered label is the only child; setText and setFillColor change the bar after construction.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.ui.GaussShadow;

import de.anormalmedia.vividswinganimations.panels.AlphaPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A message bar with a centered title on a filled background. While a panel is open or the window is maximized it
 * hangs from the top edge with rounded lower corners and a shadow, otherwise it is a plain framed bar.
 */
public class TitledShadowPanel extends AlphaPanel {

    /**
     * Both the arc size of the rounded shape and how far the shape is moved above the top edge, so
     * that the upper corners are cut off.
     */
    private static final int CORNER_RADIUS = 20;

    private final JLabel label;

    private final Color borderColor;

    private final MainWindow mainWindow;

    /**
     * One shadow painter per panel, used on every hanging paint.
     */
    private final GaussShadow shadow = new GaussShadow();

    private Color fillColor;

    /**
     * @param text the title
     * @param fillColor the background color
     * @param borderColor the color of the one pixel frame
     * @param mainWindow the main window, its state decides the shape
     */
    public TitledShadowPanel( String text, Color fillColor, Color borderColor, MainWindow mainWindow ) {
        super.setLayout( new BorderLayout() );
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.mainWindow = mainWindow;
        setOpaque( false );
        // roundShape subtracts these insets, so the rounded shape sits 5 to 7 pixels inside the
        // bounds.
        setBorder( BorderFactory.createEmptyBorder( 6, 5, 6, 7 ) );

        label = new JLabel( text );
        label.setFont( label.getFont().deriveFont( Font.BOLD, 10f ) );
        label.setHorizontalAlignment( SwingConstants.CENTER );
        label.setForeground( Color.WHITE );
        label.setBorder( BorderFactory.createEmptyBorder( 7, 5, 7, 5 ) );
        add( label, BorderLayout.CENTER );
    }

    /**
     * @param text the new title, null is ignored
     */
    public void setText( String text ) {
        // Null leaves the title unchanged, and equal text is not set again.
        if( text != null && !text.equals( label.getText() ) ) {
            label.setText( text );
        }
    }

    /**
     * @param fillColor the new background color
     */
    public void setFillColor( Color fillColor ) {
        this.fillColor = fillColor;
        // Only a repaint is needed because paintComponent reads the color on each paint.
        repaint();
    }

    @Override
    protected void paintComponent( Graphics g ) {
        Graphics2D g2 = (Graphics2D)g;
        Rectangle bounds = new Rectangle( getWidth(), getHeight() );
        // Without a main window the plain bar is drawn; MAXIMIZED_BOTH is tested for both bits, so
        // a window maximized in one direction only does not hang.
        boolean hanging = mainWindow != null
                        && ( mainWindow.isPanelOpen() || ( mainWindow.getExtendedState() & Frame.MAXIMIZED_BOTH ) == Frame.MAXIMIZED_BOTH );
        if( hanging ) {
            // the shape starts above the top edge, so only the lower rounded corners show
            bounds.y = -CORNER_RADIUS;
            // E.g. a 30 pixel high panel gets bounds from -20 to 30, so the lower corners sit at
            // the bottom edge and the upper ones lie outside.
            bounds.height += CORNER_RADIUS;
            Shape outer = roundShape( 0, bounds );
            // The shadow is painted before the shape, so the fill covers its inner part.
            shadow.paintShadow( outer, bounds, g2, false );
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setColor( borderColor );
            // The outer shape in the border color, followed by the shape inset by one pixel in the
            // fill color, leaves a one pixel frame.
            g2.fill( outer );
            g2.setColor( fillColor );
            g2.fill( roundShape( 1, bounds ) );
        } else {
            g2.setColor( borderColor );
            // The plain bar leaves 5 pixels free at the top and bottom; the inner fill is one
            // pixel smaller on each side, which forms the frame.
            g2.fillRect( 0, 5, bounds.width, bounds.height - 10 );
            g2.setColor( fillColor );
            g2.fillRect( 1, 6, bounds.width - 2, bounds.height - 12 );
        }
    }

    /**
     * @param inset the distance to the border insets
     * @param bounds the outer bounds
     * @return the rounded rectangle inside the border insets
     */
    private Shape roundShape( int inset, Rectangle bounds ) {
        Insets insets = getInsets();
        // The arc shrinks with the inset, e.g. 19 for the inner shape, so the inner curve follows
        // the outer one.
        return new RoundRectangle2D.Double( bounds.x + insets.left + inset, bounds.y + insets.top + inset,
                                            bounds.width - insets.left - insets.right - 2 * inset,
                                            bounds.height - insets.top - insets.bottom - 2 * inset, CORNER_RADIUS - inset,
                                            CORNER_RADIUS - inset );
    }
}
