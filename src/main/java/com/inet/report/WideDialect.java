package com.inet.report;

/**
 * A {@link SqlDialect} with its own maximum name length.
 */
public class WideDialect extends SqlDialect
{
    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxNameLength()
    {
        // The maximum name length this dialect reports.
        return 256;
    }

}
