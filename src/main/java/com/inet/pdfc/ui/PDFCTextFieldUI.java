/*
 * Gives a Metal text field rounded-looking corners: it installs an EmptyBorder for padding whose
 * paintBorder fills the area outside a rounded rectangle in the corner color. The border's padding
 * is copied from the instance insets when installUI runs. paintBorder reads the insets field each
 * time it paints, using left and top as the arc size. Calling setInsets after installation changes
 * the painted arc but not the padding the EmptyBorder already copied.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;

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
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTextFieldUI;

public class PDFCTextFieldUI extends MetalTextFieldUI {

    public static final Insets DEFAULT_INSETS = new Insets( 5, 5, 5, 5 );

    public static final Color DEFAULT_CORNER_COLOR = Palette.deepGrey;

    public static ComponentUI createUI(JComponent c)
    {
        return new PDFCTextFieldUI();
    }

    private Insets insets = new Insets( DEFAULT_INSETS.top, DEFAULT_INSETS.left, DEFAULT_INSETS.bottom, DEFAULT_INSETS.right );

    private Color cornerColor = DEFAULT_CORNER_COLOR;

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicTextUI#installUI(javax.swing.JComponent)
     */
    @Override
    public void installUI( JComponent comp )
    {
        super.installUI( comp );

        // EmptyBorder copies the four inset values when it is built, so its reported padding is
        // fixed from this point on.
        comp.setBorder( new EmptyBorder( insets )
        {

            @Override
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
            {
                Graphics2D d = (Graphics2D)g;

                d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

                final Area area = new Area( new Rectangle( 0, 0, width, height ) );
                // Subtracts the rounded rectangle from the full bounds; with arcs of 5 by 5, only
                // the tiny areas outside each quarter ellipse are left to fill.
                area.subtract( new Area( new RoundRectangle2D.Double( 0, 0, width, height, insets.left, insets.top ) ) );

                d.setColor( getCornerColor() );
                d.fill( area );
            }
        } );
    }

    public void setInsets( Insets insets )
    {
        this.insets = insets;
    }

    public Color getCornerColor()
    {
        return cornerColor;
    }
}
