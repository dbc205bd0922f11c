/*
 * Makes a text area look rounded by installing a border that paints only the four corner slivers
 * outside a rounded rectangle, using a fixed corner color. Each component gets its own UI instance
 * from createUI, and so its own copy of the default insets. The border hands those insets back as
 * its size and also uses their left and top values as the arc width and height of the rounded
 * cutout. The corner color is read through getCornerColor each time the border paints.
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
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;

public class PDFCTextAreaUI extends BasicTextAreaUI {

    /**
     * A shared default; each instance copies its values into a new Insets, so the instance's own
     * insets are separate from this constant.
     */
    public static final Insets DEFAULT_INSETS = new Insets( 5, 5, 5, 5 );

    public static final Color DEFAULT_CORNER_COLOR = Palette.deepGrey;

    public static ComponentUI createUI(JComponent c)
    {
        return new PDFCTextAreaUI();
    }

    private Insets insets = new Insets( DEFAULT_INSETS.top, DEFAULT_INSETS.left, DEFAULT_INSETS.bottom, DEFAULT_INSETS.right );

    private Color cornerColor = DEFAULT_CORNER_COLOR;

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicTextAreaUI#installUI(javax.swing.JComponent)
     */
    @Override
    public void installUI( JComponent comp )
    {
        super.installUI( comp );

        // Runs after super.installUI so that this border replaces the one the basic UI installed.
        comp.setBorder( new Border()
        {

            @Override
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
            {
                Graphics2D d = (Graphics2D)g;

                d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

                // The full rectangle minus the rounded rectangle leaves only the corner pieces.
                // With the default insets of 5, the arc is 5 by 5, so each corner is the small
                // region outside a quarter ellipse with radii of 2.5.
                final Area area = new Area( new Rectangle( 0, 0, width, height ) );
                area.subtract( new Area( new RoundRectangle2D.Double( 0, 0, width, height, insets.left, insets.top ) ) );

                d.setColor( getCornerColor() );
                d.fill( area );
            }

            @Override
            public boolean isBorderOpaque()
            {
                // Only the corners are filled, so the rest of the border area must show what lies
                // behind it.
                return false;
            }

            @Override
            public Insets getBorderInsets( Component c )
            {
                // Returns the instance's own Insets object, so the border takes 5 pixels on each
                // side by default.
                return insets;
            }
        } );
    }

    public Color getCornerColor()
    {
        return cornerColor;
    }
}
