/*
 * Reuses the whole-number input but swaps in a general number format, so fractional values such as
 * 2.5 are accepted.
 */
package com.inet.swing.configuration.renderer;

import com.inet.swing.configuration.util.DataFactory;

import java.text.NumberFormat;

/**
 * An input for a decimal number.
 */
public class FloatNumberRenderer extends FixNumberRenderer {

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     * @param noLabel true to leave out the label
     */
    public FloatNumberRenderer( String propertyKey, DataFactory dataFactory, boolean noLabel ) {
        super( propertyKey, dataFactory, noLabel );
    }

    @Override
    protected NumberFormat createFormat() {
        NumberFormat format = NumberFormat.getNumberInstance();
        // As for whole numbers, grouping is off, so 1234.5 carries no thousands separator.
        format.setGroupingUsed( false );
        return format;
    }
}
