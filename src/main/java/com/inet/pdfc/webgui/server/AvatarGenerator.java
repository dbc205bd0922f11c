/*
 * Renders a square, transparent image with a filled circle and up to two upper-case initials
 * centered on it. The circle's color is derived from the hash of the trimmed name, so the same
 * name always gets the same color.
 */
package com.inet.pdfc.webgui.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws the avatar of a user: the initials of the name on a circle whose color follows from the name.
 *
 */
public class AvatarGenerator {

  /**
   * @param userName the name of the user, may be null
   * @param size the width and height of the image in pixels
   * @return the image
   */
  public static BufferedImage createAvatar( String userName, int size ) {
    size = Math.max( 1, size );
    String name = userName == null ? "" : userName.trim();
    StringBuilder initials = new StringBuilder();
    // Takes the first code point of each of the first two whitespace-separated words, so "north
    // west" gives "NW".
    for( String part : name.split( "\\s+" ) ) {
      if( !part.isEmpty() && initials.length() < 2 ) {
        initials.appendCodePoint( Character.toUpperCase( part.codePointAt( 0 ) ) );
      }
    }
    BufferedImage image = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );
    Graphics2D g = image.createGraphics();
    try {
      g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      // Only the low eight bits of the hash select the hue, giving 256 possible colors at a fixed
      // saturation and brightness.
      g.setColor( Color.getHSBColor( (name.hashCode() & 0xff) / 256f, 0.45f, 0.75f ) );
      g.fillOval( 0, 0, size, size );
      g.setColor( Color.WHITE );
      // The font size is two fifths of the image size, for example 19 points for size 48.
      g.setFont( new Font( Font.SANS_SERIF, Font.BOLD, Math.max( 1, size * 2 / 5 ) ) );
      FontMetrics metrics = g.getFontMetrics();
      String text = initials.toString();
      // Centers the text box both ways; adding the ascent moves from the top of the box to the
      // baseline that drawString expects.
      g.drawString( text, (size - metrics.stringWidth( text )) / 2, (size - metrics.getHeight()) / 2 + metrics.getAscent() );
    } finally {
      g.dispose();
    }
    return image;
  }
}
