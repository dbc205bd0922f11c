/*
 * Declares a serializable subclass of SqlDialect that adds nothing but its own serial version.
 */
package com.inet.report;

/**
 * A JDBC data source whose rows are always read from the database: the data cache is left out for it, for data that
 * changes between two executions.
 */
public class UncachedDataFactory extends SqlDialect
{
    private static final long serialVersionUID = 1L;
}
