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
import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * A PasswordField with rounded corners.
 */
public class PDFCPasswordFieldUI extends BasicPasswordFieldUI
{
    /**
     * The default insets of the border
     */
    public static final Insets DEFAULT_INSETS = new Insets(5, 5, 5, 5);
    /**
     * The default corner color of the border
     */
    public static final Color DEFAULT_CORNER_COLOR = Palette.deepGrey;

    /**
     * A copy, so each UI has its own Insets apart from the public constant.
     */
    private Insets borderInsets = new Insets(DEFAULT_INSETS.top,
            DEFAULT_INSETS.left, DEFAULT_INSETS.bottom, DEFAULT_INSETS.right);

    private Color cornerColor = DEFAULT_CORNER_COLOR;


    /**
     * Create an UI for a component.
     *
     * @param c the component
     * @return the UI
     */
    public static ComponentUI createUI(JComponent c)
    {
        // A new UI per field, each with its own insets and corner color.
        return new PDFCPasswordFieldUI();
    }


    /**
     * Installs this UI for the password field.
     *
     * @param comp the password text box
     */
    @Override
    public void installUI(JComponent comp)
    {
        super.installUI( comp );
        // Set after super.installUI so this border replaces the one installed by the defaults.
        comp.setBorder(new Border() {
            /**
             * Get the insets of the border.
             *
             * @param c the component for which this border insets value applies
             * @return the <code>Insets</code> object
             */
            @Override
            public Insets getBorderInsets(Component c) {
                // Returns the UI's own Insets object, not a copy.
                return borderInsets;
            }

            /**
             * Returns whether or not the border is opaque.
             *
             * @return true to utilize the component background color as background
             */
            @Override
            public boolean isBorderOpaque() {
                return true;
            }

            /**
             * Paint the border for the specified component
             * with the specified position and size.
             *
             * @param c      the component for which this border is being painted
             * @param g      the paint graphics
             * @param x      the x position of the painted border
             * @param y      the y position of the painted border
             * @param width  the width of the painted border
             * @param height the height of the painted border
             */
            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                // Draws at 0,0 and ignores x and y, so the border always spans the field's origin.
                Graphics2D g2 = (Graphics2D) g;
                // The antialiasing hint stays set on the given graphics after painting.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                // Fills only the four corners outside a rounded rectangle, so the field looks
                // round against a background of the corner color. The arc sizes come from the left
                // and top insets, 5 by default.
                Area rectangle = new Area(new Rectangle(0, 0, width, height));
                Area roundRect = new Area(new RoundRectangle2D.Double(0, 0, width, height, borderInsets.left, borderInsets.top));
                rectangle.subtract(roundRect);
                g2.setColor(getCornerColor());
                g2.fill(rectangle);
            }
        });
    }


    public Color getCornerColor()
    {
        return cornerColor;
    }
}
