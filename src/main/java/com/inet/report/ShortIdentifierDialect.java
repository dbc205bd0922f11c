package com.inet.report;

/**
 * This dialect overwrites the length.
 */
public class ShortIdentifierDialect extends SqlDialect
{

    /*
     * (non-Javadoc)
     * @see com.inet.report.SqlDialect#getMaxIdentifierLength()
     */
    @Override
    public int getMaxIdentifierLength()
    {
        // Names longer than 32 characters exceed this dialect's limit.
        return 32;
    }
}
