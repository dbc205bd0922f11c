/*
 * Reports as JSON whether a comparison is published, whether the publication is for one time only,
 * and the link by which other users open it.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The publication state of a comparison and its link for other users
 */
@JsonData
public class Publish extends DefaultOutputElement
{
    private boolean published;

    private boolean onetime;

    private String url;

    /**
     * @param published true if the comparison is published
     * @param guid the ID of the comparison
     * @param request the request, for the link
     * @param onetime true for a publication for one time
     */
    public Publish( boolean published, GUID guid, HttpServletRequest request, boolean onetime )
    {
        this.published = published;
        this.onetime = onetime;
        // The url stays null for an unpublished comparison, so no link is given then.
        if( published )
        {
            // The link is the server address and context path as seen through a proxy, followed by
            // "/comparison/" and the GUID of the comparison.
            url = ProxyHttpServletRequest.getHttpServerPort( request ) + ProxyHttpServletRequest.getContextPath( request ) + "/comparison/" + guid;
        }
    }
}
