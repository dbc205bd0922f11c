/*
 * Paints a highlight as a two-row dotted underline in the painter's color, and only in editable
 * text components. paintLayer maps the range to a rectangle within the view, and
 * drawDashedUnderline draws two adjacent lines whose dash phases are offset by one, so the dots of
 * the two rows alternate.
 */
package com.inet.pdfc.gui.settings.regex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

public class DashedUnderlinePainter extends DefaultHighlighter.DefaultHighlightPainter {

  /**
   * Both strokes use 1-on, 1-off dashes at hairline width and differ only in phase (0 versus 1),
   * so each row's dots fall in the other row's gaps.
   */
  private final BasicStroke dashStroke;
  private final BasicStroke altDashStroke;

  public DashedUnderlinePainter( Color color ) {
    super( color );
    dashStroke =
        new BasicStroke( 0.01f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{
            1.0f, 1.0f
        }, 0.0f );
    altDashStroke =
        new BasicStroke( 0.01f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{
            1.0f, 1.0f
        }, 1.0f );
  }

  @Override
  public Shape paintLayer( Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c,
                           View view ) {

    if( !c.isEditable() ) {
      // A null return paints nothing, so read-only components show no underline.
      return null;
    }

    g.setColor( getColor() );

    try {

      Shape shape =
          view.modelToView( offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds );
        Rectangle r = shape instanceof Rectangle ? (Rectangle)shape : shape.getBounds();

      drawDashedUnderline( g, r );

      // The mapped rectangle is returned as the painted area.
      return r;

    } catch( BadLocationException e ) {
      return null;
    }

  }

  private void drawDashedUnderline( Graphics g, Rectangle r ) {
    int x1 = r.x;
    int x2 = r.x + r.width - 1;
    // The lower row sits two pixels above the rectangle's bottom, and the upper row one pixel
    // above that. Example: y 10 and height 16 give rows at 24 and 23.
    int y = r.y + r.height - 2;

    Graphics2D g2 = (Graphics2D)g;

    g2.setStroke( dashStroke );
    g2.drawLine( x1, y, x2, y );

    y--;

    g2.setStroke( altDashStroke );
    g2.drawLine( x1, y, x2, y );
  }
}
