package com.inet.report.event;

import com.inet.report.ReportElement;

import java.util.EventObject;

/**
 * A Event that passes information about events of the Engine or ReportElement. It also contains
 * the Engine or ReportElement itself.
 *
 */
public class ReportEvent extends EventObject
{
    private static final long serialVersionUID = -3755281359435414958L;

    /**
     * Same object as the event source, cast once so callers need no cast.
     */
    private ReportElement     report;

    /**
     * Null when the event is built with the one-argument constructor. The same holds for key.
     */
    private Object            data;

    private String            key;

    /**
     * Sets the report for the ReportEvent.
     *
     * @param source the report to where the event belongs.
     * @param data   additional information about the event
     * @param key    of the information
     */
    public ReportEvent( Object source, Object data, String key )
    {
        this( source );
        this.report = (ReportElement)source;
        this.data = data;
        this.key = key;
    }

    /**
     * Sets the report for the ReportEvent.
     *
     * @param source the report to where the event belongs.
     */
    public ReportEvent( Object source )
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super( source );
        // Throws ClassCastException if source is not a ReportElement.
        this.report = (ReportElement)source;
    }

    /**
     * @return the Report without the need to do a cast.
     */
    public ReportElement getReport()
    {
        return report;
    }

    /**
     * @return additional data send in the event.
     */
    public Object getData()
    {
        return this.data;
    }

    /**
     * @return the key, that defines the data.
     */
    public String getKey()
    {
        return this.key;
    }

}
