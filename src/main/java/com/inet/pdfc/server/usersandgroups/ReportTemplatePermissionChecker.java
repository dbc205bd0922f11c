/*
 * Permits executing exactly one report, the bundled PDFC report template, which it identifies by
 * comparing URLs. Every other execute check and every location check is refused by returning
 * false.
 */
package com.inet.pdfc.server.usersandgroups;

import com.inet.pdfc.presenter.BasePresenter;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;

import java.net.URL;

/**
 * {@link PluginPermissionChecker} used to allow each user to use the report template
 * 
 */
public class ReportTemplatePermissionChecker implements PluginPermissionChecker {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkExecutePermission( final URL reportLocation ) throws AccessDeniedException {
        // Any other URL, including null, does not equal the class loader's URL for the template
        // and falls through to false.
        if ( BasePresenter.class.getResource( "/com/inet/pdfc/presenter/PDFCReport.rpt" ).equals( reportLocation ) ) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkReportLocation( final URL reportLocation ) throws AccessDeniedException {
        return false;
    }
}
