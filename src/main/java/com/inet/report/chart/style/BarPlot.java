package com.inet.report.chart.style;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.axis.TickLabelAxis;
import com.inet.report.chart.axis.ValueAxis2;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class should be used to hold all properties needed for a bar plot.
 */
public class BarPlot extends CategoryChart {

   private static final String TAG_BAR_MARGIN_PERCENT = "BarMarginPercent";
   private static final String TAG_BAR_WIDTH = "BarWidth";
   /**
    * Package-private because AbstractCategoryPlot.appendLabelPosition writes the same tag.
    */
   static final String TAG_ITEM_LABEL_ALIGNMENT = "ItemLabelAlignment";
   private static final String TAG_SHOW_TOTAL = "ShowTotal";

   /**
    * Default style is {@link BarStyle#BAR2D}.
    */
   public static final BarStyle DEFAULT_STYLE = BarStyle.BAR2D;

   /**
    * This is value for {@link #getItemLabelAlignment()}.
    */
   public static final int ALIGN_NONE = 0;

   /**
    * This is value for {@link #getItemLabelAlignment()}.
    */
   public static final int ALIGN_START = 1;

   /**
    * This is value for {@link #getItemLabelAlignment()}.
    */
   public static final int ALIGN_END = 2;

   /** The default bar margin, percent of total bar width. */
   public static final double DEFAULT_MARGIN_PERCENT = 0.2;

   /** The default bar width percent. */
   public static final double DEFAULT_BAR_WIDTH = 1;

   private BarStyle style;

   private int itemLabelAlignment;

   private boolean showTotal;

   private double marginPercent;

   private double barWidth;

   /**
    * Create a plot for this style, using default style {@link #DEFAULT_STYLE}.
    */
   public BarPlot() {

      this( DEFAULT_STYLE );
   }

   /**
    * Create a plot for this style, using the given style.
    *
    * @param style Chart style.
    */
   public BarPlot( BarStyle style ) {

      if( style == null ) {
         throw ChartUtils.nullParameterException( "style" );
      }
      this.style = style;
      super.setCategoryAxis( new TickLabelAxis() );
      super.setDataAxis( new ValueAxis2() );
      // These initial values are the defaults that buildXmlContent leaves out of the XML.
      itemLabelAlignment = ALIGN_NONE;
      showTotal = false;
      marginPercent = DEFAULT_MARGIN_PERCENT;
      barWidth = DEFAULT_BAR_WIDTH;
   }

   /**
    * Sets a category renderer to plot this chart.
    *
    * @param categoryRenderer Category renderer.
    */
   public void setCategoryRenderer( TickLabelAxis categoryRenderer ) {

      super.setCategoryAxis( categoryRenderer );
   }

   /**
    * Sets a data renderer to plot this chart.
    *
    * @param dataRenderer Data renderer.
    */
   public void setDataRenderer( ValueAxis2 dataRenderer ) {

      super.setDataAxis( dataRenderer );
   }

   @Override
   public ChartStyle getStyle() {

      return style;
   }

   /**
    * Sets a chart style to plot this chart.
    *
    * @param style Chart style.
    * @throws IllegalArgumentException style is not specified
    */
   public void setStyle( BarStyle style ) {

      if( style == null ) {
         throw ChartUtils.nullParameterException( "style" );
      }
      this.style = style;
   }

   /**
    * Return the alignment of the Item labels from bars.
    *
    * @return Returns the alignment of the item labels.
    */
   public int getItemLabelAlignment() {

      return itemLabelAlignment;
   }

   /**
    * Sets the alignment of the item labels from bars.
    *
    * @param alignment Sets the alignment.
    * @throws IllegalArgumentException Wrong value for alignment in {@link BarPlot}
    */
   public void setItemLabelAlignment( int alignment ) {

      ChartUtils.validateAlignment( alignment );
      itemLabelAlignment = alignment;
   }

   /**
    * Return true if totals are shown in the plot.
    *
    * @return True if totals are shown.
    */
   public boolean isShowTotal() {

      return showTotal;
   }

   /**
    * Sets if totals for bars should be shown.
    *
    * @param showTotals Show totals for bars or not.
    */
   public void setShowTotal( boolean showTotals ) {

      showTotal = showTotals;
   }

   /**
    * Gets the bar margin, percent of total bar width.
    *
    * @return The bar margin as percent.
    */
   public double getMarginPercent() {

      return marginPercent;
   }

   /**
    * Sets the bar margin, percent of total bar width.
    *
    * @param marginPercent Margin as percent.
    */
   public void setMarginPercent( double marginPercent ) {

      // No range check here. readXml only passes values of zero or more.
      this.marginPercent = marginPercent;
   }

   /**
    * Returns the percentage width of the bars.
    *
    * @return Width (as a percentage).
    * @see #setBarWidth(double)
    */
   public double getBarWidth() {

      return barWidth;
   }

   /**
    * Sets the percentage width of the bars.
    *
    * @param barWidth Width (as a percentage).
    * @see #getBarWidth()
    */
   public void setBarWidth( double barWidth ) {

      // No range check here. readXml only passes values of zero or more.
      this.barWidth = barWidth;
   }

   CategoryItemLabelGenerator createLabelGenerator( Locale locale ) {

      // The cast holds because the style field is only ever assigned a BarStyle.
      BarStyle barStyle = (BarStyle)getStyle();
      // Single bar styles use the plain item label generator.
      if( barStyle.isSingle() ) {
         return ChartUtils.createItemLabelGenerator( this, locale );
      }
      // Stacked and percent styles get the formatted generator, with the percent flag set only for
      // the percent styles.
      return ChartUtils.createFormattedLabelGenerator( this, barStyle.isPercent(), isShowCumulativeValues(), locale );
   }

   @Override
   protected StringBuilder buildXmlContent( int indent ) {

      // Bar elements follow the common plot elements. Each is written only when it differs from
      // the constructor value, compared exactly as doubles.
      StringBuilder builder = super.buildXmlContent( indent );
      if( getMarginPercent() != DEFAULT_MARGIN_PERCENT ) {
         ChartXmlUtil.appendValueElement( builder, indent, TAG_BAR_MARGIN_PERCENT, String.valueOf( getMarginPercent() ) );
      }
      if( getBarWidth() != DEFAULT_BAR_WIDTH ) {
         ChartXmlUtil.appendValueElement( builder, indent, TAG_BAR_WIDTH, String.valueOf( getBarWidth() ) );
      }
      if( getItemLabelAlignment() != ALIGN_NONE ) {
         ChartXmlUtil.appendValueElement( builder, indent, TAG_ITEM_LABEL_ALIGNMENT, String.valueOf( getItemLabelAlignment() ) );
      }
      if( isShowTotal() ) {
         ChartXmlUtil.appendValueElement( builder, indent, TAG_SHOW_TOTAL, String.valueOf( isShowTotal() ) );
      }
      return builder;
   }

   @Override
   public void readXml( Element ownNode, JFreeChartElement plot ) {

      // The superclass reads the common elements first. This second pass over the same children
      // picks up only the bar tags and ignores the rest.
      super.readXml( ownNode, plot );
      NodeList names = ownNode.getChildNodes();
      Element child;
      for( int i = 0; i < names.getLength(); i++ ) {
         if( names.item( i ) instanceof Element ) {
            child = (Element)names.item( i );
            if( child.getNodeName().equals( TAG_BAR_MARGIN_PERCENT ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  double d = Double.parseDouble( value );
                  // Negative margins are skipped and the current value is kept.
                  if( d >= 0 ) {
                     setMarginPercent( d );
                  }
               }
            } else if( child.getNodeName().equals( TAG_BAR_WIDTH ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  double d = Double.parseDouble( value );
                  // Negative widths are skipped and the current value is kept.
                  if( d >= 0 ) {
                     setBarWidth( d );
                  }
               }
            } else if( child.getNodeName().equals( TAG_ITEM_LABEL_ALIGNMENT ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  int alignment = Integer.parseInt( value );
                  // Values other than 0, 1 and 2 are skipped instead of reaching
                  // validateAlignment.
                  if( alignment == ALIGN_NONE || alignment == ALIGN_END || alignment == ALIGN_START ) {
                     setItemLabelAlignment( alignment );
                  }
               }
            } else if( child.getNodeName().equals( TAG_SHOW_TOTAL ) ) {
               String value = child.getAttribute( "value" );
               if( value.length() > 0 ) {
                  // Any value other than "true", ignoring case, reads as false.
                  setShowTotal( Boolean.valueOf( value ) );
               }
            }
         }
      }
   }

}
