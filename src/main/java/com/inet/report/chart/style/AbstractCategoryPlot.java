package com.inet.report.chart.style;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.lib.collections.IntList;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportHelper;
import com.inet.report.XmlReportReader;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.DatasetFactory;
import com.inet.report.format.ReportFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is CategoryPlot for special chart.
 */
public abstract class AbstractCategoryPlot implements Plot2 {

   /**
    * Tag for XML serialization.
    */
   public static final String TAG_PLOT = "Plot";

   /**
    * These tag names are shared by buildXmlContent and readXml. Changing one makes elements in
    * already written reports unreadable.
    */
   private static final String TAG_COLOR_BY_SERIES = "ColorBySeries";
   private static final String TAG_COLOR_SEQUENCE = "ColorSequence";
   private static final String TAG_SAME_COLORS = "SameColors";
   private static final String TAG_SHOW_VALUE = "ShowValue";
   private static final String TAG_SHOW_LABEL = "ShowLabel";
   private static final String TAG_GRADIENT_SETTING = "GradientSetting";

   /**
    * This enum reflects a gradient setting.
    */
   public enum GradientStyle {
      /**
       * Constants are stored in the XML by name() and restored with valueOf, so renaming one
       * breaks loading that element from existing reports.
       */
      GradientHorizontal,
      GradientVertical
   }

   /**
    * Default color sequence.
    */
   public static final Color[] DEFAULT_COLORS = ChartUtils.toColors( DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE );

   /**
    * This is default foreground alpha.
    */
   public static final float DEFAULT_FOREGROUND_ALPHA = 1;

   /**
    * This is default item label font.
    */
   public static final Font DEFAULT_LABEL_FONT = new Font( "SansSerif", Font.PLAIN, 12 );

   /** Outline style value 0. */
   public static final int STYLE_NONE = 0;

   /** Outline style value 1, the default outline style. */
   public static final int STYLE_FIRST = 1;

   /**
    * This is default width for outline.
    */
   public static final int DEFAULT_OUTLINE_WIDTH = 20;

   /**
    * This is default color for outline ({@link Color#lightGray}).
    */
   public static final int DEFAULT_OUTLINE_COLOR = ColorUtils.toPackedColor( Color.lightGray );

   /**
    * -1 is the value the color setters reject as "no color". The background setter does not check
    * it and uses -1 as its default.
    */
   private int backgroundColor = -1;

   private Font itemLabelFont = DEFAULT_LABEL_FONT;

   private int itemLabelColor = 0;

   private boolean drawOutline = true;

   private int outlineColor = DEFAULT_OUTLINE_COLOR;

   private int outlineStyle = STYLE_FIRST;

   private int outlineWidth = DEFAULT_OUTLINE_WIDTH;

   private boolean showLabel = false;

   private boolean showValue = false;

   private ReportFormat format;

   private ItemShape itemShape = new ItemShape();

   private boolean sameColors = false;

   private PropertyFormula colorFormula;

   /**
    * Null means no custom sequence. setColorSequence only stores null or a non-empty array.
    */
   private Paint[] colorSequence = null; // no default instance

   private boolean colorBySeries = true;

   private float foregroundAlpha = DEFAULT_FOREGROUND_ALPHA;

   private GradientStyle gradientSetting;

   /**
    * Gets the fallback for the item color. Default <code>-1</code>.
    *
    * @return The fallback for the item color
    */
   public int getBackgroundColor() {

      return backgroundColor;
   }

   /**
    * Sets the fallback for the item color.
    *
    * @param backgroundColor The fallback for the item color
    */
   public void setBackgroundColor( int backgroundColor ) {

      this.backgroundColor = backgroundColor;
   }

   /**
    * Gets shape for item.
    *
    * @return Item shape.
    * @see #setItemShape(ItemShape)
    */
   public ItemShape getItemShape() {

      return itemShape;
   }

   /**
    * Sets shape for item.
    *
    * @param itemShape Item shape.
    */
   public void setItemShape( ItemShape itemShape ) {

      // Null is rejected, so getItemShape and buildXmlContent never see a null shape.
      if( itemShape == null ) {
         throw ChartUtils.nullParameterException( "itemShape" );
      }
      this.itemShape = itemShape;
   }

   /**
    * Gets color used to draw the outline for chart as {@code RGB}-(packed) value.
    *
    * @return The outline color.
    */
   public int getOutlineColor() {

      return outlineColor;
   }

   /**
    * Sets color used to draw the outline for chart as {@code RGB}-(packed) value.
    *
    * @param outlineColor The outline color.
    * @throws IllegalArgumentException color is not specified
    */
   public void setOutlineColor( int outlineColor ) {

      // Only -1 is rejected. Every other int, including 0, is kept as a packed color.
      if( outlineColor == -1 ) {
         throw ChartUtils.noColorException( "outlineColor" );
      }
      this.outlineColor = outlineColor;
   }

   /**
    * Gets stroke style for outline of the plot.
    *
    * @return The stroke style.
    */
   public int getOutlineStyle() {

      return outlineStyle;
   }

   /**
    * Sets stroke style for outline of the plot.
    *
    * @param outlineStyle The stroke style.
    */
   public void setOutlineStyle( int outlineStyle ) {

      ChartUtils.validateLineStyle( outlineStyle );
      this.outlineStyle = outlineStyle;
   }

   /**
    * Gets width of outline of the plot.
    *
    * @return The width of outline.
    */
   public int getOutlineWidth() {

      return outlineWidth;
   }

   /**
    * Sets width of outline of the plot.
    *
    * @param outlineWidth The width of outline, greater than zero.
    */
   public void setOutlineWidth( int outlineWidth ) {

      // Zero and negative widths throw.
      if( outlineWidth < 1 ) {
         throw new IllegalArgumentException( "The parameter 'outlineWidth' should be greater zero." );
      }
      this.outlineWidth = outlineWidth;
   }

   /**
    * Gets the flag if the background will drawn with an outline.
    *
    * @return <code>True</code> to get chart drawn with an outline.
    */
   public boolean isDrawOutline() {

      return drawOutline;
   }

   /**
    * Sets the flag if the background will drawn with an outline.
    *
    * @param drawOutline <code>True</code> to get chart drawn with an outline.
    */
   public void setDrawOutline( boolean drawOutline ) {

      this.drawOutline = drawOutline;
   }

   /**
    * Gets the flag if a label for each category item should be shown (e.g. category label or series name).
    *
    * @return Flag value.
    * @see #setShowValue(boolean)
    */
   public boolean isShowLabel() {

      return showLabel;
   }

   /**
    * Sets the flag if a label for each category item should be shown (e.g. category label or series name).
    *
    * @param showLabel Flag value.
    * @see #setShowValue(boolean)
    */
   public void setShowLabel( boolean showLabel ) {

      this.showLabel = showLabel;
   }

   /**
    * Gets the flag if the value of each category item should be shown.
    *
    * @return Flag value.
    * @see #setShowLabel(boolean)
    */
   public boolean isShowValue() {

      return showValue;
   }

   /**
    * Sets the flag if the value of each category item should be shown.
    *
    * @param showValue Flag value.
    * @see #setShowLabel(boolean)
    */
   public void setShowValue( boolean showValue ) {

      this.showValue = showValue;
   }

   /**
    * Gets the format for the value displayed (e.g. "$#,###.##").
    *
    * @return Number format.
    */
   public ReportFormat getFormat() {

      return format;
   }

   /**
    * Sets the format for the value displayed (e.g. "$#,###.##").
    *
    * @param format Number format.
    */
   public void setFormat( ReportFormat format ) {

      this.format = format;
   }

   /**
    * Gets first series for each bar uses the same color.
    *
    * @return The flag
    */
   public boolean isSameColors() {

      return sameColors;
   }

   /**
    * Sets first series for each bar uses the same color.
    *
    * @param sameColors If <code>true</code> the first series of each bar uses the same color.
    */
   public void setSameColors( boolean sameColors ) {

      this.sameColors = sameColors;
   }

   /**
    * Returns the formula for the color based on the current item (series and category).
    *
    * @return Color formula.
    */
   public PropertyFormula getColorFormula() {

      return colorFormula;
   }

   /**
    * Sets if the formula for the color based on the current item (series and category).
    *
    * @param colorFormula Formula for the color.
    */
   public void setColorFormula( PropertyFormula colorFormula ) {

      // Null is accepted and removes the formula. A non-null formula must report type 3, the type
      // the message names.
      if( colorFormula != null && colorFormula.getFormulaType() != 3 ) {
         throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
      }
      // The previous formula is released before the field is overwritten.
      if( this.colorFormula != null ) {
         this.colorFormula.exit();
      }
      this.colorFormula = colorFormula;
      // The legend, if present, is invalidated after every change, including a change to null.
      if( getLegend() != null ) {
         getLegend().notifyChanged();
      }
   }

   /**
    * Gets the color sequence for series (outer category). The table of two groups uses the number of element for sub categories
    * (inner category) in the data set of each style according to the variation of the sub category.
    *
    * @return Series colors.
    */
   public Color[] getColorSequence() {

      // The cast cannot fail because the field is only assigned from setColorSequence, which takes
      // a Color[]. Returns null when no sequence is set.
      return (Color[])colorSequence;
   }

   /**
    * Sets the color sequence for series (outer category). The table of two groups uses the number of element for sub
    * categories (inner category) in the data set of each style according to the variation of the sub category.
    *
    * @param colorSequence Series colors.
    */
   public void setColorSequence( Color[] colorSequence ) {

      // Null clears the sequence. An empty array is rejected, so a stored sequence always has at
      // least one color.
      if( colorSequence != null && colorSequence.length == 0 ) {
         throw new IllegalArgumentException( "Empty color sequence is not supported." );
      }
      this.colorSequence = colorSequence;
   }

   /**
    * Gets the gradient setting of the color sequence.
    *
    * @return GradientSetting
    */
   public GradientStyle getGradientSetting() {

      return gradientSetting;
   }

   /**
    * Sets the gradient setting of the color sequence.
    *
    * @param gradientSetting Gradient setting.
    */
   public void setGradientSetting( GradientStyle gradientSetting ) {

      this.gradientSetting = gradientSetting;
   }

   /**
    * Gets if series are colored by series or categories .
    *
    * @return true, <code>true</code> if series are colored by series (outer category)
    */
   public boolean isColorBySeries() {

      return colorBySeries;
   }

   /**
    * Sets if series are colored by series or categories. For styles other than bar, 3D, Gantt and stock styles the
    * value is always <code>true</code>.
    *
    * @param colorBySeries If <code>true</code>, the series are colored by series (outer category).
    */
   public void setColorBySeries( boolean colorBySeries ) {

      // The argument only counts for bar, 3D, Gantt and stock styles; any other style forces true.
      // The style is checked at call time, and a later style change does not reset the flag.
      ChartStyle style = getStyle();
      if( style instanceof BarStyle || style instanceof Chart3DStyle || style instanceof GanttStyle
         || style instanceof StockStyle ) {
         this.colorBySeries = colorBySeries;
      } else {
         this.colorBySeries = true;
      }
   }

   /**
    * Gets the alpha-transparency for all the data rendered by this plot. The default value is 1.0. The value should be in
    * the range 0.0 to 1.0.
    *
    * @return The alpha-transparency.
    */
   public float getForegroundAlpha() {

      return foregroundAlpha;
   }

   /**
    * Sets the alpha-transparency for all the data rendered by this plot. The value should be in the range 0.0 to 1.0.
    *
    * @param foregroundAlpha The alpha-transparency (in the range 0.0 to 1.0).
    * @throws IllegalArgumentException parameter 'foregroundAlpha' less than 0 or greater than 1
    */
   public void setForegroundAlpha( float foregroundAlpha ) {

      // Both bounds are inclusive, so 0 and 1 are valid.
      if( foregroundAlpha < 0.0f || foregroundAlpha > 1.0f ) {
         throw new IllegalArgumentException( "Parameter 'foregroundAlpha' less than 0 or greater than 1." );
      }
      this.foregroundAlpha = foregroundAlpha;
   }

   /**
    * Gets the font for the item label.
    *
    * @return Item label font.
    * @see #getItemLabelColor()
    */
   public Font getItemLabelFont() {

      return itemLabelFont;
   }

   /**
    * Sets the font for the item label.
    *
    * @param itemLabelFont Item label font.
    * @throws IllegalArgumentException font is not specified
    * @see #setItemLabelColor(int)
    */
   public void setItemLabelFont( Font itemLabelFont ) {

      if( itemLabelFont == null ) {
         throw ChartUtils.nullParameterException( "itemLabelFont" );
      }
      this.itemLabelFont = itemLabelFont;
   }

   /**
    * Gets the color for the item label.
    *
    * @return Item label color.
    * @see #getItemLabelFont()
    */
   public int getItemLabelColor() {

      return itemLabelColor;
   }

   /**
    * Sets color for the item label.
    *
    * @param itemLabelColor Item label color.
    * @throws IllegalArgumentException color is not specified
    * @see #setItemLabelFont(Font)
    */
   public void setItemLabelColor( int itemLabelColor ) {

      if( itemLabelColor == -1 ) {
         throw ChartUtils.noColorException( "itemLabelColor" );
      }
      this.itemLabelColor = itemLabelColor;
   }

   @Override
   public abstract void applyLabels( JFreeChartElement chart );

   /**
    * Gets the related style.
    *
    * @return Related chart style.
    */
   public abstract ChartStyle getStyle();

   /**
    * Only return the ColorFormula. The Legend can return it´s own PropertyFormula.
    * 
    * {@inheritDoc}
    */
   @Override
   public List getSeries() {

      // The color formula comes first, then the legend's series. The list is empty when neither
      // exists.
      List list = new ArrayList();
      if( getColorFormula() != null ) {
         list.add( getColorFormula() );
      }
      if( getLegend() != null ) {
         list.addAll( getLegend().getElements() );
      }
      return list;
   }

   @Override
   public void writeXml( PrintWriter printWriter, int indent ) {

      String indentString = ReportHelper.getIndent( indent );
      // Content is built one level deeper than the Plot tag. The opening tag carries the style's
      // attributes. writeExtra runs after the base content and before the closing tag, so subclass
      // data always follows it.
      indent++;
      StringBuilder builder = buildXmlContent( indent );
      ChartXmlUtil.writeTag( printWriter, indentString, TAG_PLOT, getStyle().toAttributeString(), false );

      if( builder.length() > 0 ) {
         printWriter.print( builder.toString() );
      }
      writeExtra( printWriter, indent );

      ChartXmlUtil.writeTag( printWriter, indentString, TAG_PLOT, null, true );
   }

   /**
    * Gets content for an xml string for plot.
    *
    * @param indent The indentation depth
    * @return An xml string
    */
   protected StringBuilder buildXmlContent( int indent ) {

      // Background and item shape are always written; every other element only when it differs
      // from its default. readXml leaves a property untouched when its element is missing, so
      // these defaults must match the field initializers or stored reports read back differently.
      StringBuilder builder = new StringBuilder();
      ChartXmlUtil.appendElementWithAttribute( builder, indent, "Background", "color",
          String.valueOf( getBackgroundColor() ) );
      if( !isColorBySeries() ) {
         ChartXmlUtil.appendValueElement( builder, indent, TAG_COLOR_BY_SERIES, String.valueOf( isColorBySeries() ) );
      }
      if( getColorFormula() != null ) {
         XmlReportReader.appendFormula( builder, indent, getColorFormula(), "ColorFormula" );
      }
      ChartXmlUtil.appendColors( builder, indent, TAG_COLOR_SEQUENCE, getColorSequence() );
      if( !isDrawOutline() ) {
         ChartXmlUtil.appendValueElement( builder, indent, "DrawOutline", String.valueOf( isDrawOutline() ) );
      }
      // One Outline element holds all three values and is written as soon as any of them differs
      // from its default.
      if( getOutlineColor() != DEFAULT_OUTLINE_COLOR || getOutlineStyle() != STYLE_FIRST
          || getOutlineWidth() != DEFAULT_OUTLINE_WIDTH ) {
         ChartXmlUtil.appendOutline( builder, null, indent, getOutlineColor(), getOutlineStyle(), getOutlineWidth() );
      }
      if( getForegroundAlpha() != DEFAULT_FOREGROUND_ALPHA ) {
         ChartXmlUtil.appendValueElement( builder, indent, "Alpha", String.valueOf( getForegroundAlpha() ) );
      }
      builder.append( getItemShape().toXml( indent ) );
      if( isSameColors() ) {
         ChartXmlUtil.appendValueElement( builder, indent, TAG_SAME_COLORS, String.valueOf( isSameColors() ) );
      }
      if( isShowLabel() ) {
         ChartXmlUtil.appendValueElement( builder, indent, TAG_SHOW_LABEL, String.valueOf( isShowLabel() ) );
      }
      if( isShowValue() ) {
         ChartXmlUtil.appendValueElement( builder, indent, TAG_SHOW_VALUE, String.valueOf( isShowValue() ) );
      }
      // Written when the font differs from 12 pt plain SansSerif or the color is not 0.
      if( !getItemLabelFont().equals( DEFAULT_LABEL_FONT ) || getItemLabelColor() != 0 ) {
         ChartXmlUtil.appendLabel( builder, indent, getItemLabelFont(), getItemLabelColor() );
      }
      if( getFormat() != null ) {
         getFormat().writeXml( builder, indent );
      }
      if( getGradientSetting() != null ) {
         // Stored by constant name, which readXml turns back with valueOf.
         ChartXmlUtil.appendValueElement( builder, indent, TAG_GRADIENT_SETTING, gradientSetting.name() );
      }
      return builder;
   }

   /**
    * This method is called from {@link #writeXml(PrintWriter, int)} when the output of the base class is finished but the
    * end tag is not written yet. All implementations can use this method to store additionally data.
    *
    * @param printWriter writer to write stuff
    * @param indent The indentation depth
    */
   protected void writeExtra( PrintWriter printWriter, int indent ) {

   }

   @Override
   public void readXml( Element ownNode, JFreeChartElement element ) {

      // The color formula is looked up among the children before the loop, and the loop has no
      // branch for it. Children are applied in document order, so a repeated element overrides the
      // earlier one.
      NodeList names = ownNode.getChildNodes();
      PropertyFormula formula = XmlReportReader.findFormula( names, element, "ColorFormula" );
      if( formula != null ) {
         setColorFormula( formula );
      }
      Element child;
      for( int i = 0; i < names.getLength(); i++ ) {
         if( names.item( i ) instanceof Element ) {
            child = (Element)names.item( i );
            if( child.getNodeName().equals( "Background" ) ) {
               if( child.getAttribute( "color" ).length() > 0 ) {
                  // An empty attribute keeps the current background. A non-numeric one throws
                  // NumberFormatException.
                  setBackgroundColor( Integer.parseInt( child.getAttribute( "color" ) ) );
               }
            } else if( child.getNodeName().equals( TAG_COLOR_BY_SERIES ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  // Goes through setColorBySeries, so for styles other than bar, 3D, Gantt and
                  // stock a stored false still ends up true.
                  setColorBySeries( Boolean.valueOf( value ).booleanValue() );
               }
            } else if( child.getNodeName().equals( TAG_COLOR_SEQUENCE ) ) {
               // Transform ColorSequence in a Color[]
               String colorString = child.getAttribute( "value" );
               // The value is a comma-separated list of packed ints, with spaces around each
               // allowed: "1, 2,3" yields three colors. The part after the last comma is always
               // parsed, so an empty value reaches Integer.parseInt and throws
               // NumberFormatException.
               IntList colors = new IntList();
               int index = colorString.indexOf( ',' );
               int begin = 0;
               while( index >= 0 ) {
                  String colorValue = colorString.substring( begin, index ).trim();
                  colors.addElement( Integer.parseInt( colorValue ) );
                  begin = index + 1;
                  index = colorString.indexOf( ',', begin );
               }
               String colorValue = colorString.substring( begin ).trim();
               colors.addElement( Integer.parseInt( colorValue ) );
               int[] colorArray = colors.toArray();
               Color[] newColorSequence = new Color[colorArray.length];
               for( int j = 0; j < colorArray.length; j++ ) {
                  newColorSequence[j] = ColorUtils.fromPacked( colorArray[j] );
               }
               setColorSequence( newColorSequence );

            } else if( child.getNodeName().equals( "Alpha" ) ) {
               String alphaS = child.getAttribute( "value" );
               if( alphaS.length() > 0 ) {
                  float alpha = Float.parseFloat( alphaS );
                  // Negative values are skipped and the current alpha is kept. Values above 1
                  // reach the setter and throw.
                  if( alpha >= 0 ) {
                     setForegroundAlpha( alpha );
                  }
               }
            } else if( child.getNodeName().equals( TAG_SAME_COLORS ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  setSameColors( Boolean.valueOf( value ).booleanValue() );
               }
            } else if( child.getNodeName().equals( TAG_SHOW_LABEL ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  setShowLabel( Boolean.valueOf( value ).booleanValue() );
               }
            } else if( child.getNodeName().equals( TAG_SHOW_VALUE ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  setShowValue( Boolean.valueOf( value ).booleanValue() );
               }
            } else if( child.getNodeName().equals( "Format" ) ) {
               // setFormat runs even when no format was created, so a Format element that yields
               // null clears an earlier format.
               ReportFormat format = XmlReportReader.createNumberFormat( child );
               if( format != null ) {
                  format.readXml( child );
               }
               setFormat( format );
            } else if( child.getNodeName().equals( "ItemShape" ) ) {
               setItemShape( ItemShape.fromXml( child ) );
            } else if( child.getNodeName().equals( "DrawOutline" ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  setDrawOutline( Boolean.valueOf( value ).booleanValue() );
               }
            } else if( child.getNodeName().equals( "Label" ) ) {
               NodeList list = child.getChildNodes();
               // Two layouts are read. The first takes the color and font from the children of the
               // first child node. The second takes font and color attributes on the Label element
               // itself.
               if( list.getLength() > 0 ) {
                  setItemLabelColor( XmlReportReader.readFontColor( list.item( 0 ).getChildNodes() ) );
                  setItemLabelFont( XmlReportReader.readFont( list.item( 0 ).getChildNodes() ) );
               } else {
                  NamedNodeMap attributes = child.getAttributes();
                  for( int j = 0; j < attributes.getLength(); j++ ) {
                     Node node = attributes.item( j );
                     if( node.getNodeName().equals( "font" ) ) {
                        Font f = ChartXmlUtil.parseFont( node.getNodeValue() );
                        if( f != null ) {
                           setItemLabelFont( f );
                        }
                     } else if( node.getNodeName().equals( "color" ) ) {
                        int color = Integer.parseInt( node.getNodeValue() );
                        // -1 is skipped because setItemLabelColor rejects it.
                        if( color != -1 ) {
                           setItemLabelColor( color );
                        }
                     }
                  }
               }
            } else if( child.getNodeName().equals( "Outline" ) ) {
               NamedNodeMap attributes = child.getAttributes();
               for( int j = 0; j < attributes.getLength(); j++ ) {
                  Node node = attributes.item( j );
                  if( node.getNodeName().equals( "color" ) ) {
                     // The color is passed on unchecked, so -1 makes setOutlineColor throw.
                     setOutlineColor( Integer.parseInt( node.getNodeValue() ) );
                  } else if( node.getNodeName().equals( "style" ) ) {
                     int value = Integer.parseInt( node.getNodeValue() );
                     // Only 0, 1, 3 and 4 are kept. Any other style falls back to STYLE_FIRST
                     // instead of reaching the check in setOutlineStyle.
                     if( value == STYLE_NONE || value == 3 || value == 4 || value == STYLE_FIRST ) {
                        setOutlineStyle( value );
                     } else {
                        setOutlineStyle( STYLE_FIRST );
                     }
                  } else if( node.getNodeName().equals( "width" ) ) {
                     int value = Integer.parseInt( node.getNodeValue() );
                     // Widths below 1 become the default 20, since setOutlineWidth rejects them.
                     if( value < 1 ) {
                        setOutlineWidth( DEFAULT_OUTLINE_WIDTH );
                     } else {
                        setOutlineWidth( value );
                     }
                  }
               }
            } else if( child.getNodeName().equals( TAG_GRADIENT_SETTING ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  // Assigned directly to the field. An unknown name makes valueOf throw
                  // IllegalArgumentException.
                  gradientSetting = GradientStyle.valueOf( value );
               }
            }
         }
      }
   }

   /**
    * Writes the dataset and axis definition into the output stream.
    *
    * @param printWriter writer for generating ReportEngine xml definition
    * @param indent The indentation depth
    * @param dataset The dataset to store.
    * @param categoryAxis The category axis to store.
    * @param dataAxis The data axis to store.
    */
   static void writeAxes( PrintWriter printWriter, int indent, Dataset2 dataset, Axis2 categoryAxis, Axis2 dataAxis ) {

      // The dataset is optional and written first. Both axes are required and follow, category
      // axis before data axis.
      if( dataset != null ) {
         DatasetFactory.writeDataset( dataset, printWriter, indent );
      }
      categoryAxis.writeXml( printWriter, indent, "CategoryAxis" );
      dataAxis.writeXml( printWriter, indent, "DataAxis" );
   }

   /**
    * Appends template for label position.
    *
    * @param builder StringBuilder for appending
    * @param indent The indentation depth
    * @param itemLabelAlignment alignment for item label
    * @param itemLabelPosition position for item label
    * @return StringBuilder
    */
   static StringBuilder appendLabelPosition( StringBuilder builder, int indent, int itemLabelAlignment, int itemLabelPosition ) {

      // Alignment 0 and position 10 are left out, so these values are the ones implied when the
      // elements are absent.
      if( itemLabelAlignment != 0 ) {
         ChartXmlUtil.appendValueElement( builder, indent, BarPlot.TAG_ITEM_LABEL_ALIGNMENT, String.valueOf( itemLabelAlignment ) );
      }
      if( itemLabelPosition != 10 ) {
         ChartXmlUtil.appendValueElement( builder, indent, "ItemLabelPosition",
             String.valueOf( itemLabelPosition ) );
      }
      return builder;
   }

}
