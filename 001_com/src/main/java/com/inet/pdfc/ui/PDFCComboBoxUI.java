/*
 * Combo box look with zero border insets, no painted value background, and an arrow button drawn
 * by PDFCButtonUI with square corners. Instead of drawing an outline, the installed border fills
 * the four corner areas outside a rounded rectangle with cornerColor. The box therefore looks
 * rounded when that color matches its surroundings. A new UI is created per combo box, so each one
 * can hold its own corner color.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.ui.listener.HandCursorIfEnabledListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalComboBoxIcon;
import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * ComboBox background UI to draw a rounded background.
 */
public class PDFCComboBoxUI extends MetalComboBoxUI
{

    public static final Color DEFAULT_CORNER_COLOR = GuiConstants.darkerGray;

    private Color cornerColor = DEFAULT_CORNER_COLOR;

    /**
     * Creates a new instance of PDFCComboBoxUI
     * 
     * @param c The component
     * @return the new UI
     */
    public static ComponentUI createUI( JComponent c )
    {
        return new PDFCComboBoxUI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installUI( JComponent c )
    {
        super.installUI( c );
        // padding is the inherited inset of the value area and may be null; only its left and
        // right sides are zeroed, so the value uses the full width.
        if( padding != null )
        {
            padding.right = padding.left = 0;
        }

        // The border takes no space. Subtracting a rounded rectangle with 5-pixel arcs from the
        // full rectangle leaves four small corner slivers. These are filled with getCornerColor on
        // every paint, so setCornerColor takes effect at the next repaint.
        c.setBorder( new Border() {

            /**
             * {@inheritDoc}
             */
            public Insets getBorderInsets( Component c )
            {
                return new Insets( 0, 0, 0, 0 );
            }

            /**
             * {@inheritDoc}
             */
            public boolean isBorderOpaque()
            {
                return false;
            }

            /**
             * {@inheritDoc}
             */
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
            {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                Area a = new Area( new Rectangle( 0, 0, width, height ) );
                a.subtract( new Area( new RoundRectangle2D.Double( 0, 0, width, height, 5, 5 ) ) );
                g2d.setColor( getCornerColor() );
                g2d.fill( a );
            }

        } );
        c.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        c.addPropertyChangeListener( new HandCursorIfEnabledListener() );
    }

    /**
     * Sets the corner color
     * 
     * @param color The color
     */
    public void setCornerColor( Color color )
    {
        cornerColor = color;
    }

    /**
     * Returns the corner color
     * 
     * @return corner color
     */
    public Color getCornerColor()
    {
        return cornerColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMinimumSize( JComponent c )
    {
        // Minimum height follows the editor component's preferred height instead of Metal's, while
        // the width stays as Metal computes it.
        return new Dimension( super.getMinimumSize( c ).width,
                              ( (JComboBox)c ).getEditor().getEditorComponent().getPreferredSize().height );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JButton createArrowButton()
    {
        JButton b = new JButton( new MetalComboBoxIcon() )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getMinimumSize()
            {
                // The arrow button is at least 20 pixels wide and keeps the default minimum
                // height.
                return new Dimension( 20, super.getMinimumSize().height );
            }
        };
        // Arc size 0 makes PDFCButtonUI fill the arrow button as a plain rectangle.
        b.setUI( new PDFCButtonUI( 0 ) );
        b.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        return b;
    }

    /**
     * {@inheritDoc}
	 */
    @Override
    public void paintCurrentValueBackground( Graphics g, Rectangle bounds, boolean hasFocus )
    {
        // paint nothing
    }

}
