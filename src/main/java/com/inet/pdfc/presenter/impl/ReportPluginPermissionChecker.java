package com.inet.pdfc.presenter.impl;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;

import java.net.URL;

/**
 * Plugin permission checker that only accepts the PDFCReport.rpt report file
 */
public class ReportPluginPermissionChecker implements PluginPermissionChecker
{

    /**
     * Checks whether the URL points to the PDFCReport.rpt report file
     */
    public boolean checkExecutePermission( URL url ) throws AccessDeniedException
    {
        // Accepts any location, such as the classpath or persistence, as long as the URL string
        // ends with "/PDFCReport.rpt". A null URL is refused.
        return url != null && url.toString().endsWith( "/PDFCReport.rpt" );
    }

    /**
     * Checks whether the URL points to the PDFCReport.rpt report file
     */
    public boolean checkReportLocation( URL url ) throws AccessDeniedException
    {
        // Uses the same rule as the execute check, so both checks accept the same report files.
        return url != null && url.toString().endsWith( "/PDFCReport.rpt" );
    }

}
