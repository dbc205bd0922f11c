package com.inet.report;

/**
 * Supplies the expression on which the values of the parent of a cascading prompt are filtered.
 */
public interface FieldValueProvider
{

    /**
     * Returns the expression for the WHERE clause of a cascading prompt.
     *
     * @return the expression, or null
     */
    public String getProviderValue();

}
