/*
 * Defines six shared line styles told apart by their name strings. Each style creates a
 * LineChartStyle plot bound to itself and a list of four datasets for the chart. isPercent and
 * hasMarkers classify a style by comparing it with the constants. readResolve swaps a deserialized
 * copy for the matching constant, so the shared instances stay unique.
 */
package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * The styles of line charts over categories: plain, stacked or as percentages, each with or without markers.
 */
public class LineStyle extends ChartStyle {

    /**
     * Matches the four datasets that createRenderers adds.
     */
    private static final int LIST_CAPACITY = 4;

    public static final LineStyle LINE = new LineStyle( "LineStyle.LINE" );

    public static final LineStyle LINE_STACKED = new LineStyle( "LineStyle.LINE_STACKED" );

    public static final LineStyle LINE_PERCENT = new LineStyle( "LineStyle.LINE_PERCENT" );

    public static final LineStyle LINE_MARKER = new LineStyle( "LineStyle.LINE_MARKER" );

    public static final LineStyle LINE_MARKER_STACKED = new LineStyle( "LineStyle.LINE_MARKER_STACKED" );

    public static final LineStyle LINE_MARKER_PERCENT = new LineStyle( "LineStyle.LINE_MARKER_PERCENT" );

    private LineStyle( String name ) {
        super( name );
    }

    @Override
    public boolean equals( Object obj ) {
        // Both the superclass check and the name string must agree, so a deserialized copy equals
        // its constant even though it is a different object.
        return super.equals( obj ) && obj instanceof LineStyle && toString().equals( obj.toString() );
    }

    @Override
    public AbstractCategoryPlot createPlot() {
        return new LineChartStyle( this );
    }

    @Override
    public List createRenderers( JFreeChartElement plot ) {
        ArrayList renderers = new ArrayList( LIST_CAPACITY );
        // The list has a fixed order: all records, each record, one group, then two groups.
        renderers.add( new ForAllRecordsDataset( plot ) );
        renderers.add( new ForEachRecordDataset( plot ) );
        renderers.add( new OneGroupDataset( plot ) );
        renderers.add( new TwoGroupsDataset( plot ) );
        return renderers;
    }

    /**
     * @return true for the percent styles
     */
    public boolean isPercent() {
        // The check uses equals rather than identity, so a copy that has not yet been resolved to
        // its constant is still classified correctly.
        return equals( LINE_PERCENT ) || equals( LINE_MARKER_PERCENT );
    }

    /**
     * @return true for the styles with markers
     */
    public boolean hasMarkers() {
        return equals( LINE_MARKER ) || equals( LINE_MARKER_STACKED ) || equals( LINE_MARKER_PERCENT );
    }

    private Object readResolve() throws ObjectStreamException {
        for( LineStyle style : new LineStyle[] { LINE, LINE_STACKED, LINE_PERCENT, LINE_MARKER, LINE_MARKER_STACKED, LINE_MARKER_PERCENT } ) {
            // The first constant with an equal name is returned in place of the copy that was just
            // read.
            if( equals( style ) ) {
                return style;
            }
        }
        return null;
    }
}
