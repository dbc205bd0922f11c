package com.inet.report.event;

import com.inet.report.ReportEngine;

import java.net.URL;

/**
 * A listener for report URLs.
 *
 */
public interface ReportUrlListener
{

    /**
     * Called with the URL of a report.
     *
     * @param report the engine of the report
     * @param url    the url
     */
    public abstract void handleUrl( ReportEngine report, URL url );

}
