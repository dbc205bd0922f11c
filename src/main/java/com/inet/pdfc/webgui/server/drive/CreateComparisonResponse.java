/*
 * Carries the address of a newly created comparison back to the client as data with a single url
 * field.
 */
package com.inet.pdfc.webgui.server.drive;

import com.inet.annotations.JsonData;

/**
 * The address of a comparison that was created from files of the drive.
 */
@JsonData
public class CreateComparisonResponse
{
    private String url;

    /**
     * @param url the address of the comparison page
     */
    public CreateComparisonResponse( String url )
    {
        this.url = url;
    }
}
