package com.inet.report.event;

/**
 * A listener for report sources.
 *
 */
public interface ReportSourceListener
{

    /**
     * Called with a report source.
     *
     * @param source the source of the report
     */
    public abstract void handleSource( ReportSource source );

}
