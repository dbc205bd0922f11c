package com.inet.report.font2;

import com.inet.report.config.font.FontRegistry;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.loader.FontNames;
import com.inet.report.config.font2.FontMetrics2;
import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.font.BaseFont;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.DefaultFont;
import com.inet.report.font.FontHolder2;
import com.inet.report.font.FontStore;
import com.inet.report.font.FontVariant1;
import com.inet.report.font.FontVariant2;
import com.inet.report.font.FontVariant3;
import com.inet.report.font.FontVariant4;
import com.inet.report.font.FontVariant5;
import com.inet.report.font.FontVariant6;
import com.inet.report.font.FontVariant7;
import com.inet.report.font.GraphicsState;
import com.inet.report.font.ItalicAwtFont;
import com.inet.report.font.RenderContext;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Provides font context for an thread to optimize lookup for fonts
 *
 */
public class FontResolver {

  /**
   * Cached fonts.
   */
  private final FontStore fontCache = new FontStore();

  /**
   * Cached styled fonts.
   */
  private FontStore layoutCache = new FontStore();

  /**
   * Whether the EUDC font is available
   */
  private boolean eudcAvailable = false;

  /**
   * Character ranges
   */
  private enum CharRange {
    /**
     * private use area
     */
    PUA_P1( 0xE000, 0xF8FF ),
    /**
     * code page 950 range
     */
    CP_950( 0x8140, 0x8DFF );
    private final int start, end;

    private CharRange( int start, int end ) {
      this.start = start;
      this.end = end;
    }
  }

  /**
   * A new context
   */
  public FontResolver() {
    // The EUDC probe runs once per resolver, so once per thread with the thread-local provider; a
    // font added later is not seen by an existing resolver.
    if( FontRegistry.loadFont( "EUDC", 0, null, null ) != null ) {
      eudcAvailable = true;
    }
  }

  /**
   * @param size the font size
   * @param style the style flags
   * @param cache the font cache
   * @param ttfCache cache of loaded font files
   * @return the font used.
   */
  public DefaultFont findEudcFont( int size, int style, FontStore cache, Map ttfCache ) {
    // Returns null, not a substitute, when EUDC was not found at construction.
    if( !eudcAvailable ) {
      return null;
    }
    return resolveFontFromMap( "EUDC", style, size, cache, ttfCache );
  }

  /**
   * Finds font that matches with name, style and size
   *
   * @param nameOrFontFile the font name
   * @param styleFlag the style flags
   * @param sizeInPixel the size in pixel
   * @param isAwtFont passed through to {@link #resolveFont(String, int, int, boolean, boolean)}
   * @return FontMetrics
   */
  @Nonnull
  public final BaseFont2 findFont( String nameOrFontFile, int styleFlag, int sizeInPixel, boolean isAwtFont ) {
    return resolveFont( nameOrFontFile, styleFlag, sizeInPixel, isAwtFont, true );
  }

  /**
   * Finds the font that matches the name, style and size
   *
   * @param name the name of the base font
   * @param fontVariant the style flags
   * @param sizeInPixel the size in pixel
   * @param isAwtFont not evaluated
   * @param substituteNotFound determines whether a substitute font should be searched
   * @return the font
   */
  @Nonnull
  public final BaseFont2 resolveFont( String name, int fontVariant, int sizeInPixel, boolean isAwtFont, boolean substituteNotFound ) {
    BaseFont2 font;
    // The cache is keyed by name, variant and size; a hit skips both the registry and the AWT
    // lookup.
    font = fontCache.lookup( name, fontVariant, sizeInPixel );
    if( font == null ) {
      FontMetrics2 fontMetrics = null;
      Font awtFont = null;
      // With the feature off, the registry is never consulted and every font takes the AWT route.
      if(FontUtils.getSettings().isSystemFontsEnabled()) {
        fontMetrics = FontRegistry.findFont( name, fontVariant );
        // retry with the plain style if bold or italic was requested
        if( fontMetrics == null && ( fontVariant & 3 ) != 0 ) {
          fontMetrics = FontRegistry.findFont( name, 0 );
        }
      }
      if( fontMetrics != null ) {
        // Keeps the requested variant even when the retry found only plain metrics.
        font = new DefaultFont( fontMetrics, name, fontVariant, sizeInPixel );
      } else {
        awtFont = createAwtFont( name, fontVariant, sizeInPixel );
        font = new FontHolder2( awtFont, name, sizeInPixel, substituteNotFound );
      }
      // Both kinds of font are cached, so a miss that fell back to AWT is not resolved again on
      // the next call.
      fontCache.put( font );
    }
    return font;
  }

  public final DefaultFont resolveFontFromMap( String fontName, int style, int size, FontStore cache, Map ttfCache ) {
    // Only the bold and italic bits (mask 3) are kept, so style 7 and style 3 share one cache
    // entry and one loaded file.
    int variant = style & 3;
    BaseFont2 font = cache.lookup( fontName, variant, size );
    if( font != null ) {
      // The cast assumes this cache holds only DefaultFont entries under these keys.
      return (DefaultFont)font;
    }
    String fontId = FontNames.getFontKey( fontName, variant );
    TrueTypeSubsetWriter subsetFont = (TrueTypeSubsetWriter)ttfCache.get( fontId );
    if( subsetFont == null ) {
      //try to load font
      subsetFont = FontRegistry.loadFont( fontName, variant, ttfCache );
      if( subsetFont != null ) {
        // Only successful loads are stored, so a missing font is looked up again on every call.
        ttfCache.put( fontId, subsetFont );
      }
    }
    if( subsetFont != null ) {
      //return instance
      DefaultFont f = new DefaultFont( subsetFont, fontName, variant, size );
      cache.put( f );
      return f;
    }
    // Null when the font file could not be loaded.
    return null;
  }

  public final Font createAwtFont( String fontName, int styleFlag, int sizeInPixel ) {
    return FontUtils.createFont( fontName, styleFlag, sizeInPixel );
  }

  /**
   * @param family the font family or -1 to determine it
   * @param fontKey typically from logical font
   * @param styleFlag from layout line
   * @param sizeInPixel same as base font
   * @param classId the type of the font
   * @return a styled version of font
   * @pre fontKey is not null
   */
  public final BaseFont2 findStyledFont( int family, String fontKey, int styleFlag, int sizeInPixel, long classId ) {
    // Unlike resolveFont, the key also includes classId.
    BaseFont2 styledFont = layoutCache.lookup( fontKey, styleFlag, sizeInPixel, classId );
    if( styledFont == null ) {
      // fontKey is font name in this case
      if( family == -1 ) {
        // determine the family
        family = BaseFont.getFamily( fontKey, classId );
      }
      // resolve the base font
      BaseFont2 f = resolveFont( fontKey, styleFlag, sizeInPixel, false, true );
      // apply style
      switch( family ) {
        // Family 1 and the default branch pick a wrapper by styleFlag; flags outside 0-3 leave
        // styledFont null.
        case 1:
          switch( styleFlag ) {
            case 0:
              styledFont = new GraphicsState( f );
              break;
            case 1:
              styledFont = new FontVariant2( f );
              break;
            case 2:
              styledFont = new FontVariant4( f );
              break;
            case 3:
              styledFont = new FontVariant3( f );
              break;
            default:
              break;
          }
          break;
        case 2:
          styledFont = new FontVariant1( f );
          break;
        case 3:
          // Only this wrapper receives classId.
          styledFont = new RenderContext( f, classId );
          break;
        default:
          switch( styleFlag ) {
            case 0:
              styledFont = new FontVariant7( f );
              break;
            case 1:
              styledFont = new FontVariant5( f );
              break;
            case 2:
              styledFont = new ItalicAwtFont( f );
              break;
            case 3:
              styledFont = new FontVariant6( f );
              break;
            default:
              break;
          }
          break;
      }
    }
    // Runs on cache hits as well as misses.
    layoutCache.put( styledFont );
    return styledFont;
  }
}
