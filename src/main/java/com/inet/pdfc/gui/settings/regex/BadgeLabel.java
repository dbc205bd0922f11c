/*
 * Provides a small JLabel-style badge that paints its own rounded, gradient-filled background with
 * centered bold text. The badge kind supplies a localized text, a tooltip and a background color,
 * and applyStyle can switch kinds later. When the component is disabled, paint uses a grey
 * background and light grey text instead of the kind's color and white.
 */
package com.inet.pdfc.gui.settings.regex;

import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.i18n.Msg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A small rounded badge with a colored background and a centered text.
 */
class BadgeLabel extends JLabel {

  /**
   * Each constant pairs a message key with a color; the key gives the text, the key plus
   * ".tooltip" gives the tooltip, and the color becomes the background.
   */
  public enum BadgeType {

    regex("Settings.Regex.BadgeRegEx", Palette.warningOrange),
    plain("Settings.Regex.BadgePlain", Palette.successGreen),
    help("Settings.Regex.BadgeHelp", Palette.royalBlue);

    private String messageKey;
    private Color color;

    BadgeType( String messageKey, Color color ) {
      this.messageKey = messageKey;
      this.color = color;
    }

  }

  /**
   * @param type the initial badge type
   */
  public BadgeLabel( BadgeType type ) {
    setForeground( Color.WHITE );
    setFont( getFont().deriveFont( Font.BOLD, 9 ) );
    // Non-opaque, so the parent shows through the rounded corners that paint leaves unfilled.
    setOpaque( false );

    applyStyle( type );
    setAlignmentX( 0.5f );
    setAlignmentY( 0.5f );

    // The 3-pixel empty border only enlarges the preferred size, because paint centers the text on
    // the full component and ignores insets.
    setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );

  }

  public void applyStyle( BadgeType type ) {
    setText( Msg.getMsg( type.messageKey ) );
    setToolTipText( Msg.getMsg( type.messageKey + ".tooltip" ) );
    setBackground( type.color );
  }

  /**
   * @see javax.swing.JComponent#getPreferredSize()
   */
  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    // Example: a 40-pixel preferred width becomes 42.
    d.width += 2;
    return d;
  }

  /**
   * @see javax.swing.JComponent#paint(java.awt.Graphics)
   */
  @Override
  public void paint( Graphics g ) {

    Color c = isEnabled() ? getBackground() : Palette.deepGrey;
    Color fg = isEnabled() ? Color.WHITE : Color.LIGHT_GRAY;

    // Set on every paint, so the foreground always follows the enabled state and overrides the
    // white set in the constructor.
    setForeground( fg );

    Graphics2D g2 = (Graphics2D)g;

    Color light = c.brighter();
    // The outer layer is a brighter tint at alpha 192 of 255, which forms a faint rim.
    g.setColor( new Color( light.getRed(), light.getGreen(), light.getBlue(), 192 ) );
    int arcwh = 6;
    g2.fillRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, arcwh, arcwh );

    g.setColor( c.darker() );
    g2.fillRoundRect( 1, 1, getWidth() - 2, getHeight() - 2, arcwh, arcwh );

    int h = getHeight();

    g2.setPaint( new LinearGradientPaint( new Point2D.Float( 0, 0 ), new Point2D.Float( 0, h ),
                                          new float[]{ 0f, 1f },
                                          new Color[]{ c, c.darker() } ) );
    // The gradient runs from the color at the top to its darker shade at the bottom. Being one
    // pixel narrower and shorter than the darker fill, it leaves that fill showing as an edge on
    // the right and bottom.
    g2.fillRoundRect( 1, 1, getWidth() - 3, getHeight() - 3, arcwh, arcwh );

    g2.setFont( getFont() );
    g2.setColor( fg );
    Rectangle2D bounds = getFont().getStringBounds( getText(),
                                                    g2.getFontRenderContext() );
    LineMetrics lm =
        getFont().getLineMetrics( getText(), g2.getFontRenderContext() );

    double x = (getWidth() - bounds.getWidth()) / 2.0;
    // The baseline is the top of the vertically centered text box plus its height minus the
    // descent. Example: height 17, text height 12, descent 3 gives 2.5 + 12 - 3 = 11.5, floored to
    // 11.
    double y = Math.floor( (getHeight() - bounds.getHeight()) / 2.0
                           + bounds.getHeight()
                           - lm.getDescent() );

    // super.paint is never called, so this drawn string is the only text rendering and no icon or
    // border is painted.
    g2.drawString( getText(), (float)x, (float)y );

  }
}
