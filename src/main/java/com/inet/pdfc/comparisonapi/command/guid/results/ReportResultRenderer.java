/*
 * Exports a finished comparison as a report file written straight into the response stream.
 * renderResult first honours exportbydiff and loads the current user's settings. applySettings
 * then fills the export setting and user settings from the request. Content type and file name are
 * set from the chosen export format, and the export is streamed. renderResult returns null on
 * every path, so the body is the exported file rather than an OutputElement. Subclasses change the
 * export by overriding applySettings while keeping the header and streaming steps.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIHelper;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputFormat;
import com.inet.pdfc.comparisonapi.server.RequestParameterParser;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Render REST-API:
 * <ul>
 * <li>Get:
 * <li>server path: server:port/pdfc/comparison/[GUID]/result/REPORT</li>
 * <li>Parameters:
 * <ul>
 * <li>optional: "reportformat"
 * <li>optional: "detailed": [ "true", "false" ]
 * <li>optional: "profile": [ "true", "false" ]
 * <li>optional: "password": Base64(password), pdf password if needed
 * <li>optional: "exportbydiff": [ "true", "false" ] - default false, if true nothing is returned if there are no differences
 * </ul>
 * </ul>
 *
 */
public class ReportResultRenderer extends AbstractResultRenderer {

    /**
     * return basic type
     */
    @Override
    public ResultType getType() {
        return ResultType.REPORT;
    }

    @Override
    OutputElement renderResult( HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                ComparePersistence persistence, OutputFormat asJSON ) throws IOException {

        final ExportSetting setting = new ExportSetting();

        final RequestParameterParser parser = new RequestParameterParser( req );

        // A missing parameter parses as false, so the no-difference shortcut applies only when
        // exportbydiff is true in some letter case.
        final boolean exportbydiff = Boolean.parseBoolean( parser.getParameter( "exportbydiff" ) );
        // With exportbydiff set and no result or zero differences, null is returned before any header or body
        // is written, so the response stays empty.
        if( exportbydiff && ( persistence.getResult() == null || persistence.getResult().getDifferencesCount( true ) == 0 ) ) {
            ComparisonAPIPlugin.LOGGER.debug( req.getSession().getId() + " for api call result " + getType()
                    + " has no difference" );
            return null;
        }

        final UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // The settings start from the current user's stored settings, and applySettings then lays
        // the request's flags over them for this export.
        final UserSettingsImpl settings = new UserSettingsImpl( user.getID() );

        applySettings( setting, parser, settings );

        // Content type and file name go into the headers before the output stream is written, and
        // both come from the export format that applySettings chose.
        resp.setContentType( setting.getExportFormat().getMimeType() );
        resp.setHeader( "content-disposition", "filename=\""
                + ServerUtil.getFileName( persistence, setting.getExportFormat().getFileSuffix() ) + "\"" );
        // An empty result is only logged; the export still runs with whatever the persistence
        // holds.
        if( persistence.getResult() == null ) {
            if( ComparisonAPIPlugin.LOGGER.isDebug() ) {
                ComparisonAPIPlugin.LOGGER.debug( req.getSession().getId() + " result is empty!" );
            }
        }

        ServerUtil.exportComparePersistence( persistence, resp.getOutputStream(), setting, settings );

        return null;
    }

    /**
     * Checks the four report parameters; a null return makes canHandle answer false.
     */
    private String buildQuery( HttpServletRequest req ) {
        RequestParameterParser parser = new RequestParameterParser( req );
        return ComparisonAPIHelper.checkGetParameters( parser,
                                                       "reportformat;optional",
                                                       "detailed;optional",
                                                       "profile;optional",
                                                       "exportbydiff;optional" );
    }

    @Override
    public Boolean canHandle( HttpServletRequest request, GUID comparisonGUID, List<String> paramList ) {
        String query = buildQuery( request );
        return query != null;
    }

    void applySettings( ExportSetting setting, RequestParameterParser parser, Settings settings ) {
        // The format name is built by putting report before the raw parameter, so a missing
        // reportformat passes the text reportnull to getReportFormat.
        setting.setExportFormat(
                                 ExportSetting.ExportFormat.getReportFormat( "report" + parser.getParameter( "reportformat" ) ) );
        final String password = parser.getParameter( "password" );
        if( password != null ) {
            setting.setOwnerPass( new String( Base64.getDecoder().decode( password ) ) );
        }
        // Detailed and profile are applied only when present, and their values go through
        // Boolean.parseBoolean, so anything but true, in any case, sets false.
        final String detailed = parser.getParameter( "detailed" );
        if( detailed != null ) {
            setting.setReportDetailed( Boolean.parseBoolean( detailed ) );
        }
        final String profile = parser.getParameter( "profile" );
        if( profile != null ) {
            setting.setReportAppendSetting( Boolean.parseBoolean( profile ) );
        }
    }

}
