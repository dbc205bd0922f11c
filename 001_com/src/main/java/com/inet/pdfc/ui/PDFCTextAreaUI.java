/*
 * Gives text areas rounded corners by installing a border that pads the text by its insets and
 * paints the parts outside a rounded rectangle in a corner color, hiding the square corners. The
 * border reads borderInsets and cornerColor from this UI each time it is asked, so the setters
 * take effect on the next layout or repaint. createUI makes one instance per text area, so
 * settings on one do not reach another.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.GuiConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;

/**
 * Text area UI with rounded corners painted in a corner color.
 */
public class PDFCTextAreaUI extends BasicTextAreaUI
{
    
    public static final Insets DEFAULT_INSETS = new Insets( 5, 5, 5, 5 );
    
    public static final Color DEFAULT_CORNER_COLOR = GuiConstants.INTERNAL_VIEW_MARGIN_COLOR;
    
    /**
     * A copy of DEFAULT_INSETS, so mutating this object does not change the shared constant.
     */
    private Insets borderInsets = new Insets( DEFAULT_INSETS.top, DEFAULT_INSETS.left, DEFAULT_INSETS.bottom, DEFAULT_INSETS.right );
    
    private Color cornerColor = DEFAULT_CORNER_COLOR;
    
    public static ComponentUI createUI(JComponent com) {
        return new PDFCTextAreaUI();
     }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installUI( JComponent pComponent )
    {
        super.installUI( pComponent );
        // Replaces any border the component already had; the border is reset each time this UI is
        // installed.
        pComponent.setBorder( new Border() {

            @Override
            public Insets getBorderInsets( Component pComponent )
            {
                // The same object serves as the text padding and, through left and top, as the
                // corner arc size.
                return borderInsets;
            }

            @Override
            public boolean isBorderOpaque()
            {
                return false;
            }

            @Override
            public void paintBorder( Component pComponent, Graphics pGraphics, int pX, int pY, int pWidth, int pHeight )
            {
                Graphics2D g2d = (Graphics2D) pGraphics;
                g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                
                Area outer = new Area( new Rectangle( 0, 0, pWidth, pHeight ) );
                // Arc width comes from left and arc height from top, so with the default 5,5
                // insets each corner is cut by a 5 by 5 arc. Subtracting leaves only four small
                // corner pieces, placed at 0,0 without regard to pX and pY.
                Area inner = new Area( new RoundRectangle2D.Double( 0, 0, pWidth, pHeight, borderInsets.left, borderInsets.top ) );
                outer.subtract( inner );
                
                // Goes through the getter rather than the field, so a subclass overriding
                // getCornerColor changes the painted color.
                g2d.setColor( getCornerColor() );
                g2d.fill( outer );
            }
            
        } );
    }

    /**
     * @param pBorderInsets sets the definition of the roundness
     */
    public void setBorderInsets( Insets pBorderInsets )
    {
        // Stored by reference and read by the border on its next call.
        borderInsets = pBorderInsets;
    }

    /**
     * @param pCornerColor the color painted outside the rounded corners
     */
    public void setCornerColor( Color pCornerColor )
    {
        cornerColor = pCornerColor;
    }

    /**
     * @return the rounded corner definition
     */
    public Insets getBorderInsets()
    {
        return borderInsets;
    }

    /**
     * @return the corner color
     */
    public Color getCornerColor()
    {
        return cornerColor;
    }

}
