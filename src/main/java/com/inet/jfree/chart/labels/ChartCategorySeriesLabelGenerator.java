/*
 * Makes the legend labels of a category chart either the series names, which is the default, or
 * the category names taken by the same index from the column keys.
 */
package com.inet.jfree.chart.labels;

import org.jfree.chart.labels.StandardCategorySeriesLabelGenerator;
import org.jfree.data.category.CategoryDataset;

/**
 * Legend labels of a category chart: the series name, or the category name if the chart is colored by category.
 */
public class ChartCategorySeriesLabelGenerator extends StandardCategorySeriesLabelGenerator {

    private boolean generateBySeries = true;

    /**
     * Sets whether the labels are the series names.
     * @param bySeries true for the series names, false for the category names
     */
    public void setGenerateBySeries( boolean bySeries ) {
        this.generateBySeries = bySeries;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateLabel( CategoryDataset dataset, int series ) {
        // An index past the last column falls back to the series name, so more series than
        // categories never fails.
        if( !generateBySeries && series < dataset.getColumnCount() ) {
            return String.valueOf( dataset.getColumnKey( series ) );
        }
        return super.generateLabel( dataset, series );
    }
}
