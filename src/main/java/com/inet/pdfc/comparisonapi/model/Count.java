/*
 * Output element pairing a comparison ID with its number of differences; the inherited HTML output
 * shows the two fields as columns.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The number of differences of a comparison
 */
@JsonData
public class Count extends DefaultOutputElement
{
    private String guid;

    private int differences;

    /**
     * @param differences the number of differences
     * @param guid the ID of the comparison
     */
    public Count( int differences, GUID guid )
    {
        // Kept as its string form; a null guid throws here.
        this.guid = guid.toString();
        this.differences = differences;
    }
}
