package com.inet.pdfc.plugin.docxparser.document.utilities;

import org.apache.poi.ooxml.util.POIXMLUnits;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.format.ExcelDateFormat;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.Indentation;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ElementStyles;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.WrapType;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TabStop;

import java.awt.Color;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlTokenSource;
import org.apache.xmlbeans.impl.values.XmlObjectBase;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPercentage;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveFixedPercentage;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSchemeColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.STWrapText;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHighlight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Utilities used by the new creation of objects
 * 
 */
public class DocxConversionUtils {

  /**
   * Map contains the unit factors to twips. <br>
   * e.g. Inch = 72 pt = 1440 twips
   * <ul>
   * <li>"pt" <-> 20</li>
   * <li>"in" <-> 1440</li>
   * <li>"mm" <-> 56.69291338583</li>
   * </ul>
   */
  public final static HashMap<String, Double> unitFactors = new HashMap<>();

  /**
   * This is filled on the first createNumberFormat call from the default-locale date pattern.
   */
  public static String datePattern;

  public static char dateSeparator;

  public static boolean enabledFlag = false;

  /**
   * 
   * Return Map containing unit factors
   *
   * @return Map
   */
  public static HashMap<String, Double> getUnitFactors() {
    // The map is filled on the first call, so unitFactors read directly stays empty until then.
    if( unitFactors.isEmpty() ) {
      unitFactors.put( "pt", 20d ); // 20 twips = 1 pt
      unitFactors.put( "in", 1440d ); // 1440 twips = 1 in
      unitFactors.put( "mm", 56.69291338583 ); // 56.69291338583 twips = 1 mm
    }
    return unitFactors;
  }

  /**
   * Map containing all named colors and their RGB values. <br>
   * That Map is used for the highlight and preset colors
   */
  private static final Map<String, Color> namedColors = createNamedColors();

  /**
   * Create a Map with the named colors.
   * 
   * @return a Map with colornames (as key) and the color to that name
   */
  private static Map<String, Color> createNamedColors() {
    // Keys are case-sensitive camel-case names, so any other casing returns null.
    Map<String, Color> map = new HashMap<>();
    map.put( "aqua", new Color( 0, 255, 255 ) );
    map.put( "black", Color.BLACK );
    map.put( "blue", Color.BLUE );
    map.put( "cyan", Color.CYAN );
    map.put( "darkBlue", new Color( 0, 0, 139 ) );
    map.put( "darkCyan", new Color( 0, 139, 139 ) );
    map.put( "darkGray", new Color( 169, 169, 169 ) );
    map.put( "darkGreen", new Color( 0, 100, 0 ) );
    map.put( "darkMagenta", new Color( 139, 0, 139 ) );
    map.put( "darkRed", new Color( 139, 0, 0 ) );
    map.put( "darkYellow", new Color( 139, 139, 0 ) );
    map.put( "green", Color.GREEN );
    map.put( "lightGray", new Color( 211, 211, 211 ) );
    map.put( "magenta", Color.MAGENTA );
    map.put( "red", Color.RED );
    map.put( "silver", new Color( 192, 192, 192 ) );
    map.put( "yellow", Color.YELLOW );
    return map;
  }

  /**
   * @param name
   * @return a predefined Color with the given name or null if no such color exists
   */
  public static Color getNamedColor( final String name ) {
    return namedColors.get( name );
  }

  /**
   * Create a Color of a highlight color value
   * 
   * @param highlight
   *          The CTHighlight contains the colorname
   * @return Color with the name from CTHighlight
   */
  public static Color createHighlightColor( CTHighlight highlight ) {
    // An unknown name gives null.
    final String colorValue = highlight.xgetVal().getStringValue();
    return namedColors.get( colorValue );
  }

  /**
   * Construct a new Color from a hex color represented as string.
   * 
   * @param hex
   *          String with hex color (RRGGBB), or "auto"
   * @param defaultColor
   *          the color to return when the hex string is "auto"
   * @return the decoded color or defaultColor
   */
  public static Color parseHexColor( String hex, Color defaultColor ) {
    // At least six hex digits are required, and only the first six are read, so a longer string is
    // never decoded as alpha. For example, "FF8000" gives opaque (255,128,0).
    if( "auto".equals( hex ) )
      return defaultColor;
    return new Color( Integer.parseInt( hex.substring( 0, 2 ), 16 ), Integer.parseInt( hex.substring( 2, 4 ), 16 ), Integer.parseInt( hex.substring( 4, 6 ), 16 ), 255 );
  }

  /**
   * @param color
   * @return the luminance of a color
   */
  private static int luminance( Color color ) {
    // This is a weighted brightness in 0..255. For example, pure blue gives sqrt(255² × 0.068) ≈
    // 66.
    return (int)Math.sqrt( color.getRed() * color.getRed() * .241 + color.getGreen() * color.getGreen() * .691 + color.getBlue() * color.getBlue() * .068 );
  }

  /**
   * @param color
   * @return either WHITE or BLACK, for the best contrast to the color
   */
  public static Color getContrastingTextColor( Color color ) {
    // White is returned only for mostly opaque (alpha above 192) dark colors. Null, translucent or
    // bright colors give black.
    if( color != null && color.getAlpha() > 192 && luminance( color ) < 130 ) {
      return Color.white;
    }
    return Color.BLACK;
  }

  /**
   * Get a color from byte array in order Red, Green, Blue
   *
   * @param value
   *          Bytes
   * @param defaultValue
   *          Alternative fallback value
   */
  public static Color colorFromBytes( Object value, Color defaultValue ) {
    // Exactly three bytes are required. Bytes are masked because Java bytes are signed.
    if( value instanceof byte[] && ( (byte[])value ).length == 3 ) {
      final byte[] p = (byte[])value;
      return new Color( p[0] & 0xFF, p[1] & 0xFF, p[2] & 0xFF );
    }
    return defaultValue;
  }

  /**
   * Map the alpha value to a Shading of black color
   * 
   * @param shd
   *          ST_Shd enum value
   * @return Alpha value
   */
  private static int getShadeAlpha( final STShd.Enum shd ) {
    // The alpha is about pct × 255, so pct25 gives 63 and pct50 gives 127. Any other value,
    // including solid, gives 255.
    switch( shd.toString() ) {
      case "pct5":
        return 12;

      case "pct10":
        return 25;

      case "pct15":
        return 38;

      case "pct20":
        return 51;

      case "pct25":
        return 63;

      case "pct30":
        return 76;

      case "pct35":
        return 89;

      case "pct40":
        return 102;

      case "pct45":
        return 114;

      case "pct50":
        return 127;

      case "pct55":
        return 140;

      case "pct60":
        return 153;

      case "pct65":
        return 165;

      case "pct70":
        return 178;

      case "pct80":
        return 204;

      case "pct85":
        return 216;

      case "pct90":
        return 229;

      case "pct95":
        return 242;

      case "solid":
      default:
        return 255;
    }
  }

  /**
   * Depending on Pattern fill color get Shading with Alpha value
   * 
   * @param pattern
   *          pattern that determines Shading
   * @param fillColor
   *          use color from field Fill
   * @param defaultFill
   *          default fill color is set
   * @param themeFill
   *          theme fill color is set
   * @param themeColors
   *          map of theme colors
   * @return Calculated shading color or null
   */
  public static Color resolveShadingColor( final STShd.Enum pattern, final Object fillColor, final Object defaultFill, final Object themeFill,
                                           final HashMap<String, Color> themeColors ) {
    // The priority is the explicit fill ("auto" gives black, otherwise three RGB bytes), then the
    // default fill bytes, then the theme color.
    Color color = null;

    if( fillColor != null ) {
      if( "auto".equals( fillColor ) ) {
        color = Color.BLACK;
      } else {
        color = colorFromBytes( fillColor, null );
      }
    }
    if( color == null && defaultFill != null ) {
      color = colorFromBytes( defaultFill, null );
    }
    if( color == null && defaultFill != null && themeFill != null ) {
      color = themeColors.get( themeFill.toString() );
    }

    // the SOLID pattern takes the color from fill as is
    if( pattern != null && color != null && color.getAlpha() == 255 ) {
      // The pattern alpha is applied only to opaque colors, so a color with its own alpha keeps
      // it. For example, pct20 on red gives alpha 51.
      color = new Color( color.getRed(), color.getGreen(), color.getBlue(), getShadeAlpha( pattern ) );
    }
    return color;
  }

  /**
   * Resolve the color from scheme, RGB or preset color. With the available ColorMap, the theme
   * colors are updated
   * 
   * @param schemeColor
   *          Color scheme
   * @param rgbColor
   *          RGB color value
   * @param presetColor
   *          predefined Color values
   * @param actualTheme
   *          actual valid Theme
   * @param colorMap
   *          actual color scheme map
   * @return Color calculated from parameter
   */
  public static Color resolveColor( final CTSchemeColor schemeColor, final CTSRgbColor rgbColor, final CTPresetColor presetColor,
                                    final DocumentContext actualTheme, final HashMap<String, String> colorMap ) {
    // A scheme color takes precedence over RGB, and RGB over a preset. Only one transformation is
    // applied: the first alpha, otherwise the first shade, otherwise lumMod/lumOff. They are never
    // combined.
    Color df_color = null;

    if( schemeColor != null ) {
      String color = schemeColor.getVal().toString();
      // colorMap translates the scheme name before the theme lookup, and unmapped names are looked
      // up as they are.
      if( colorMap != null && colorMap.get( color ) != null ) {
        color = colorMap.get( color );
      }
      if( actualTheme != null ) {
        df_color = actualTheme.getThemeColor( color );
      }
      if( df_color != null ) { // Respecting color transformations
        final List<CTPositiveFixedPercentage> stAlpha = schemeColor.getAlphaList();
        if( stAlpha.size() > 0 ) {
          df_color = applyAlpha( df_color, stAlpha.get( 0 ) );
        } else {
          final List<CTPositiveFixedPercentage> stShade = schemeColor.getShadeList();
          if( stShade.size() > 0 ) {
            df_color = applyShade( df_color, stShade.get( 0 ) );
          } else {
            df_color = applyLumModOff( df_color, schemeColor.getLumModList(), schemeColor.getLumOffList() );
          }
        }
      }
    } else if( rgbColor != null ) {
      final byte[] color = rgbColor.getVal();
      // Three bytes are expected and each is masked to 0..255.
      df_color = new Color( color[0] & 0xFF, color[1] & 0xFF, color[2] & 0xFF );
      final List<CTPositiveFixedPercentage> rgbAlpha = rgbColor.getAlphaList();
      if( rgbAlpha.size() > 0 ) {
        df_color = applyAlpha( df_color, rgbAlpha.get( 0 ) );
      } else {
        final List<CTPositiveFixedPercentage> rgbShade = rgbColor.getShadeList();
        if( rgbShade.size() > 0 ) {
          df_color = applyShade( df_color, rgbShade.get( 0 ) );
        } else {
          df_color = applyLumModOff( df_color, rgbColor.getLumModList(), rgbColor.getLumOffList() );
        }
      }
    } else if( presetColor != null && presetColor.getVal() != null ) {
      df_color = namedColors.get( presetColor.getVal().toString() );
    }
    return df_color;
  }

  /**
   * Calculate Shading for a Color
   * 
   * @param c
   *          Color
   * @param alpha
   *          Alpha Value that determines the shading
   * @return the color with shading
   */
  private static Color applyShade( final Color c, final CTPositiveFixedPercentage alpha ) {
    // Values are in thousandths of a percent, so 100000 means 100%. For example, 50000 turns
    // (200,100,0) into (100,50,0).
    final double pct = POIXMLUnits.parsePercent( alpha.xgetVal() ) / 100000d;
    return new Color( (int)( c.getRed() * pct ), (int)( c.getGreen() * pct ), (int)( c.getBlue() * pct ) );
  }

  /**
   * Calculate Alpha and Color
   * 
   * @param c
   *          Color
   * @param alpha
   *          Alpha Value
   * @return the color with alpha
   */
  private static Color applyAlpha( final Color c, final CTPositiveFixedPercentage alpha ) {
    // 100000 maps to 255, and 50000 maps to 128 (127.5 rounded).
    final int a = (int)Math.round( POIXMLUnits.parsePercent( alpha.xgetVal() ) * 255d / 100000 );
    return new Color( c.getRed(), c.getGreen(), c.getBlue(), a );
  }

  /**
   * Construct the fill color from different color schemes (scheme, sRGB, preset)
   * 
   * @param solidFill
   *          Solid fill
   * @param actualTheme
   *          Actual Theme value
   * @param colorMap
   *          Actual Colormap
   * @return Calculated fill color
   */
  public static Color resolveFillColor( final CTSolidColorFillProperties solidFill, final DocumentContext actualTheme,
                                        final HashMap<String, String> colorMap ) {
    Color color = null;
    if( solidFill != null ) {
      color = resolveColor( solidFill.getSchemeClr(), solidFill.getSrgbClr(), solidFill.getPrstClr(), actualTheme, colorMap );
    }
    return color;
  }

  /**
   * Apply a lighter or darker color transformation to a Color
   * 
   * @param base
   *          Base Color
   * @param lumMods
   *          lum mod
   * @param lumOffs
   *          lum off
   * @return the transformed color
   */
  public static Color applyLumModOff( final Color base, final List<CTPercentage> lumMods, final List<CTPercentage> lumOffs ) {
    // Only the first entry of each list is used, and a missing one counts as 0.
    if( lumMods.size() == 0 && lumOffs.size() == 0 ) {
      return base;
    }
    int lumOff = 0;
    int lumMod = 0;
    if( lumOffs.size() > 0 ) {
      lumOff = POIXMLUnits.parsePercent( lumOffs.get( 0 ).xgetVal() );
    }
    if( lumMods.size() > 0 ) {
      lumMod = POIXMLUnits.parsePercent( lumMods.get( 0 ).xgetVal() );
    }
    return applyLumMod( base, lumMod, lumOff );
  }

  /**
   * Apply a lighter or darker color transformation by changing the luminance component of an
   * RGB-to-HSL color transformation by a specified percentage
   * 
   * @param base
   *          Base Color
   * @param lumMod
   *          luminance modulation
   * @param lumOff
   *          luminance offset
   * @return the transformed color
   */
  private static Color applyLumMod( final Color base, final int lumMod, final int lumOff ) {
    // When both values are zero, the base color is returned unchanged.
    if( lumMod == 0 && lumOff == 0 ) {
      return base;
    }
    // Extract the RGB values from the color object
    final float[] rgbComponents = base.getRGBColorComponents( null );
    final float r = rgbComponents[0];
    final float g = rgbComponents[1];
    final float b = rgbComponents[2];

    final float min = Math.min( r, Math.min( g, b ) );
    final float max = Math.max( r, Math.max( g, b ) );

    float h = 0;
    // Hue
    if( max == min ) {
      h = 0;
    } else if( max == r ) {
      h = ( 60f * ( g - b ) / ( max - min ) + 360f ) % 360;
    } else if( max == g ) {
      h = ( 60f * ( b - r ) / ( max - min ) + 120f );
    } else if( max == b ) {
      h = ( 60f * ( r - g ) / ( max - min ) + 240f );
    }

    float l = ( max + min ) / 2;
    // The new lightness is L × lumMod/100000 + lumOff/100000. For example, L 0.5 with lumMod 75000
    // and lumOff 25000 gives 0.375 + 0.25 = 0.625.
    l = l * lumMod / 100000f + ( lumOff / 100000f );
    // Saturation
    float s = 0;
    if( max == min ) {
      s = 0;// Graustufe
    } else if( l <= .5f ) {
      s = ( max - min ) / ( max + min );
    } else {
      s = ( max - min ) / ( 2 - max - min );
    }

    // The hue is normalized to 0..1 for the channel helper.
    h = h % 360 / 360;

    float i;

    if( l < .5 ) {
      i = l * ( 1 + s );
    } else {
      i = ( l + s ) - ( s * l );
    }

    final float j = ( 2 * l ) - i;
    // Set colors
    float tr = h + .333333333f;
    tr = Math.max( 0f, hueToRgbChannel( j, i, tr ) );
    float tg = h;
    tg = Math.max( 0f, hueToRgbChannel( j, i, tg ) );
    float tb = h - .333333333f;
    tb = Math.max( 0f, hueToRgbChannel( j, i, tb ) );
    tr = Math.min( tr, 1f );
    tg = Math.min( tg, 1f );
    tb = Math.min( tb, 1f );
    // The result is always opaque, and any alpha on the base color is dropped.
    return new Color( tr, tg, tb, 1f );
  }

  /**
   * Get a Color from Excel
   * 
   * @param color
   *          Original Color from Excel
   * @param themesTable
   *          Table there were the theme colors are included
   */
  public static Color getIndexedColor( CTColor color, ThemesTable themesTable ) {
    if( color.isSetTheme() ) {
      return fromXssfColor( themesTable.getThemeColor( (short)color.getTheme() ) );
    }
    if( color.isSetIndexed() ) {
      final byte[] indexed = DefaultIndexedColorMap.getDefaultRGB( (int)color.getIndexed() );
      if( indexed != null ) {
        return new Color( indexed[0] & 0xFF, indexed[1] & 0xFF, indexed[2] & 0xFF );
      }
    }
    final byte[] rgb = color.getRgb();
    if( rgb != null ) {
      // The spreadsheet RGB is ARGB with alpha in byte 0, and four bytes are expected.
      return new Color( rgb[1] & 0xFF, rgb[2] & 0xFF, rgb[3] & 0xFF, rgb[0] & 0xFF );
    }
    return null;
  }

  /**
   * Get a AWT colour from a XSSF colour
   * 
   * @param xssf colour to transform
   * @return AWT colour
   */
  public static Color fromXssfColor( XSSFColor xssf ) {
    if( xssf != null ) {
      // RGB bytes are read in red, green, blue order and "auto" gives black. Other kinds are
      // logged and give null.
      if( xssf.isRGB() ) {
        byte[] p = xssf.getRGB();
        return new Color( p[0] & 0xFF, p[1] & 0xFF, p[2] & 0xFF );
      }
      if( xssf.isAuto() ) {
        return Color.BLACK;
      }
      DocXParserPlugin.LOGGER
              .error( xssf.getCTColor() + " " + xssf.isIndexed() + " " + xssf.isThemed() + " " + xssf.getARGBHex() );
    }
    return null;
  }

  /**
   * Transform twips into points
   * 
   * @param value
   *          twips to be changed
   * @return pt value (multiplier 0.05)
   */
  public static double twipsToPoints( double value ) {
    // Convert twips to points
    return value / 20d; // twips in points
  }

  /**
   * Transform pt into twips
   * 
   * @param inPt value
   * @return value in twips (multiplier 20)
   */
  public static double toTwips( double inPt ) {
    // One point is 20 twips, so 12 pt becomes 240.
    return inPt * 20d;
  }

  /**
   * Read the value of an integer attribute by name, from an xml element node.
   * <p>
   * If the attribute does not exist, 0 is returned
   *
   * @param xmlElementNode
   *          the node to look for the attribute
   * @param attributeName
   *          the attribute name
   * @return the attribute value, or 0
   */
  public static int getIntAttribute( XmlTokenSource xmlElementNode, String attributeName ) {
    Integer field = findIntAttribute( xmlElementNode, attributeName );
    return field == null ? 0 : field.intValue();
  }

  /**
   * Read the value of an integer attribute by name, from an xml element node.
   * <p>
   * As soon as the node contains two attributes of that name (ignoring namespace) the first one is
   * returned
   *
   * @param xmlElementNode
   *          the node to look for the attribute
   * @param attributeName
   *          the attribute name
   * @return the attribute value or null if no such attribute exists
   */
  public static Integer findIntAttribute( final XmlTokenSource xmlElementNode, String attributeName ) {
    // The attribute is matched by local name, ignoring the namespace. The value is parsed as a
    // double and truncated, so "12.7" gives 12. A non-number throws NumberFormatException.
    final NamedNodeMap atts = xmlElementNode.getDomNode().getAttributes();
    for( int i = 0; i < atts.getLength(); i++ ) {
      final Node attr = atts.item( i );
      if( attributeName.equals( attr.getLocalName() ) ) {
        return (int)Double.parseDouble( attr.getNodeValue() );
      }
    }
    return null;
  }

  /**
   * @param valueOn
   * @return the xml value of an XML boolean OnOff attribute
   */
  public static boolean isOn( final CTOnOff valueOn ) {
    return isEnabledValue( valueOn.xgetVal() );
  }

  /**
   * @param val
   *          the ST_OnOff enum value
   * @return true if the enum value is considered ON
   */
  public static boolean isEnabledValue( final STOnOff val ) {
    // An absent val counts as on, so a bare toggle element means true.
    return val == null || POIXMLUnits.parseOnOff( val );
  }

  /**
   * @param valueOn
   *          an ooptionnal CTOnOff
   * @return the xml boolean value of that valueOn, null if valueOn is null
   */
  public static Boolean getOnOff( CTOnOff valueOn ) {
    // This is tri-state: null means not specified, so callers can tell unset apart from off.
    return valueOn != null ? isOn( valueOn ) : null;
  }

  /**
   * Creates a Table Width Value from CT Table Width
   * 
   * @param width
   *          CT Table width used to determine the width
   * @return Corresponding Table Width value as integer
   */

  public static int getTableWidth( CTTblWidth width ) {
    if( width != null ) {
      return getIntOrAttribute( width::getW, width, "w:w" );
    }
    return 0;
  }

  /**
   * @param pBdr
   * @return the paragraph border
   */
  public static ElementStyles createParagraphBorders( CTPBdr pBdr, HashMap<String, Color> colors ) {
    // Without pBdr the result is null, and missing sides become BorderSpec.NONE.
    if( pBdr != null ) {
      final ElementStyles border = new ElementStyles();
      border.setBottom( createBorder( pBdr.getBottom(), colors ) );
      border.setTop( createBorder( pBdr.getTop(), colors ) );
      border.setLeft( createBorder( pBdr.getLeft(), colors ) );
      border.setRight( createBorder( pBdr.getRight(), colors ) );
      return border;
    }
    return null;
  }

  /**
   * Creates the Border style for a table based on Color, ST Border and width for each border
   * 
   * @param border
   *          the XML border
   * @return Corresponding Border Style
   */
  public static BorderSpec createBorder( final CTBorder border, HashMap<String, Color> colors ) {
    if( border != null ) {
      int size = 0;
      double space = 0;
      Color col = null;
      String type = "single";
      // No pattern is passed, so the resolved color keeps full opacity.
      col = resolveShadingColor( null, border.getColor(), null, border.getThemeColor(), colors );
      if( col == null && "auto".equals( border.getColor() ) ) {
        col = Color.BLACK;
      }
      final STBorder.Enum val = border.getVal();
      if( val != null ) {
        type = val.toString();
      }
      if( border.isSetSz() ) {
        // sz is in eighths of a point. For example, sz 4 becomes 10 twips. Double borders multiply
        // that by 3 (30) and triple borders by 5 (50).
        size = eighthPointsToTwips( getIntOrAttribute( border::getSz, border, "w:sz" ) );
        if( "double".equals( type ) ) {
          size *= 3;
        } else if( "triple".equals( type ) ) {
          size *= 5;
        }
      }
      if( border.isSetSpace() ) {
        // Space is given in points and is converted to twips with a factor of 20.
        space = border.getSpace().doubleValue() * 20;
      }
      return new BorderSpec( col, type, size, space );
    }
    // A missing border yields BorderSpec.NONE, never null.
    return BorderSpec.NONE;
  }

  /**
   * Create decimal format with '#' instead of '0'. This is important to print 0.####
   * 
   * @param pattern
   *          Decimal number pattern
   * @return DecimalFormat with dynamic decimal number format
   */
  public static DecimalFormat createDecimalFormat( String pattern ) {
    // Every 0 becomes #, so no digits are forced. For example, "0.00" becomes "#.##" and prints
    // 1.50 as "1.5".
    String df_pattern = pattern.replace( '0', '#' );
    return new DecimalFormat( df_pattern );
  }

  /**
   * Determines if the pattern is the special Number format
   *
   * @param pattern
   *          formating pattern
   * @return true if plain number format is recognized
   */
  private static boolean isPlainNumberFormat( String pattern ) {
    // Only 0, #, '.' and % are allowed, and an empty pattern counts as plain.
    for( int i = 0; i < pattern.length(); i++ ) {
      switch( pattern.charAt( i ) ) {
        case '0':
        case '#':
        case '.':
        case '%':
          break;
        default:
          return false;
      }
    }
    return true;
  }

  /**
   * Create number format directly
   * 
   * @param pattern
   *          Pattern for formating
   * @return Correct number format
   */
  public static Format createNumberFormat( String pattern ) {
    // The pattern comes from the default-locale SimpleDateFormat. The character before the first
    // 'y' is taken as the separator, and later branches rely on the pattern containing a space.
    if( datePattern == null ) {
      datePattern = new SimpleDateFormat().toPattern();
      dateSeparator = datePattern.charAt( datePattern.indexOf( 'y' ) - 1 );
    }
    // The ";@" text-section suffix is removed before any of the checks.
    if( pattern.endsWith( ";@" ) ) {
      pattern = pattern.substring( 0, pattern.length() - 2 );
    }
    boolean plain = isPlainNumberFormat( pattern );
    // "General" prints at most one decimal place.
    if( "General".equals( pattern ) ) {
      return createDecimalFormat( "#.#" );
    }
    if( plain ) {
      return new DecimalFormat( pattern );
    }
    // This uses the date part of the locale pattern (before the first space) with a four-digit
    // year.
    if( "m/d/yyyy".equals( pattern ) ) {
      pattern = datePattern.substring( 0, datePattern.indexOf( ' ' ) ).replace( "yy", "yyyy" );
    } else if( pattern.startsWith( "[$-F800]" ) ) {
      pattern = ( "EEEE," + datePattern.substring( 0, datePattern.indexOf( ' ' ) ) ).replace( "dd", "d" ).replace( "MM.", "MMMM " ).replace( "yy", "yyyy" ).replace( ".", ". " ).replace( ",", ", " ).replace( "/", "/ " );
    } else if( pattern.startsWith( "[$-" ) ) {
      // Any other "[$-...]" locale prefix is dropped up to and including the ']'.
      pattern = convertDatePattern( pattern.substring( pattern.indexOf( ']' ) + 1 ) );
    } else {
      pattern = convertDatePattern( pattern );
    }
    return new ExcelDateFormat( pattern );
  }

  /**
   * Convert Date pattern that match Java Date format
   * 
   * @param pattern
   *          Original date pattern
   * @return Convert pattern
   */
  private static String convertDatePattern( String pattern ) {
    // Five m's become a single M before the month pass below.
    if( pattern.contains( "mmmmm" ) ) {
      pattern = pattern.replace( "mmmmm", "M" );
    }

    // Order of Days and DayOfTheWeek
    if( pattern.contains( "dddd" ) ) {
      pattern = pattern.replace( "dddd", "EEEE" );
    } else if( pattern.contains( "ddd" ) ) {
      // This is checked only after "dddd", because replacing "ddd" inside "dddd" would leave
      // "EEEEd".
      pattern = pattern.replace( "ddd", "EEEE" );
    }

    // With an AM/PM marker the hours keep a lowercase h for 12-hour time. Without it, h becomes H
    // for 24-hour time. Only the first matching case is rewritten.
    if( pattern.contains( "AM/PM" ) ) {
      pattern = pattern.replace( "AM/PM", "aaa" );
    } else if( pattern.contains( "am/pm" ) ) {
      pattern = pattern.replace( "am/pm", "aaa" );
    } else if( pattern.contains( "hh:mm" ) ) {
      pattern = pattern.replace( "hh:mm", "HH:mm" );
    } else if( pattern.contains( "h:mm" ) ) {
      pattern = pattern.replace( "h:mm", "H:mm" );
    }

    // make sure we don't write the 'm' for minutes as 'M' always, as that screws with months as
    // well
    final StringBuilder sb = new StringBuilder();
    boolean skipNext = false;
    boolean hasHour = false;
    // A backslash escapes the next character: the backslash is dropped and that character is
    // copied verbatim. An 'm' before any h or H is taken as month and becomes 'M', while one after
    // an hour letter stays minutes. For example, "d/m/yy h:mm" becomes "d/M/yy H:mm".
    for( int i = 0, l = pattern.length(); i < l; i++ ) {
      char c = pattern.charAt( i );
      if( skipNext ) {
        skipNext = false;
      } else {
        if( c == '\\' ) {
          skipNext = true;
          continue;
        }
        if( ( 'h' == c || 'H' == c ) )
          hasHour = true;
        if( ( 'm' == c && !hasHour ) ) {
          c = 'M';
        }
      }
      sb.append( c );
    }
    return sb.toString();
  }

  /**
   * Calculate the indentation from a CT_Ind, merged with an existing indentation
   *
   * @param ind
   *          CT_Ind Indentation
   * @param existingIndent
   *          existing indentation
   * @return Calculated Indentation
   */
  public static Indentation applyIndent( final CTInd ind, final Indentation existingIndent ) {
    // Character-based indents are only logged. Unset twips values stay null when handed to
    // Indent.merge.
    Integer left = null;
    Integer right = null;
    Integer firstline = null;
    Integer hanging = null;
    if( ind.getLeftChars() != null ) {
      DocXParserPlugin.LOGGER.debug( "Indent left chars not implemented yet" );
    }
    if( ind.getRightChars() != null ) {
      DocXParserPlugin.LOGGER.debug( "Indent right chars not implemented yet" );
    }
    if( ind.getFirstLineChars() != null ) {
      DocXParserPlugin.LOGGER.debug( "Indent firstline chars not implemented yet" );
    }
    if( ind.getHangingChars() != null ) {
      DocXParserPlugin.LOGGER.debug( "Indent hanging chars not implemented yet" );
    }

    if( ind.isSetLeft() ) {
      left = getIntOrAttribute( ind::getLeft, ind, "w:left" );
    }
    if( ind.isSetFirstLine() ) {
      firstline = getIntOrAttribute( ind::getFirstLine, ind, "w:firstLine" );
    }
    if( ind.isSetRight() ) {
      right = getIntOrAttribute( ind::getRight, ind, "w:right" );
    }
    if( ind.isSetHanging() ) {
      hanging = getIntOrAttribute( ind::getHanging, ind, "w:hanging" );
    }

    // The constructor order is right, left, firstline, hanging.
    return Indentation.merge( new Indentation( right, left, firstline, hanging ), existingIndent );
  }

  /**
   * Convert ST_border sz (1/8 points) to document units (twips)
   *
   * @param sz
   * @return value in twips
   */
  private static int eighthPointsToTwips( final int sz ) {
    // An eighth of a point is 20/8 = 2.5 twips. The result is truncated, so sz 1 gives 2.
    return (int)( sz * 2.5 );
  }

  /**
   * Convert emu to document units (twips)
   *
   * @param emu
   * @return value in twips
   */
  public static double emuToTwips( final long emu ) {
    // 914400 EMU per inch divided by 1440 twips per inch gives 635 EMU per twip, so 914400 EMU
    // becomes 1440 twips.
    return emu / 635d;
  }

  /**
   * Create TAB stops
   *
   * @param tabsXml
   *          tab stop XML
   * @param style
   *          stop Style
   * @return the created TAB stops
   */
  public static ArrayList<TabStop> createTabStops( final CTTabs tabsXml, RunStyle style ) {
    final ArrayList<TabStop> result = new ArrayList<>();
    for( final CTTabStop tabStopXml : tabsXml.getTabList() ) {
      // Every stop gets the same style instance.
      TabStop stop = new TabStop( tabStopXml.getVal(), tabStopXml.getLeader(), getIntOrAttribute( tabStopXml::getPos, tabStopXml, "w:pos" ) );
      stop.setStyle( style );
      result.add( stop );
    }
    return result;
  }

  /**
   * Get Integer value or return 0 if this is not possible.
   * 
   * @param value
   *          supplier of the parsed value
   * @param xml
   *          XML source
   * @param tagName
   *          Name of the attribute used as fallback
   * @return Integer Value or 0
   */
  private static int getIntOrAttribute( Supplier<Object> value, XmlTokenSource xml, String tagName ) {
    // The typed getter may throw when the value does not fit its schema type or is absent, since a
    // null result fails on intValue. In that case the raw attribute is parsed as a double and
    // truncated. A missing or non-numeric attribute gives 0.
    try {
      return ((Number)value.get()).intValue();
    } catch( Exception e ) {
      // fall back to the raw attribute value
    }

    // The lookup uses the qualified name with the "w:" prefix, so it only finds attributes written
    // with that prefix.
    final Node named = xml.getDomNode().getAttributes().getNamedItem( tagName );

    if( named == null || named.getNodeValue() == null ) {
      return 0;
    }

    try {
      return (int)Double.parseDouble( named.getNodeValue() );
    } catch( NumberFormatException numberFormatException ) {
      // not a number
    }

    return 0;
  }

  /**
   * @param elements
   * @return a list with the copies of all the elements
   */
  public static ArrayList<DocumentElement> collectElementValues( final List<DocumentElement> elements ) {
    final ArrayList<DocumentElement> values = new ArrayList<>();
    for( DocumentElement element : elements ) {
      // The new list holds copy() of each element, in the same order.
      values.add( element.copy() );
    }
    return values;
  }

  /**
   * Get the Int value from QName.
   * 
   * @param element
   *          the xml element
   * @param tag
   *          name of necessary tag
   * @param defaultValue
   *          value if no such tag exists
   */
  public static int getIntElement( final XmlObjectBase element, final QName tag, final int defaultValue ) {
    // first child element with the given name
    final SimpleValue valueStore = (SimpleValue)element.get_store().find_element_user( tag, 0 );
    if( valueStore != null ) {
      // The value must be plain integer text, otherwise NumberFormatException is thrown.
      return Integer.parseInt( valueStore.getStringValue() );
    } else {
      return defaultValue;
    }
  }

  /**
   * HSL to RGB conversion
   * 
   * @param i
   *          HSL i value
   * @param j
   *          HSL j value
   * @param tr
   *          Hue
   * @return HSL conversion value
   */
  private static float hueToRgbChannel( float i, float j, float tr ) {
    // The hue is wrapped into 0..1. The first parameter is the low value and the second the high
    // value. The output ramps up over the first sixth, stays at the high value until one half, and
    // ramps down until two thirds; after that it returns the low value.
    if( tr < 0 )
      tr += 1;

    if( tr > 1 )
      tr -= 1;

    if( ( 6 * tr ) < 1 ) {
      return i + ( j - i ) * 6 * tr;
    }

    if( ( 2 * tr ) < 1 ) {
      return j;
    }

    if( ( 3 * tr ) < 2 ) {
      return i + ( j - i ) * 6 * ( .666666667f - tr );
    }

    return i;
  }

  /**
   * Return value as int. If null return default
   *
   * @param value
   * @param defaultValue
   * @return value
   */
  public static int valueOrDefault( final BigInteger value, final int defaultValue ) {
    // For values beyond int range, BigInteger.intValue keeps only the low 32 bits.
    return value != null ? value.intValue() : defaultValue;
  }

  /**
   * Return the wrapping side
   *
   * @param xml
   *          ST_WrapText enum value
   * @return wrapping variant as enum
   */
  public static WrapType.WrapSide getWrapSide( final STWrapText.Enum xml ) {
    // An unknown value is logged and treated as both sides.
    switch( xml.intValue() ) {
      case STWrapText.INT_BOTH_SIDES:
        return WrapType.WrapSide.BOTHSIDE;
      case STWrapText.INT_LEFT:
        return WrapType.WrapSide.LEFT;
      case STWrapText.INT_RIGHT:
        return WrapType.WrapSide.RIGHT;
      case STWrapText.INT_LARGEST:
        return WrapType.WrapSide.LARGEST;
      default:
        DocXParserPlugin.LOGGER.error( "The wrapping side is not implemented (not defined). It used The fallback bothside. The current value is " + xml.intValue() );
        return WrapType.WrapSide.BOTHSIDE;
    }
  }

  /**
   * Return points in array
   *
   * @param input
   *          array of twips
   * @return converted array
   */
  public static double[] twipsToPointsArray( double[] input ) {
    // The array is converted in place, and the same array is returned.
    for( int i = 0; i < input.length; i++ ) {
      input[i] /= 20.0;
    }
    return input;
  }

  /**
   * Return the trailing digits from string
   * 
   * @param input
   *          of all characters
   * @return last numbers
   */
  public static int parseTrailingNumber( final String input ) {
    // The start position is reset at every non-digit, so only the final run of digits counts. For
    // example, "abc12" gives 12, while "a1b" and "" give -1. Too many digits throw
    // NumberFormatException.
    final char[] chars = input.toCharArray();
    int positionNumber = -1;
    for( int i = 0; i < chars.length; i++ ) {
      if( Character.isDigit( chars[i] ) ) {
        if( positionNumber == -1 ) {
          positionNumber = i;
        }
      } else {
        positionNumber = -1;
      }
    }
    if( positionNumber != -1 ) {
      return Integer.parseInt( input.substring( positionNumber ) );
    }
    return -1;
  }
}
