package com.inet.pdfc.comparisonapi.model;

/**
 * An answer of the comparison API, sent as JSON or as HTML.
 */
public interface OutputElement
{
    /**
     * @return the head cells of an HTML table row for this element
     */
    String htmlHead();

    /**
     * @return the cells of an HTML table row with the values of this element
     */
    String toHTML();
}
