/*
 * Plot for line charts over categories. It keeps a non-null LineStyle and gets a tick-label
 * category axis and a value axis once at creation. Its item label generator is built from the
 * style's percent flag, the cumulative-values setting and a locale.
 */
package com.inet.report.chart.style;

import org.jfree.chart.labels.CategoryItemLabelGenerator;

import com.inet.report.ChartUtils;
import com.inet.report.chart.axis.TickLabelAxis;
import com.inet.report.chart.axis.ValueAxis2;

import java.util.Locale;

/**
 * The plot of a line chart over categories.
 */
public class LineChartStyle extends AbstractPlotStyle {

    public static final LineStyle DEFAULT_STYLE = LineStyle.LINE;

    private LineStyle style;

    /**
     * Creates a plot with the default style.
     */
    public LineChartStyle() {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates a plot.
     * @param style the style
     * @throws IllegalArgumentException if {@code null} is passed.
     */
    public LineChartStyle( LineStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullParameterException( "style" );
        }
        this.style = style;
        // The axes are set only here, so a later setStyle changes the style but never replaces the
        // axes.
        super.setCategoryAxis( new TickLabelAxis() );
        super.setDataAxis( new ValueAxis2() );
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style.
     * @param style the style
     * @throws IllegalArgumentException if {@code null} is passed.
     */
    public void setStyle( LineStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullParameterException( "style" );
        }
        this.style = style;
    }

    CategoryItemLabelGenerator createLabelGenerator( Locale locale ) {
        // The style is read at call time, so labels created after setStyle follow the new style's
        // percent flag.
        return ChartUtils.createFormattedLabelGenerator( this, style.isPercent(), isShowCumulativeValues(), locale );
    }
}
