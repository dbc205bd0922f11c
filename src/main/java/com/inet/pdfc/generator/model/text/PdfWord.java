/*
 * Represents one word on a page as a drawable element: its text, bounds rectangle, per-character
 * widths, anchor point and shared text style. Two texts are tracked. setText with calculated=false
 * updates both, while calculated=true changes only the current text, which drives getCompareHash.
 * Label, description and toString keep using the original text. Start and end points sit on the
 * baseline from RectangleUtils.getMaxYOrY, and the end point is projected along the style's slope
 * when that slope is nonzero.
 */
package com.inet.pdfc.generator.model.text;

import com.inet.pdfc.util.RectangleUtils;

import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Arrays;

public class PdfWord extends DrawableElement {
   private String text;

   /**
    * Stays fixed when a calculated text replaces text, so the label and description keep showing
    * the extracted word; setCharWidths validates against its length.
    */
   private String originalText;

   /**
    * Holds one width per character of originalText; it stays null until setCharWidths is called.
    */
   private double[] charWidths;

   private Point2D anchor;

   private Rectangle2D.Double rect;

   private boolean consumed;

   private final TextStyle style;

   public PdfWord( String text, Rectangle2D.Double stringBounds, int pageIndex, TextStyle style ) {
      super( pageIndex );
      this.originalText = text;
      this.text = this.originalText;
      this.rect = stringBounds;
      this.style = style;
      // The default anchor is the left end of the rectangle's larger y edge; setX and setY do not
      // move it, so only setAnchor changes it.
      anchor = new Point2D.Double( rect.getX(), rect.getMaxY() );
   }

   @Override
   public double getX() {
      return rect.getMinX();
   }

   @Override
   public double getY() {
      return rect.getMinY();
   }

   @Override
   public void setX( double x ) {
      // Replaces the rectangle rather than mutating it, so a rectangle obtained earlier from
      // getRectangle keeps the old position; width and height carry over.
      rect = new Rectangle2D.Double( x, rect.getMinY(), rect.getWidth(), rect.getHeight() );
   }

   @Override
   public void setY( double y ) {
      rect = new Rectangle2D.Double( rect.getMinX(), y, rect.getWidth(), rect.getHeight() );
   }

   public String getText() {
      return text;
   }

   public void setText( String txt, boolean calculated ) {
      this.text = txt;
      if( !calculated ) {
         this.originalText = text;
      }
   }

   public Rectangle2D.Double getRectangle() {
      return rect;
   }

   public void setRectangle( Rectangle2D.Double rect ) {
      this.rect = rect;
   }

   public String getDescription() {
      return '\'' + originalText + '\'';
   }

   public Point2D getStartPoint() {
      return new Point2D.Double( rect.getX(), RectangleUtils.getMaxYOrY( rect ) );
   }

   public Point2D getEndPoint() {
      if( style.getTextSlope() != 0 ) {
         return projectEndPoint( rect.getX(), RectangleUtils.getMaxYOrY( rect ), rect.getWidth(), style.getTextSlope() );
      }
      return new Point2D.Double( rect.getMaxX(), RectangleUtils.getMaxYOrY( rect ) );
   }

   public TextStyle getStyle() {
      return style;
   }

   @Override
   public String toString() {
      DecimalFormat format = new DecimalFormat( "0.00" );
      String x = format.format( rect.getX() );
      String y = format.format( rect.getY() );
      String height = format.format( rect.getHeight() );
      String width = format.format( rect.getWidth() );
      return "\"" + originalText + "\" (" + x + "," + y + "," + width + "," + height + ')';
   }

   /**
    * Walks width along the slope's angle with y decreasing for positive slopes, e.g. slope 1,
    * width 10 from (0,20) gives about (7.07,12.93); an infinite slope moves straight along y by
    * width.
    */
   public static Point2D projectEndPoint( double x, double y, double width, double slope ) {
      double beginX, beginY;
      if( slope == Double.POSITIVE_INFINITY ) {
         //slope is infinity
         beginX = x;
         beginY = y - width;
      } else if( slope == Double.NEGATIVE_INFINITY ) {
         beginX = x;
         beginY = y + width;
      } else {
         double angle = Math.atan( slope );
         beginX = x + (width * Math.cos( angle ));
         beginY = y - (width * Math.sin( angle ));
      }
      return new Point2D.Double( beginX, beginY );
   }

   @Override
   public int getCompareHash() {
      // Hashes the current text, not originalText, so a calculated replacement changes how words
      // compare.
      return text.hashCode();
   }

   public void markConsumed() {
      consumed = true;
   }

   public boolean isConsumed() {
      return consumed;
   }

   @Override
   public double getRotation() {
      // A zero slope gives rotation 0, and infinite slopes give plus or minus pi/2.
      return Math.atan( style.getTextSlope() );
   }

   @Override
   public ElementType getType() {
      return ElementType.TextWord;
   }

   @Override
   public Paint getStrokePaint() {
      return style.getStrokePaint();
   }

   @Override
   public Paint getFillPaint() {
      return style.getFillPaint();
   }

   public double[] getCharWidths() {
      return charWidths;
   }

   public void setCharWidths( double[] charWidths ) {
      // Only the length is checked against originalText, not against a later calculated text.
      if( charWidths.length != originalText.length() ) {
         throw new IllegalArgumentException( "CharWidth length does not match: " + originalText + Arrays.toString( charWidths ) );
      }
      this.charWidths = charWidths;
   }

   public void setAnchor( Point2D anchor ) {
      this.anchor = anchor;
   }

   public Point2D getAnchor() {
      return anchor;
   }

   @Override
   public String getLabel() {
      return originalText;
   }

   @Override
   public Rectangle2D getBounds() {
      return getRectangle();
   }
}
