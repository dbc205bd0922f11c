package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.util.LocationUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Painter for highlights
 */
@InternalApi
public class HighlightPainter {

  /**
   * Colors are cached by highlight type, so a settings lookup happens once per type. The cache
   * must be emptied whenever the settings change.
   */
  private Map<String, Color> colorCache = new HashMap<>();

  private Settings settings = new DefaultSetting();

  /**
   * Create a new instance.
   * @param settings the settings for the rendering config. Can be changed with {@link #setSettings(Settings)}.
   */
  public HighlightPainter(Settings settings) {
    this.settings = settings;
  }

  /**
   * Change the settings form this painter
   * @param settings the new settings
   */
  public void setSettings(Settings settings) {
    this.settings = settings;
    this.colorCache.clear();
  }

  /**
   * Clear all cached highlight colors
   */
  public void clear() {
    colorCache.clear();
  }

  /**
   * Draw all highlights of a page of one document into a given graphic.
   * @param g2 the graphic to draw in
   * @param scale the scale for the highlights
   * @param horizontalOffset the shift in X
   * @param pageBounds Total position in document
   * @param highlights the highlights
   * @param cache the cache of the comparison, whose document cache renders the appearances of the highlights
   * @param export if the graphic is exported
   * @param firstDocument true if the page is one of the first document
   */
  public void drawHighlights( Graphics2D g2, double scale, int horizontalOffset, Rectangle pageBounds, List<? extends Highlight> highlights,
                              PdfcRenderCache cache, boolean export, boolean firstDocument ) {
    drawHighlights( g2, scale, horizontalOffset, pageBounds, highlights == null ? null : new ArrayList<>( highlights ), cache.get( firstDocument ), export );
  }

  /**
   * Draw all highlights of the page into a given graphic.
   * @param g2 the graphic to draw in
   * @param scale the scale for the highlights
   * @param horizontalOffset the shift in X
   * @param pageBounds Total position in document
   * @param highlights the highlights
   * @param pageImageCache the page image cache
   * @param export if the graphic is exported
   */
  public void drawHighlights( Graphics2D g2, double scale, int horizontalOffset, Rectangle pageBounds, List<Highlight> highlights,
                              PageImageCache pageImageCache, boolean export ) {
    if( highlights == null || highlights.size() <= 0 )
      return;
    // The caller's clip is read before copying. Each frame is intersected with it, and it is
    // restored before images are drawn.
    Shape clip = g2.getClip();
    // All clip, font, stroke and transform changes go to this copy. The caller's Graphics2D keeps
    // its state.
    g2 = (Graphics2D)g2.create(); // without a copy the last clip setting overwrites previous clips
    final Font font = Painter.defaultFont;
    final Font textFont = font.deriveFont( (float)( font.getSize2D() * scale ) );
    Map<String, Rectangle2D> captionRects = new HashMap<>();

    g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
    g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    FontMetrics fontMetrics = g2.getFontMetrics( textFont );
    for( Highlight highlight : highlights ) {
      if( highlight.isAnnotation() ) {
        AnnotationHighlight annotationHighlight = (AnnotationHighlight)highlight;
        // Annotations with getIrtID() >= 0, and annotations that are not visible, are skipped
        // entirely.
        if( annotationHighlight.getIrtID() >= 0 || ( !annotationHighlight.isVisible() ) ) {
          continue;
        }
      }
      // Draw frame
      Rectangle hLoc = LocationUtils.scaleRect( scale, highlight );
      Rectangle frameRect = new Rectangle( pageBounds.x + hLoc.x + horizontalOffset, pageBounds.y + hLoc.y, hLoc.width, hLoc.height );
      if( clip != null ) {
        // Only the bounding box of the clip is used. An empty intersection means nothing of the
        // frame is visible, so the highlight is skipped.
        Rectangle newClip = clip.getBounds().intersection( frameRect );
        if( newClip.width <= 0 || newClip.height <= 0 ) {
          continue;
        }
        g2.setClip( newClip );
      } else {
        g2.setClip( frameRect );
      }
      // The cached appearance is drawn in unscaled item coordinates from the frame's top-left
      // corner. The transform is restored afterwards, and continue skips the shape, caption and
      // image.
      if( highlight.getRenderCacheKey() != null ) { // draw the appearance of the item
        AffineTransform transform = g2.getTransform();
        g2.translate( frameRect.getX(), frameRect.getY() );
        g2.scale( scale, scale );
        Graphics2D g2Trans = (Graphics2D)g2.create();
        pageImageCache.renderPage( PersistenceKey.create( highlight.getRenderCacheKey() ), g2Trans );
        g2Trans.dispose();
        g2.setTransform( transform );
        continue;
      }

      switch( highlight.getAppearance() ) {
        // There is no break here, so a filled rectangle gets a fill at alpha 100 plus the outline
        // at alpha 160.
        case FILLED_RECTANGLE:
          g2.setColor( withAlpha( getHighlightColor( highlight ), 100 ) );
          g2.fill( frameRect );
        case RECTANGLE:
          g2.setColor( withAlpha( getHighlightColor( highlight ), 160 ) );
          // drawRect covers width+1 by height+1 pixels. The -1 keeps the outline inside frameRect,
          // and so inside the clip.
          g2.drawRect( pageBounds.x + hLoc.x + horizontalOffset, pageBounds.y + hLoc.y, hLoc.width - 1, hLoc.height - 1 );
          break;
        case UNDERLINE:
          g2.setColor( getHighlightColor( highlight ) );
          g2.setStroke( new BasicStroke( (float)scale ) );
          // The line sits 4 pixels above the bottom edge so it stays inside the clipped frame.
          g2.drawLine( (int)frameRect.getX(), (int)frameRect.getMaxY() - 4, (int)frameRect.getMaxX(),
                       (int)frameRect.getMaxY() - 4 );
          break;
        case STRIKEOUT:
          g2.setColor( getHighlightColor( highlight ) );
          g2.setStroke( new BasicStroke( (float)scale ) );
          g2.drawLine( (int)frameRect.getX(), (int)frameRect.getCenterY(), (int)frameRect.getMaxX(),
                       (int)frameRect.getCenterY() );
          break;
        default:
          break;
      }

      if( highlight.getCaption() != null && !highlight.isAnnotation() ) {
        // draw text
        g2.setColor( withAlpha( getHighlightColor( highlight ), 160 ) );
        // Caption bounds are cached per caption text for this call only. Subtracting the descent
        // keeps only the height above the baseline.
        Rectangle2D cRect = captionRects.get( highlight.getCaption() );
        if( cRect == null ) {
          cRect = fontMetrics.getStringBounds( highlight.getCaption(), g2 );
          cRect.setFrame( 0, 0, cRect.getWidth(), cRect.getHeight() - fontMetrics.getDescent() );
          captionRects.put( highlight.getCaption(), cRect );
        }
        double captionWidth = cRect.getWidth() + 10;
        double captionHeight = cRect.getHeight() + 10;
        // Example: a caption of 80x12 needs 90x22. In a 45x50 frame, scaleVal = min(0.5, 2.27) =
        // 0.5, so the font is halved.
        if( frameRect.width < captionWidth || frameRect.height < captionHeight ) {
          // the field is to small to draw the text inside, try to scale the font
          double scaleVal = Math.min( frameRect.width / captionWidth, frameRect.height / captionHeight );

          float fontSize = (float)( textFont.getSize2D() * scaleVal );
          double stringHeight = cRect.getHeight() * scaleVal;

          final int minFontSize = 7;
          if( fontSize < minFontSize ) {
            // small rounding errors could reduce a font to small text after this scaling. Limit the font to a
            // minimum font field so the text is still readable. Users can zoom in for more information's.
            fontSize = minFontSize;
            // The height is recomputed for the minimum font size. The text may then be taller than
            // the frame.
            stringHeight = ( cRect.getHeight() * minFontSize ) / textFont.getSize2D();
          }
          double offY = 5;
          if( frameRect.height < stringHeight + 5 ) {
            // the text is to big to draw it completely over the field, try to draw it over the top border
            offY = Math.max( 1, frameRect.height - stringHeight );
          }
          g2.setFont( textFont.deriveFont( fontSize ) );
          g2.drawString( highlight.getCaption(), frameRect.x + 5, (int)( frameRect.y + offY + stringHeight ) );
          g2.setFont( textFont );
        } else {
          g2.setFont( textFont );
          g2.drawString( highlight.getCaption(), frameRect.x + 5, (int)( frameRect.y + 5 + cRect.getHeight() ) );
        }
      }

      final Image image = highlight.getImage();
      if( !export && image != null ) {
        // The original clip is restored so the image can extend above the frame. Its bottom edge
        // touches the frame's top edge, and images are never drawn when exporting.
        g2.setClip( clip );
        g2.drawImage( image, (int)frameRect.getX(), (int)( frameRect.getY() - image.getHeight( null ) ), null );
      }
    }
    g2.dispose();
  }

  /**
   * The color keeps its RGB and gets a fixed alpha, 0 to 255.
   */
  private static Color withAlpha( Color c, int alpha ) {
    return new Color( c.getRed(), c.getGreen(), c.getBlue(), alpha );
  }

  /**
   * A null type returns the highlight's own color and is not cached. Otherwise the settings color
   * is used, falling back to the highlight's color. That result is cached for the type, so later
   * highlights of the same type share it.
   */
  private Color getHighlightColor( Highlight highlight ) {
    if( highlight.getType() == null ) {
      return highlight.getColor();
    }
    Color color = colorCache.get( highlight.getType() );
    if( color != null ) {
      return color;
    }
    color = settings.getColor( new Painter.HighlightColorSetting( highlight.getType() ) );
    if( color == null ) {
      color = highlight.getColor();
    }
    colorCache.put( highlight.getType(), color );
    return color;
  }

}
