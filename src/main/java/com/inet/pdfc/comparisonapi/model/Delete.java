/*
 * Output element reporting whether a deletion succeeded, shown as a single deleted column in HTML.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;

/**
 * The answer to the deletion of a comparison
 */
@JsonData
public class Delete extends DefaultOutputElement
{
    private boolean deleted;

    /**
     * @param deleted true if the comparison is deleted
     */
    public Delete( boolean deleted )
    {
        this.deleted = deleted;
    }
}
