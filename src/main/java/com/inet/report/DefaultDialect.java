package com.inet.report;

/**
 * Dialect without database specific changes.
 */
public class DefaultDialect extends SqlDialect
{

    /**
     * The class adds nothing to SqlDialect, so all behaviour is the base default.
     */
    private static final long serialVersionUID = 6725775457233911325L;
}
