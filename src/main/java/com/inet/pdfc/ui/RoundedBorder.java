package com.inet.pdfc.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;

/**
 * A border which draws rounded corners for components.
 */
public class RoundedBorder implements Border
{

    private Insets insets;

    private Color borderColor;

    private int outerWidth;

    /**
     * Creates a border with the given rounded corner size
     * 
     * @param cornerSize
     *            the corner size the return value of {@link #getBorderInsets(Component)}.
     */
    public RoundedBorder(int cornerSize)
    {
        // All four insets equal the corner size, which also serves as the arc size.
        insets = new Insets( cornerSize, cornerSize, cornerSize, cornerSize );
    }

    /**
     * Creates a border with the given rounded corner size
     * 
     * @param cornerSize
     *            the corner size the return value of {@link #getBorderInsets(Component)}.
     */
    public RoundedBorder(int cornerSize, int outerWidth, Color color)
    {
        // The insets include outerWidth. For example, cornerSize 4 and outerWidth 2 give insets
        // and an arc of 6.
        this( cornerSize + outerWidth );
        this.outerWidth = outerWidth;
        this.borderColor = color;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getBorderInsets( Component c )
    {
        return insets;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBorderOpaque()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        Graphics2D d = (Graphics2D)g;

        d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        int w2 = outerWidth * 2;
        // A ring of outerWidth stays unpainted on every side. For example, width 100, outerWidth 2
        // and insets 6 give an outer shape from 2 to 98 and a hole from 8 to 92.
        final Area area = new Area( new RoundRectangle2D.Double( outerWidth, outerWidth, width - w2, height - w2, insets.left,
                insets.top ) );
        area.subtract( new Area( new Rectangle( insets.left + outerWidth, insets.top + outerWidth, width - insets.left
                - insets.right - w2, height - insets.top - insets.bottom - w2 ) ) );

        // Without a colour, as with the one-argument constructor, the component background is
        // used. outerWidth is then 0.
        d.setColor( borderColor != null ? borderColor : c.getBackground() );
        d.fill( area );
    }

}
