package com.inet.report.event;

import com.inet.report.ReportEngine;

import java.net.URL;

/**
 * Report Source Object
 *
 */
public class ReportSource
{
    /**
     * All fields are final and stored as given. None is checked for null.
     */
    private final ReportEngine report;

    private final URL url;

    private final long lastModified;

    /**
     * Constructor
     *
     * @param report the report
     * @param url the url
     * @param lastModified the date when the source was last modified
     */
    public ReportSource( ReportEngine report, URL url, long lastModified )
    {
        this.report = report;
        this.url = url;
        this.lastModified = lastModified;
    }

    /**
     * @return the report
     */
    public ReportEngine getReport()
    {
        return report;
    }

    /**
     * @return the Url
     */
    public URL getUrl()
    {
        return url;
    }

    /**
     * @return the last modified value
     */
    public long getLastModified()
    {
        return lastModified;
    }

}
