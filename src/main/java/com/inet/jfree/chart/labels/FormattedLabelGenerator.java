/*
 * Makes item labels of a category chart whose value, index 2 in the item array, may be a sum or a
 * share. The sum adds the values of the rows up to the item in its column. The share divides by
 * the column total. The static factories choose one of the four mixes of these two options.
 */
package com.inet.jfree.chart.labels;

import java.text.NumberFormat;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.data.DataUtilities;
import org.jfree.data.category.CategoryDataset;

/**
 * Item labels of a category chart whose value ({2} in the pattern) may be the sum of the values up to the item in its
 * category and may be the share of the category total.
 */
public class FormattedLabelGenerator extends StandardCategoryItemLabelGenerator {

    private final boolean percent;

    private final boolean cumulative;

    /**
     * Private so that only the factories pick the options.
     */
    private FormattedLabelGenerator( String pattern, NumberFormat format, boolean percent, boolean cumulative ) {
        super( pattern, format );
        this.percent = percent;
        this.cumulative = cumulative;
    }

    /**
     * @param pattern the label pattern
     * @param format the format of the values
     * @return a generator of the item values
     */
    public static CategoryItemLabelGenerator getInstance( String pattern, NumberFormat format ) {
        return new FormattedLabelGenerator( pattern, format, false, false );
    }

    /**
     * @param pattern the label pattern
     * @param format the format of the shares
     * @return a generator of the shares of the category totals
     */
    public static CategoryItemLabelGenerator getPercentInstance( String pattern, NumberFormat format ) {
        return new FormattedLabelGenerator( pattern, format, true, false );
    }

    /**
     * @param pattern the label pattern
     * @param format the format of the values
     * @return a generator of the sums up to each item
     */
    public static CategoryItemLabelGenerator getCumulativeInstance( String pattern, NumberFormat format ) {
        return new FormattedLabelGenerator( pattern, format, false, true );
    }

    /**
     * @param pattern the label pattern
     * @param format the format of the shares
     * @return a generator of the shares of the sums up to each item
     */
    public static CategoryItemLabelGenerator getPercentCumulativeInstance( String pattern, NumberFormat format ) {
        return new FormattedLabelGenerator( pattern, format, true, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object[] createItemArray( CategoryDataset dataset, int row, int column ) {
        // The other entries of the array stay as the standard generator made them.
        Object[] result = super.createItemArray( dataset, row, column );
        Number value = dataset.getValue( row, column );
        // A null item value, or neither option, keeps the standard text.
        if( value != null && (percent || cumulative) ) {
            double v = value.doubleValue();
            if( cumulative ) {
                v = 0;
                // Rows 0 to row are added and null values count as 0: for column values 2, 3 and 5
                // the sum at row 1 is 5.
                for( int r = 0; r <= row; r++ ) {
                    Number n = dataset.getValue( r, column );
                    v += n == null ? 0 : n.doubleValue();
                }
            }
            if( percent ) {
                double total = DataUtilities.calculateColumnTotal( dataset, column );
                // A zero total gives 0 rather than a division by zero; otherwise the share is a
                // fraction, so 5 of a total of 10 becomes 0.5, which a percent format shows as
                // 50%.
                v = total == 0 ? 0 : v / total;
            }
            // The given format is applied to the sum or share.
            result[2] = getNumberFormat().format( v );
        }
        return result;
    }
}
