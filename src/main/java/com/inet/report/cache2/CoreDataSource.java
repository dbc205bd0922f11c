package com.inet.report.cache2;

import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;

import java.io.IOException;

/**
 * Interface to use a core cache for a report
 */
public interface CoreDataSource
{
    /**
     * Loads the core data into a report engine.
     *
     * @param engine the report engine
     * @throws ReportException2 if loading failed
     */
    public void loadInto( ReportEngine2<?> engine ) throws ReportException2;

    /**
     * Reads properties stored to the store
     *
     * @param name the entry name
     * @return the loaded properties
     * @throws IOException if property reading failed
     */
    CoreDataUtils.OrderedProperties readProperties( String name ) throws IOException;

    /**
     * Closes all resources opened by the instance to read the core data.
     */
    public void close();
}
