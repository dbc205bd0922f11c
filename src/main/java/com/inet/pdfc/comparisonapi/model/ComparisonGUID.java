/*
 * Output element holding a comparison ID as text; toHTML returns that text alone, without the td
 * cell that the inherited toHTML would put around it.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;

/**
 * The ID of a comparison
 */
@JsonData
public class ComparisonGUID extends DefaultOutputElement
{
    private String guid;

    /**
     * @param guid the ID of the comparison
     */
    public ComparisonGUID( String guid )
    {
        this.guid = guid;
    }

    @Override
    public String toHTML()
    {
        return guid;
    }
}
