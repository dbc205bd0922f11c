package com.inet.report.cache;

import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;

import java.util.Properties;

/**
 * A interface to connect the report cache with report system
 * 
 */
public interface CacheReportFactory {
    /**
     * Create a instance of a report to render the data.
     * 
     * @param props The properties
     * @return The report instance
     * @throws ReportException2 If a error occurred while creating the report instnace.
     */
    public ReportEngine createReport(Properties props) throws ReportException2;

    /**
     * Create a key for this properties.
     * 
     * @param props The properties
     * @return The key
     * @throws ReportException2 If a error occurred while creating the report key.
     */
    public ReportCacheKey createKey(Properties props) throws ReportException2;
}
