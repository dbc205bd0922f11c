/*
 * Renders a finished comparison as a PDF export. It inherits the report rendering flow and
 * replaces only how the export and user settings are filled from request parameters. applySettings
 * changes page layout, password and the user settings only for parameters that are present,
 * leaving the rest as they were. canHandle accepts a request when the parameter check over the
 * listed names yields a non-null query.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.server.RequestParameterParser;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.server.model.ExportSetting;

import java.util.Base64;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Render REST-API:
 * <ul>
 * <li>Get:
 * <li>server path: server:port/pdfc/comparison/[GUID]/result/PDF</li>
 * <li>Parameters:
 * <ul>
 * <li>optional: "pageformat"
 * <li>optional: "orientation"
 * <li>optional: "onlyside"
 * <li>optional: "password": Base64(password), a pdf password if needed
 * <li>optional: "headerandfooter": [ "true", "false" ] - default Settings
 * <li>optional: "fittopage": [ "true", "false" ] - default Settings
 * <li>optional: "onlydifferent": [ "true", "false" ] - default Settings
 * <li>optional: "comments": [ "true", "false" ] - default Settings
 * <li>optional: "exportbydiff": [ "true", "false" ] - default false, if true nothing is returned if there are no differences
 * </ul>
 * </ul>
 *
 */
public class PdfResultRenderer extends ReportResultRenderer {

    /**
     * return Basic Type of PDF
     */
    @Override
    public ResultType getType() {
        return ResultType.PDF;
    }

    /**
     * Private, so it does not replace the report's own buildQuery; the canHandle override below is
     * what makes this list apply to PDF requests, and a null return from the check makes it answer
     * false.
     */
    private String buildQuery( HttpServletRequest req ) {
        RequestParameterParser parser = new RequestParameterParser( req );
        return ComparisonAPIHelper.checkGetParameters( parser,
                                                       "comments;optional",
                                                       "pageformat;optional",
                                                       "orientation;optional",
                                                       "onlyside;optional",
                                                       "headerandfooter;optional",
                                                       "fittopage;optional",
                                                       "onlydifferent;optional",
                                                       "exportbydiff;optional" );
    }

    @Override
    void applySettings( ExportSetting setting, RequestParameterParser parser, Settings settings ) {
        // Each layout value is applied only when its parameter is present and is mapped through
        // the ExportSetting enum lookups, e.g. with no orientation parameter the setting keeps its
        // current orientation.
        final String format = parser.getParameter( "pageformat" );
        if( format != null ) {
            setting.setPageFormat( ExportSetting.PageFormat.getValue( format ) );
        }
        final String orientation = parser.getParameter( "orientation" );
        if( orientation != null ) {
            setting.setOrientation( ExportSetting.Orientation.getValue( orientation ) );
        }
        final String onlySide = parser.getParameter( "onlyside" );
        if( onlySide != null ) {
            setting.setExportPage( ExportSetting.ExportPage.getValue( onlySide ) );
        }
        final String password = parser.getParameter( "password" );
        if( password != null ) {
            // The password arrives Base64 encoded and is decoded with the platform default charset
            // before being stored as owner password; malformed Base64 makes the decoder throw
            // IllegalArgumentException.
            setting.setOwnerPass( new String( Base64.getDecoder().decode( password ) ) );
        }
        final String headerAndFooter = parser.getParameter( "headerandfooter" );
        if( headerAndFooter != null ) {
            // Header and footer are switched together by one flag; any value other than true, in
            // any case, disables both, e.g. headerandfooter=yes turns them off.
            settings.setEnabled( Boolean.parseBoolean( headerAndFooter ),
                                 new VisibilitySetting[] { Settings.EXPORT.HEADER, Settings.EXPORT.FOOTER } );
        }
        final String fittopage = parser.getParameter( "fittopage" );
        if( fittopage != null ) {
            settings.setEnabled( Boolean.parseBoolean( fittopage ),
                                 new VisibilitySetting[] { Settings.EXPORT.SCALETOPAGEHEIGHT } );
        }
        final String onlyDifferent = parser.getParameter( "onlydifferent" );
        if( onlyDifferent != null ) {
            settings.setEnabled( Boolean.parseBoolean( onlyDifferent ),
                                 new VisibilitySetting[] { Settings.OPTION.ONLYPAGESWITHDIFFS } );
        }

        final String comments = parser.getParameter( "comments" );
        // Only an explicit false, in any case, changes the comments setting, and then it turns
        // comments off; any other value, including true, leaves the user setting as it is.
        if( "false".equalsIgnoreCase( comments ) ) {
            settings.setEnabled( Boolean.parseBoolean( comments ),
                                 new VisibilitySetting[] { Settings.EXPORT.COMMENTS } );
        }
    }

    @Override
    public Boolean canHandle( HttpServletRequest request, GUID comparisonGUID, List<String> paramList ) {
        String query = buildQuery( request );
        return query != null;
    }

}
