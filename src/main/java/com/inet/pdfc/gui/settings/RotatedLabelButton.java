package com.inet.pdfc.gui.settings;

import com.inet.swing.image.RetinaImageIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button with an icon and a text at the bottom which is rotated by 90 degree.
 */
public class RotatedLabelButton extends JButton
{
  /**
   * Shared by every instance and overwritten by each constructor; values are in pixels of the
   * scaled image, so a retina button sets 4 on all sides.
   */
  private static Insets margins;

  private Color gradientStart;

  private Color gradientEnd;

  private String labelText;

  private Rectangle textBounds;

  private int textOffset;

  private RetinaImageIcon cachedIcon;

  private RetinaImageIcon icon;

  /**
   * @param icon the icon
   * @param gradientStart the start color
   * @param gradientEnd the end color
   * @param labelText the text under the icon
   */
  public RotatedLabelButton( RetinaImageIcon icon, Color gradientStart, Color gradientEnd, String labelText )
  {
    super( icon );
    this.icon = icon;
    this.gradientStart = gradientStart;
    this.gradientEnd = gradientEnd;
    this.labelText = labelText;
    int factor = icon.isRetinaImage() ? 2 : 1;
    margins = new Insets( 2 * factor, 2 * factor, 2 * factor, 2 * factor );
    setIconTextGap( 2 * factor ); // now we need to compute the size of the button
    Font font = getFont();
    Font bigFont = font.deriveFont( font.getSize() * (float)factor );
    textBounds = getFontMetrics( bigFont ).getStringBounds( labelText, getGraphics() ).getBounds();
    // getStringBounds returns a negative y (the ascent), so height plus y is the part below the
    // baseline; height 15 and y -12 give an offset of 3.
    textOffset = textBounds.height + textBounds.y;
    textBounds.y = 0;
    textBounds.width += 6 * factor; // an extra border
    int width = icon.getImage().getWidth( null ); // we need horizontal margins so that icon and text are centered
    // Pads both sides when the rotated text is wider than the icon, so both stay centered; text
    // height 20 and icon width 16 give 2 on each side.
    int v = Math.max( 0, textBounds.height - width ) / 2;
    int top = margins.top;
    int left = margins.left + v;
    // The text stands rotated, so its width becomes vertical space below the icon.
    int bottom = margins.bottom + getIconTextGap() + textBounds.width;
    int right = margins.right + v;
    // The border is in unscaled pixels, so the scaled margins are divided back by the factor.
    setBorder( BorderFactory.createEmptyBorder( top / factor, left / factor, bottom / factor, right / factor ) );
    // From here textBounds holds the rotated text area in image coordinates: old width becomes
    // height, and the area starts below the icon and the gap.
    int height = textBounds.width;
    textBounds.width = width + v * 2;
    textBounds.height = height;
    textBounds.x = margins.left + v;
    textBounds.y = margins.top + icon.getImage().getHeight( null ) + getIconTextGap();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void paintComponent( Graphics grphcs )
  {
    /*
     * The button is rendered once into a cached image which is painted afterwards.
     */
    if( cachedIcon == null )
    {
      super.paintComponent( grphcs );
      int factor = icon.isRetinaImage() ? 2 : 1;
      // Built only on the first paint, so the image keeps the button size from that moment.
      BufferedImage image = new BufferedImage( getWidth() * factor, getHeight() * factor, BufferedImage.TYPE_INT_ARGB );
      Graphics2D g2 = (Graphics2D)image.getGraphics().create(); // to perform our drawing on the cached image
      g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      g2.setPaint( new GradientPaint( factor, factor, gradientStart, getWidth() * factor - factor * 2, getHeight() * factor / 2 - factor * 2,
                                      gradientEnd ) );
      g2.fillRect( factor, factor, getWidth() * factor - factor * 2, getHeight() * factor - factor * 2 );
      g2.setPaint( null );
      g2.setColor( gradientEnd );
      g2.setStroke( new BasicStroke( factor ) );
      // A stroke of width factor drawn at factor/2 keeps the whole outline inside the image.
      g2.drawRect( factor / 2, factor / 2, getWidth() * factor - factor, getHeight() * factor - factor );
      g2.setColor( Color.WHITE );
      g2.fillRect( margins.left, textBounds.y, textBounds.width, textBounds.height );
      g2.drawImage( icon.getImage(), margins.left + factor * 2, margins.top, null );
      // Moves to the bottom of the text area, then rotates so the text runs upward from there.
      g2.translate( margins.left + textBounds.width - textOffset, textBounds.y + textBounds.height - 3 );
      g2.rotate( -Math.PI / 2 );
      g2.setColor( Color.black );
      g2.setFont( g2.getFont().deriveFont( g2.getFont().getSize() * (float)factor ) );
      g2.drawString( labelText, 0, 0 );
      g2.dispose(); // free resources
      cachedIcon = new RetinaImageIcon( image, icon.isRetinaImage() );
    }
    cachedIcon.paintIcon( this, grphcs, 0, 0 );
  }
}
