package com.inet.report.chart;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ReportHelper;
import com.inet.report.ReportXmlWriter;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.axis.RangeMarker;
import com.inet.report.chart.axis.ValueMarker2;
import com.inet.report.chart.style.AreaStyle;
import com.inet.report.chart.style.BarStyle;
import com.inet.report.chart.style.Chart3DStyle;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.ContinuousAreaStyle;
import com.inet.report.chart.style.ContinuousBarStyle;
import com.inet.report.chart.style.ContinuousLineStyle;
import com.inet.report.chart.style.GanttStyle;
import com.inet.report.chart.style.LineStyle;
import com.inet.report.chart.style.PieStyle;
import com.inet.report.chart.style.PieStyle2;
import com.inet.report.chart.style.PolarStyle;
import com.inet.report.chart.style.StockStyle;
import com.inet.report.chart.style.XYStyle;
import com.inet.report.export.ReportTag;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides some constants and methods for parsing and writing chart data
 */
public class ChartXmlUtil
{
  /**
   * The null value.
   */
  public static final String NULL = "null";

  // *** CHART TYPES MAP

  private static HashMap typeMap;

  /**
   * The attribute name for a type
   */
  public static final String typeAttribute = "type";

  /**
   * The attribute name/tag name for a type
   */
  public static final String typeElement = "Type";

  /**
   * The attribute name for a size
   */
  public static final String sizeAttribute = "size";

  /**
   * The attribute name for a count
   */
  public static final String countAttribute = "count";

  /**
   * The attribute name for a value
   */
  public static final String valueAttribute = "value";

  /**
   * The attribute name for a title
   */
  public static final String titleAttribute = "title";

  /**
   * The attribute name/tag name for a font
   */
  public static final String fontAttribute = "font";

  /**
   * The attribute name for a color
   */
  public static final String colorAttribute = "color";

  /**
   * the attribute for style
   */
  public static final String styleAttribute = "style";

  /**
   * the width attribute
   */
  public static final String widthAttribute = "width";

  /**
   * The attribute name for a lower bound
   */
  public static final String lowerBoundAttribute = "lowerBound";

  /**
   * The attribute name for a upper bound
   */
  public static final String upperBoundAttribute = "upperBound";

  /**
   * The element for format
   */
  public static final String formatElement = "Format";

  /**
   * The element for decimal places
   */
  public static final String decimalPlacesElement = "NumberOfDecimalPlaces";

  /**
   * The element for use thousand seperators
   */
  public static final String useThousandSeperatorsElement = "UseThousandSeperators";

  /**
   * The element for use thousand seperator
   */
  public static final String useThousandsSeparatorElement = "UseThousandsSeparator";

  /**
   * The element for negative values
   */
  public static final String negativeTypeElement = "NegativeType";

  /**
   * The element for the pattern
   */
  public static final String patternElement = "Pattern";

  /**
   * The element for a date
   */
  public static final String datePatternConstantElement = "DatePatternConstant";

  /**
   * The element for a time
   */
  public static final String timePatternConstantElement = "TimePatternConstant";

  /**
   * The element for a format number
   */
  public static final String fixedNumberFormatElement = "FixedNumberFormat";

  /**
   * The element for a pattern number
   */
  public static final String patternNumberFormatElement = "PatternNumberFormat";

  /**
   * The element for a date
   */
  public static final String dateTimeFormatElement = "DateTimeFormat";

  /**
   * The element for a pattern date
   */
  public static final String patternDateTimeFormatElement = "PatternDateTimeFormat";

  /**
   * The element for a line marker
   */
  public static final String lineMarkerElement = "LineMarker";

  /**
   * The element for a interval marker
   */
  public static final String intervalMarkerElement = "IntervalMarker";

  /**
   * The element for drawing connected lines
   */
  public static final String drawConnectedLinesElement = "DrawConnectedLines";

  /**
   * The element for the font properties
   */
  public static final String fontPropertiesElement = "FontProperties";

  /**
   * The element for the font name
   */
  public static final String fontNameElement = "FontName";

  /**
   * The element for the font size
   */
  public static final String fontSizeElement = "FontSize";

  /**
   * The element for the font style
   */
  public static final String fontStyleElement = "FontStyle";

  /**
   * The element for the font color
   */
  public static final String fontColorElement = "FontColor";

  /**
   * The label element
   */
  public static final String labelElement = "Label";

  /**
   * The outline element
   */
  public static final String outlineElement = "Outline";

  public static final String drawOutlineElement = "DrawOutline";

  public static final String backgroundElement = "Background";

  public static final String alphaElement = "Alpha";

  public static final String sumsElement = "Sums";

  public static final String groupsElement = "Groups";

  public static final String labelFieldElement = "LabelField";

  public static final String categoryGroupElement = "CategoryGroup";

  public static final String seriesGroupElement = "SeriesGroup";

  /**
   * The gantt dataset
   */
  public static final String ganttForEachRecordDatasetElement = "GanttForEachRecordDataset";

  /**
   * The gantt dataset
   */
  public static final String ganttOneGroupDatasetElement = "GanttOneGroupDataset";

  /**
   * The gantt dataset
   */
  public static final String ganttTwoGroupsDatasetElement = "GanttTwoGroupsDataset";

  /**
   * The standard dataset
   */
  public static final String forAllRecordsDatasetElement = "ForAllRecordsDataset";

  /**
   * The standard dataset
   */
  public static final String forEachRecordDatasetElement = "ForEachRecordDataset";

  /**
   * The standard dataset
   */
  public static final String oneGroupDatasetElement = "OneGroupDataset";

  /**
   * The standard dataset
   */
  public static final String twoGroupsDatasetElement = "TwoGroupsDataset";

  /**
   * The stock dataset
   */
  public static final String stockForAllRecordsDatasetElement = "StockForAllRecordsDataset";

  /**
   * The stock dataset
   */
  public static final String stockForEachRecordDatasetElement = "StockForEachRecordDataset";

  /**
   * The stock dataset
   */
  public static final String stockOneGroupDatasetElement = "StockOneGroupDataset";

  /**
   * The xy dataset
   */
  public static final String xyForAllRecordsDatasetElement = "XYForAllRecordsDataset";

  /**
   * The xy dataset
   */
  public static final String xyForEachRecordDatasetElement = "XYForEachRecordDataset";

  /**
   * The xy dataset
   */
  public static final String xyOneGroupDatasetElement = "XYOneGroupDataset";

  /**
   * Writes a XML tag to a text stream.
   * @param out the text stream
   * @param indentation indentation for xml output
   * @param tagName the tag name
   * @param attributes the tag attributes
   * @param isEndTag end tag or not
   */
  public static void writeTag( PrintWriter out, String indentation, String tagName, StringBuilder attributes,
                               boolean isEndTag )
  {
    // Null attributes are treated like empty ones. The capacity covers '<', '>' and the newline;
    // the '/' or the separating space may make the builder grow once.
    int attrLength = attributes != null ? attributes.length() : 0;
    StringBuilder tag = new StringBuilder( tagName.length() + indentation.length() + attrLength + 3 );

    tag.append( indentation );
    tag.append( "<" );
    if( isEndTag ) {
      tag.append( "/" );
    }
    tag.append( tagName );
    // Attributes are written only on start tags; for an end tag they are ignored.
    if( !isEndTag && attrLength > 0 ) {
      tag.append( ' ' );
      tag.append( attributes );
    }
    tag.append( ">\n" );
    out.print( tag.toString() );
  }

  /**
   * Appends a tag.
   *
   * @param sb the destination
   * @param indentLevel the level of indentation
   * @param tagName the tag name
   * @param attributes the attributes
   * @param isEndTag is this a end tag
   */
  public static void appendTag( StringBuilder sb, int indentLevel, String tagName, StringBuilder attributes,
                                boolean isEndTag )
  {
    // Null attributes are treated like empty ones, and as in writeTag they are dropped for end
    // tags.
    int attrLength = attributes != null ? attributes.length() : 0;
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( "<" );
    if( isEndTag ) {
      sb.append( "/" );
    }
    sb.append( tagName );
    if( !isEndTag && attrLength > 0 ) {
      sb.append( ' ' );
      sb.append( attributes );
    }

    sb.append( ">\n" );
  }

  /**
   * Appends a tag with attributes as one string in one line
   * 
   * @param sb the destination
   * @param indentLevel the level of indentation
   * @param tagName the tag name
   * @param attrName the name of the attribute
   * @param attrValue the value of the attribute
   */
  public static void appendSimpleElement( StringBuilder sb, int indentLevel, String tagName, String attrName,
                                          String attrValue )
  {
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( "<" );
    sb.append( tagName );
    sb.append( ' ' );
    appendAttribute( sb, attrName, attrValue );
    sb.append( ">\n" );
  }

  /**
   * Appends an xml attribute to sb
   *
   * @param sb the destination
   * @param name the attribute name
   * @param value the attribute value
   */
  public static void appendAttribute( StringBuilder sb, String name, String value )
  {
    sb.append( name );
    sb.append( '=' );
    sb.append( '"' );
    // The value is written as given and nothing here escapes quotes, ampersands or angle brackets,
    // so callers pass text that is already valid inside a double-quoted attribute.
    sb.append( value );
    sb.append( '"' );
    // Every attribute ends with a space so several can be chained. Tags therefore look like <Name
    // a="1" > or <Name a="1" />.
    sb.append( ' ' );
  }

  /**
   * Appends an xml attribute to sb
   *
   * @param sb the destination
   * @param font the value of the font saved in attributes
   */
  public static void appendFontAttribute( StringBuilder sb, Font font )
  {
    // Writes font="name,style,size", the form parseFont reads back. For example, a bold 10 point
    // SansSerif font gives font="SansSerif,1,10".
    String name = "font";
    sb.append( name );
    sb.append( '=' );
    sb.append( '"' );
    sb.append( font.getName() );
    sb.append( ',' );
    sb.append( font.getStyle() );
    sb.append( ',' );
    sb.append( font.getSize() );
    sb.append( '"' );
    sb.append( ' ' );
  }

  /**
   * @param fontAttr the fontAttribute to convert to JAva font
   * @return the Java font, or null if the attribute could not be parsed
   */
  public static Font parseFont( String fontAttr )
  {
    String name = "SansSerif";
    int style = 0, size = 12;

    // A null fontAttr throws NullPointerException here, outside the try, instead of yielding null.
    // Tokens beyond the third are ignored.
    StringTokenizer st = new StringTokenizer( fontAttr, "," );
    try {
      name = st.nextToken().trim();
      style = Integer.parseInt( st.nextToken().trim() );
      size = Integer.parseInt( st.nextToken().trim() );
    } catch( Exception ex ) {
      // A missing token or a non-integer style or size ends up here, so the caller gets null
      // rather than a default font.
      return null;
    }
    return new Font( name, style, size );
  }

  /**
   * Appends a font tag to sb.
   *
   * @param sb the destination
   * @param indentLevel the level of indentation
   * @param font the font
   * @param color the color of the font
   */
  public static void appendFontProperties( StringBuilder sb, int indentLevel, Font font, int color )
  {
    // indentLevel is a copy, so these changes never reach the caller. FontProperties is written
    // one level below the given level and its children two levels below.
    indentLevel++;
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( '<' );
    sb.append( fontPropertiesElement );
    sb.append( ">\n" );

    indentLevel++;
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( '<' );
    sb.append( fontNameElement );
    sb.append( " " );
    sb.append( valueAttribute );
    sb.append( "=\"" );
    sb.append( font.getName() );
    sb.append( "\"" );
    sb.append( "/>\n" );

    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( '<' );
    sb.append( fontSizeElement );
    sb.append( " " );
    sb.append( valueAttribute );
    sb.append( "=\"" );
    sb.append( font.getSize() );
    sb.append( "\"" );
    sb.append( "/>\n" );

    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( '<' );
    sb.append( fontColorElement );
    sb.append( " " );
    sb.append( valueAttribute );
    sb.append( "=\"" );
    // The color is written as a decimal int.
    sb.append( String.valueOf( color ) );
    sb.append( "\"" );
    sb.append( "/>\n" );

    // Children are always written in the order name, size, color, style.
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( '<' );
    sb.append( fontStyleElement );
    sb.append( " " );
    sb.append( valueAttribute );
    sb.append( "=\"" );
    sb.append( font.getStyle() );
    sb.append( "\"" );
    sb.append( "/>\n" );

    indentLevel--;
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( "</" );
    sb.append( fontPropertiesElement );
    sb.append( ">\n" );

    indentLevel--;
  }

  /**
   * Appends a label element to sb.
   *
   * @param sb the destination
   * @param indentLevel the level of indentation
   * @param font the font
   * @param color the color of the font
   */
  public static void appendLabel( StringBuilder sb, int indentLevel, Font font, int color )
  {
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( "<" );
    sb.append( labelElement );
    sb.append( ' ' );
    sb.append( ">\n" );
    // Passing the same level works because appendFontProperties indents one step deeper itself,
    // which nests FontProperties inside Label.
    appendFontProperties( sb, indentLevel, font, color );
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( "<" );
    sb.append( "/" );
    sb.append( labelElement );
    sb.append( ">\n" );
  }

  /**
   * @param sb sb
   * @param name name
   * @param indentLevel indentLevel
   * @param color color
   * @param style style
   * @param width width
   */
  public static void appendOutline( StringBuilder sb, String name, int indentLevel, int color, int style, int width )
  {
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( '<' );
    // A null name falls back to the Outline element name.
    if( name != null ) {
      sb.append( name );
    } else {
      sb.append( outlineElement );
    }
    sb.append( ' ' );
    appendAttribute( sb, colorAttribute, String.valueOf( color ) );
    appendAttribute( sb, styleAttribute, String.valueOf( style ) );
    appendAttribute( sb, widthAttribute, String.valueOf( width ) );
    // The outline is self-closing and carries color, style and width as decimal ints.
    sb.append( "/" );
    sb.append( '>' );
    sb.append( '\n' );
  }

  /**
   * Writes a tag with the attribute "value"
   * 
   * @param sb buffer
   * @param indentLevel indent level
   * @param elementName the name of the element
   * @param value the value of the element
   * @see #appendElementWithAttribute(StringBuilder, int, String, String, String)
   */
  public static void appendValueElement( StringBuilder sb, int indentLevel, String elementName, String value )
  {
    appendElementWithAttribute( sb, indentLevel, elementName, valueAttribute, value );
  }

  /**
   * Writes a tag
   * 
   * @param sb buffer
   * @param indentLevel indent level
   * @param elementName the name of the element
   * @param attributeName the name of the attribute
   * @param attributeValue the value of the attribute
   */
  public static void appendElementWithAttribute( StringBuilder sb, int indentLevel, String elementName, String attributeName,
                                          String attributeValue )
  {
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( '<' );
    sb.append( elementName );
    sb.append( ' ' );
    appendAttribute( sb, attributeName, attributeValue );
    // The element is self-closing, so it never has children or text.
    sb.append( '/' );
    sb.append( '>' );
    sb.append( '\n' );
  }

  /**
   * Writes a text element containing cdata
   *
   * @param sb buffer
   * @param indentLevel indent level
   * @param text the text
   */
  public static void appendText( StringBuilder sb, int indentLevel, String text )
  {
    sb.append( ReportHelper.getIndent( indentLevel ) );
    sb.append( ReportXmlWriter.cdataText( text ) );
    sb.append( "\n" );
  }

  /**
   * Writes a series of colors to buffer
   *
   * @param sb buffer
   * @param indentLevel indent level
   * @param elementName name of element
   *
   * @param colors the array of colors
   */
  public static void appendColors( StringBuilder sb, int indentLevel, String elementName, Color[] colors )
  {
    // A null or empty array writes nothing at all, not even an empty element.
    if( colors == null || colors.length <= 0 ) {
      return;
    }
    // This is only an initial capacity; the builder grows as needed.
    StringBuilder colorBuf = new StringBuilder( colors.length * 3 );
    for( int i = 0; i < colors.length; i++ ) {
      // Colors are written as packed values in array order, separated by commas without spaces.
      colorBuf.append( ColorUtils.toPackedColor( colors[i] ) );
      if( i != colors.length - 1 ) {
        colorBuf.append( ',' );
      }
    }
    appendValueElement( sb, indentLevel, elementName, colorBuf.toString() );
  }

  /**
   * Translates a chart type name into its enum instance
   *
   * @param typeName the name of the enum constant
   * @return the ChartStyle constant corresponding to the type name.
   * @throws IllegalArgumentException if the passed name is not a valid enum constant name
   */
  public static ChartStyle findType( String typeName )
  {
    ChartStyle result = null;
    // The map is built on the first lookup and reused for every later call.
    if( typeMap == null ) {
      initTypeMap();
    }
    // Keys are the toString() values of the styles, so a name resolves only if it matches that
    // text exactly. A null name finds nothing.
    result = (ChartStyle)typeMap.get( typeName );
    if( result == null ) {
      // An unknown name is an error; this method never returns null.
      throw new IllegalArgumentException( typeName );
    }
    return result;
  }

  private static void initTypeMap()
  {
    // If two styles ever shared the same toString() value, the later put would replace the earlier
    // one, and the first style could no longer be found.
    HashMap<String, ChartStyle> map = new HashMap<String, ChartStyle>();
    map.put( AreaStyle.AREA2D_PERCENT.toString(), AreaStyle.AREA2D_PERCENT );
    map.put( AreaStyle.AREA2D_STACKED.toString(), AreaStyle.AREA2D_STACKED );
    map.put( AreaStyle.AREA3D_PERCENT.toString(), AreaStyle.AREA3D_PERCENT );
    map.put( AreaStyle.AREA3D_STACKED.toString(), AreaStyle.AREA3D_STACKED );

    map.put( BarStyle.BAR2D.toString(), BarStyle.BAR2D );
    map.put( BarStyle.BAR2D_PERCENT.toString(), BarStyle.BAR2D_PERCENT );
    map.put( BarStyle.BAR2D_STACKED.toString(), BarStyle.BAR2D_STACKED );
    map.put( BarStyle.BAR3D.toString(), BarStyle.BAR3D );
    map.put( BarStyle.BAR3D_PERCENT.toString(), BarStyle.BAR3D_PERCENT );
    map.put( BarStyle.BAR3D_STACKED.toString(), BarStyle.BAR3D_STACKED );

    map.put( Chart3DStyle.AREA_CONNECTED_GROUPS.toString(), Chart3DStyle.AREA_CONNECTED_GROUPS );
    map.put( Chart3DStyle.AREA_CONNECTED_SERIES.toString(), Chart3DStyle.AREA_CONNECTED_SERIES );
    map.put( Chart3DStyle.BAR.toString(), Chart3DStyle.BAR );
    map.put( Chart3DStyle.CONE.toString(), Chart3DStyle.CONE );
    map.put( Chart3DStyle.CUTCORNER.toString(), Chart3DStyle.CUTCORNER );
    map.put( Chart3DStyle.CYLINDER.toString(), Chart3DStyle.CYLINDER );
    map.put( Chart3DStyle.FLOATING_CUBES.toString(), Chart3DStyle.FLOATING_CUBES );
    map.put( Chart3DStyle.OCTAGON.toString(), Chart3DStyle.OCTAGON );
    map.put( Chart3DStyle.PYRAMID.toString(), Chart3DStyle.PYRAMID );
    map.put( Chart3DStyle.SURFACE.toString(), Chart3DStyle.SURFACE );
    map.put( Chart3DStyle.SURFACE_HONEYCOMB.toString(), Chart3DStyle.SURFACE_HONEYCOMB );
    map.put( Chart3DStyle.SURFACE_SOLID.toString(), Chart3DStyle.SURFACE_SOLID );

    map.put( ContinuousAreaStyle.AREA_DATE.toString(), ContinuousAreaStyle.AREA_DATE );
    map.put( ContinuousAreaStyle.AREA_NUMBER.toString(), ContinuousAreaStyle.AREA_NUMBER );

    map.put( ContinuousBarStyle.BAR_DATE.toString(), ContinuousBarStyle.BAR_DATE );
    map.put( ContinuousBarStyle.BAR_NUMBER.toString(), ContinuousBarStyle.BAR_NUMBER );

    map.put( ContinuousLineStyle.LINE_DATE.toString(), ContinuousLineStyle.LINE_DATE );
    map.put( ContinuousLineStyle.LINE_NUMBER.toString(), ContinuousLineStyle.LINE_NUMBER );

    map.put( GanttStyle.GANTT.toString(), GanttStyle.GANTT );

    map.put( LineStyle.LINE.toString(), LineStyle.LINE );
    map.put( LineStyle.LINE_MARKER.toString(), LineStyle.LINE_MARKER );
    map.put( LineStyle.LINE_MARKER_PERCENT.toString(), LineStyle.LINE_MARKER_PERCENT );
    map.put( LineStyle.LINE_MARKER_STACKED.toString(), LineStyle.LINE_MARKER_STACKED );
    map.put( LineStyle.LINE_PERCENT.toString(), LineStyle.LINE_PERCENT );
    map.put( LineStyle.LINE_STACKED.toString(), LineStyle.LINE_STACKED );

    map.put( PieStyle.PIE3D_MULTIPLE.toString(), PieStyle.PIE3D_MULTIPLE );

    map.put( PieStyle2.PIE2D.toString(), PieStyle2.PIE2D );
    map.put( PieStyle2.PIE3D.toString(), PieStyle2.PIE3D );
    map.put( PieStyle2.RING2D.toString(), PieStyle2.RING2D );
    map.put( PieStyle2.RING3D.toString(), PieStyle2.RING3D );

    map.put( PolarStyle.POLAR.toString(), PolarStyle.POLAR );
    map.put( PolarStyle.POLAR_STACKED.toString(), PolarStyle.POLAR_STACKED );

    map.put( StockStyle.STOCK_HIGH_LOW.toString(), StockStyle.STOCK_HIGH_LOW );
    map.put( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.toString(), StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE );

    map.put( XYStyle.BUBBLE.toString(), XYStyle.BUBBLE );
    map.put( XYStyle.SCATTER.toString(), XYStyle.SCATTER );
    // The field is assigned only after every entry is in the map, so within this thread findType
    // never sees a partly filled map.
    typeMap = map;
  }

  /**
   * Parses a list of elements of a given parent and creates chart markers.
   *
   * @param parent the parent element
   * @param chartElement the element
   * @return a list with the parsed markers
   * {@link ValueMarker2}
   * {@link RangeMarker}
   */
  public static ArrayList parseMarkers( Element parent, JFreeChartElement chartElement )
  {
    // Text, comment and other non-element children are skipped, as are elements with other names.
    // The markers keep document order.
    ArrayList list = new ArrayList();
    NodeList children = parent.getChildNodes();
    for( int i = 0; i < children.getLength(); i++ ) {
      if( children.item( i ) instanceof Element ) {
        Element element = (Element)children.item( i );
        if( element.getNodeName().equals( lineMarkerElement ) ) {
          ValueMarker2 lineMarker = new ValueMarker2();
          lineMarker.readXml( element, chartElement );
          list.add( lineMarker );
        }
        // The two checks test distinct names, so each element yields at most one marker.
        if( element.getNodeName().equals( intervalMarkerElement ) ) {
          RangeMarker rangeMarker = new RangeMarker();
          rangeMarker.readXml( element, chartElement );
          list.add( rangeMarker );
        }
      }
    }
    return list;
  }

  /**
   * Reads the CDATA text of the first pattern child element.
   *
   * @param element the parent element
   * @return the pattern text, or an empty string if there is none
   */
  public static String readPatternText( Element element )
  {
    NodeList children = element.getChildNodes();
    for( int i = 0; i < children.getLength(); i++ ) {
      if( children.item( i ) instanceof Element ) {
        Element child = (Element)children.item( i );
        if( child.getNodeName().equals( patternElement ) ) {
          NodeList textElement = child.getChildNodes();
          for( int tj = 0; tj < textElement.getLength(); tj++ ) {
            Node child2 = textElement.item( tj );
            if( child2 instanceof Element && child2.getNodeName().equals( ReportTag.TextData.name() ) ) {
              NodeList textElement2 = ((Element)child2).getChildNodes();
              for( int tk = 0; tk < textElement2.getLength(); tk++ ) {
                Node child3 = textElement2.item( tk );
                if( child3.getNodeType() == Node.CDATA_SECTION_NODE ) {
                  String text = child3.getNodeValue();
                  // Whitespace-only text counts as absent, but text that does have content is
                  // returned untrimmed.
                  if( text != null && text.trim().length() > 0 ) {
                    return text;
                  }
                  // Only the inner loop ends here, so a TextData whose CDATA is blank lets the
                  // scan go on to later children of the same Pattern element.
                  break;
                }
              }
            } else if( child2.getNodeType() == Node.CDATA_SECTION_NODE ) {
              String text = child2.getNodeValue();
              if( text != null && text.trim().length() > 0 ) {
                return text;
              }
              return "";
            }
          }
          // Only the first Pattern child is ever examined; whether or not it held text, later
          // Pattern elements are ignored.
          return "";
        }
      }
    }
    return "";
  }

  /**
   * Appends a format element with its pattern.
   *
   * @param xml the destination
   * @param newIndent the level of indentation
   * @param data the pattern text, may be null
   * @param type the format type
   */
  public static void appendFormat( StringBuilder xml, int newIndent, String data, String type )
  {
    // Pattern is always written, and is left empty when data is null, in which case
    // readPatternText returns the empty string for it.
    appendSimpleElement( xml, newIndent, formatElement, typeAttribute, type );
    // Null attributes give plain <Pattern> and </Pattern> tags.
    appendTag( xml, newIndent + 1, patternElement, null, false );
    if( data != null ) {
      appendText( xml, newIndent + 2, data );
    }
    appendTag( xml, newIndent + 1, patternElement, null, true );
    appendTag( xml, newIndent, formatElement, null, true );
  }
}
