package com.inet.pdfc.gui.settings;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * The button to be used in a settings bar
 */
public class ToolButton extends JButton {

    /**
     * Padding folowing the iners of the icon
     */
    private static final Insets padding = new Insets( 2, 2, 2, 2 );

    /**
     * The offset of the text
     */
    private static final int textOffset = 3;

    /**
     * The background color of this button
     */
    private Color bgColor;

    /**
     * The color of the border
     */
    private Color borderColor;

    /**
     * The text to be displayed
     */
    private String text;

    /**
     * The bounds of the text
     */
    private Rectangle textBounds;

    /**
     * The descent of the text
     */
    private int textAscent;

//--------------------------------------Constructors------------------------------------------

    /**
     * Create a new tool button
     *
     * @param image image to display
     * @param bgColor background/light color for the image
     * @param borderColor border/dark color of the image
     * @param text the text to be displayed
     */
    public ToolButton(Image image, Color bgColor, Color borderColor, String text) {
        super( new ImageIcon( image ) );
        setIconTextGap( 2 );
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.text = text;

        textBounds = getFontMetrics( getFont() ).getStringBounds( text, getGraphics() ).getBounds();
        // The string bounds start at minus the ascent, so height plus y is the part below the
        // baseline. Example: y -12, height 15 gives 3.
        textAscent = textBounds.height + textBounds.y;
        textBounds.y = 0;
        // textOffset of padding on each side of the text.
        textBounds.width += textOffset * 2;

        int rollover = image.getWidth( null );
        // If the text is taller than the image is wide, half the difference is added on each side.
        // Example: text 20, image 16 gives 2.
        int miss = Math.max( 0, textBounds.height - rollover );
        miss /= 2;
        // The bottom inset reserves the gap plus the padded text length for the rotated label.
        setBorder( BorderFactory.createEmptyBorder( padding.top, padding.left + miss, padding.bottom + getIconTextGap() + textBounds.width, padding.right + miss ) );

        //the text is drawn rotated, so its width becomes the height of the text area
        int textWidth = textBounds.width;
        // After rotation the text length becomes the height of the label area.
        textBounds.width = rollover + miss * 2;
        textBounds.height = textWidth;
        textBounds.x = padding.left + miss;
        textBounds.y = padding.top + image.getHeight( null ) + getIconTextGap();
    }

//--------------------------------------Public methods----------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g) {
        //paint into an image, so that we are able to scale and rotate the image as we want
        // Built at the size and state the button has at this paint.
        BufferedImage image = new BufferedImage( this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB );
        Graphics2D gc = (Graphics2D)image.getGraphics().create();
        gc.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        GradientPaint paint = new GradientPaint( 1, 1, bgColor, this.getWidth() - 1, this.getHeight() / 2 - 1, borderColor );
        gc.setPaint( paint );
        // The fill stays inside the 1-pixel frame drawn below.
        gc.fillRect( 1, 1, this.getWidth() - 1, this.getHeight() - 1 );
        gc.setPaint( null );
        gc.setColor( borderColor );
        gc.drawRect( 0, 0, this.getWidth() - 1, this.getHeight() - 1 );
        gc.setColor( Color.WHITE );
        gc.fillRect( padding.left, textBounds.y, textBounds.width, textBounds.height );

        // After the -90 degree rotation the text reads bottom to top and glyph ascent points
        // left, so the baseline sits at the right edge minus the descender room.
        gc.translate( padding.left + textBounds.width - textAscent, textBounds.y + textBounds.height - textOffset );
        gc.rotate( Math.PI / 2 * -1 );
        gc.setColor( Color.black );
        gc.drawString( text, 0, 0 );

        gc.dispose();
        // Button content is painted into the image, not directly on screen.
        super.paintComponent( image.getGraphics() );
        g.drawImage( image, 0, 0, null );
    }
}
