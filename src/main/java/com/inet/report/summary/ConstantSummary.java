package com.inet.report.summary;

/**
 * Summary that always returns the constant value given on creation, independent of the accumulated values.<br>
 *
 */
public class ConstantSummary extends Summary {

    /**
     * In SummaryFunctions the constant is the range length, so a range from 0 to 4 returns 4.0
     * whatever its values.
     */
    private final Double value;

    public ConstantSummary( int constant ) {
        value = Double.valueOf( constant );
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        // no need
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object result() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void reset() {
        // no need
    }

}
