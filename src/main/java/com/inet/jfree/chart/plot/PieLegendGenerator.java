/*
 * Produces pie legend text from the section key, followed by the section value, its share of the
 * dataset total, or both, depending on a numeric mode. Each number is formatted with its own
 * NumberFormat and set off by two spaces. The generator plugs into the pie plot as a section label
 * generator and supplies plain strings only.
 */
package com.inet.jfree.chart.plot;

import java.text.AttributedString;
import java.text.NumberFormat;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

/**
 * Generates the legend labels of a pie: the section name, followed by its amount, its percentage or both.
 */
public class PieLegendGenerator implements PieSectionLabelGenerator {

    /**
     * Only 1 and 3 add the amount and only 2 and 3 add the percentage; any other value yields the
     * bare key.
     */
    private final int mode;

    private final NumberFormat amountFormat;

    /**
     * Is given a fraction such as 0.25, so it needs a percent-style format to show 25%.
     */
    private final NumberFormat percentFormat;

    /**
     * Creates a generator.
     * @param mode 0 name, 1 name and amount, 2 name and percentage, 3 name, amount and percentage
     * @param amountFormat the format of the amounts
     * @param percentFormat the format of the percentages
     */
    public PieLegendGenerator( int mode, NumberFormat amountFormat, NumberFormat percentFormat ) {
        this.mode = mode;
        this.amountFormat = amountFormat;
        this.percentFormat = percentFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateSectionLabel( PieDataset dataset, Comparable key ) {
        StringBuilder label = new StringBuilder( String.valueOf( key ) );
        Number value = dataset.getValue( key );
        // A null value adds neither number, which leaves just the key.
        if( (mode == 1 || mode == 3) && value != null ) {
            label.append( "  " ).append( amountFormat.format( value ) );
        }
        if( (mode == 2 || mode == 3) && value != null ) {
            // The total is recomputed for every label.
            double total = DatasetUtilities.calculatePieDatasetTotal( dataset );
            // For example, key A with value 25 out of a total of 100 in mode 3 gives "A  25  25%"
            // with a percent format. A zero total shows 0 instead of dividing by zero.
            label.append( "  " ).append( percentFormat.format( total == 0 ? 0 : value.doubleValue() / total ) );
        }
        return label.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributedString generateAttributedSectionLabel( PieDataset dataset, Comparable key ) {
        return null;
    }
}
