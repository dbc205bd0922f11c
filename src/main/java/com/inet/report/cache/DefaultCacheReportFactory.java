/*
 * Builds report engines and cache keys from request properties. createReport adds an engine to a
 * CompositeReport when one is stored in the properties under its class; otherwise it runs a new
 * engine for the export format. createKey derives the key from the report name, the cached query
 * string without export_fmt, the format, and a generation read from vgen when that is a user key.
 */
package com.inet.report.cache;

import com.inet.lib.core.OS;
import com.inet.report.CompositeReport;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException2;
import com.inet.report.ReportParameters;

import java.util.Properties;

/**
 * The default factory to connet the report cache with the report system.
 * 
 */
public class DefaultCacheReportFactory implements CacheReportFactory
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ReportEngine createReport( Properties props ) throws ReportException2
    {
        String exportFormat = props.getProperty( "export_fmt" );
        CompositeReport subreports = (CompositeReport)props.get( CompositeReport.class );
        if( subreports != null )
        {
            props.remove( CompositeReport.class );
            return subreports.addEngine( props.getProperty( "report" ) );
        }
        ReportEngine re = new ReportEngine( exportFormat );
        ReportEnvironment.runReport( null, re, props, null, null, false );
        return re;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportCacheKey createKey( Properties props ) throws ReportException2
    {
        String exportFormat = props.getProperty( "export_fmt" );
        // Cloned so that removing export_fmt and lowercasing the name leave the caller's
        // properties unchanged.
        Properties p = (Properties)props.clone();
        p.remove( "export_fmt" );
        long dbGen = 0;
        if( ReportParameters.isUserKey( "vgen" ) )
        {
            // A non-numeric vgen value throws NumberFormatException.
            dbGen = Long.valueOf( p.getProperty( "vgen", "0" ) ).longValue();
        }
        String reportName = p.getProperty( "report" );
        String parameter = null;
        if( reportName != null )
        {
            parameter = "report";
        }
        else
        {
            parameter = "reports";
            reportName = p.getProperty( parameter );
        }
        // On Windows, names that differ only in case map to one key, because the name is
        // lowercased in both the key and the query string.
        if( reportName != null && OS.isWindows() )
        {
            reportName = reportName.toLowerCase();
            p.setProperty( parameter, reportName );
        }
        return new ReportCacheKey( reportName, new ReportParameters( p ).getCachedQueryString(), exportFormat, dbGen );
    }

}
