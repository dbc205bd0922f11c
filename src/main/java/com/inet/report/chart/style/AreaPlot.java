package com.inet.report.chart.style;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.axis.TickLabelAxis;
import com.inet.report.chart.axis.ValueAxis2;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * This class should be used to hold all properties needed for a area plot.
 */
public class AreaPlot extends CategoryChart {

   /**
    * Default style is {@link AreaStyle#AREA2D_STACKED}.
    */
   public static final AreaStyle DEFAULT_STYLE = AreaStyle.AREA2D_STACKED;

   private AreaStyle style;

   /**
    * Create a plot for this style, using default style {@link #DEFAULT_STYLE}.
    */
   public AreaPlot() {

      this( DEFAULT_STYLE );
   }

   /**
    * Create a plot for this style, using the given style.
    *
    * @param style Chart style.
    */
   public AreaPlot( AreaStyle style ) {

      // Null is rejected before any axis is created. Every plot starts with a tick label category
      // axis and a value data axis.
      if( style == null ) {
         throw ChartUtils.nullParameterException( "style" );
      }
      this.style = style;
      super.setCategoryAxis( new TickLabelAxis() );
      super.setDataAxis( new ValueAxis2() );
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
   public void setStyle( AreaStyle style ) {

      if( style == null ) {
         throw ChartUtils.nullParameterException( "style" );
      }
      this.style = style;
   }

   /**
    * The cast holds because the style field is only ever assigned an AreaStyle. The percent style
    * and the cumulative-values flag choose the label format.
    */
   CategoryItemLabelGenerator createLabelGenerator( Locale locale ) {

      return ChartUtils.createFormattedLabelGenerator( this, ((AreaStyle)getStyle()).isPercent(), isShowCumulativeValues(),
         locale );
   }

   @Override
   public void readXml( Element ownNode, JFreeChartElement element ) {

      // There are no area-specific elements, so reading is left entirely to the superclass.
      super.readXml( ownNode, element );
   }

}
