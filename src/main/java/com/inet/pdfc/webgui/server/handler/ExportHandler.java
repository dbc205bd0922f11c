/*
 * Streams a stored comparison result to the client, either as a PNG preview or as a PDF download.
 * exportComparison reads the "guid" and "preview" parameters and looks up the comparison through
 * the PersistenceFactory plugin. It then copies five boolean request flags onto the result's
 * Settings and builds an ExportSetting from the paper size and "documents" parameters. The content
 * type and format are chosen before ServerUtil.exportComparePersistence writes the body to the
 * response output stream. invoke casts its input and delegates to exportComparison.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.pdfc.webgui.server.PDFCClientException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * {@link ServiceMethod} to export a comparison.
 *
 */
public class ExportHandler extends ServiceMethod<Void, Void> {

    @Override
    public String getMethodName() {
        return "export";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    /**
     * Export the comparison.
     * 
     * @param httpRequest the request
     * @param httpResponse the response
     * @param dummy not used
     * @return null
     * @throws IOException if something is wrong
     */
    public Void exportComparison( HttpServletRequest httpRequest, HttpServletResponse httpResponse, Void dummy )
            throws IOException {
        GUID guid = GUID.valueOf( httpRequest.getParameter( "guid" ) );
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other
        // value selects the PDF branch.
        boolean preview = Boolean.parseBoolean( httpRequest.getParameter( "preview" ) );

        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        ComparePersistence persistence = persistenceFactory.getPersistence( guid );

        if (persistence == null) {
            throw new PDFCClientException( "guid.notfound", guid );
        }


        ResultModel result = persistence.getResult();
        // A comparison that exists but has no result model cannot be exported, so the client gets
        // the "guid.noresult" message.
        if (result == null) {
            throw new PDFCClientException( "guid.noresult", guid );
        }
        Settings settings = result.getSettings();

        // Each flag is parsed with Boolean.parseBoolean, so an absent parameter turns the listed
        // settings off rather than leaving them as they were; for example, omitting "comments"
        // disables Settings.EXPORT.COMMENTS.
        settings.setEnabled(
                Boolean.parseBoolean( httpRequest.getParameter( "headerandfooter" ) ),
                new VisibilitySetting[]{ Settings.EXPORT.HEADER, Settings.EXPORT.FOOTER } );
        settings.setEnabled(
                Boolean.parseBoolean( httpRequest.getParameter( "scalepage" ) ),
                new VisibilitySetting[]{ Settings.EXPORT.SCALETOPAGEHEIGHT } );
        settings.setEnabled(
                Boolean.parseBoolean( httpRequest.getParameter( "hidewithoutdiffs" ) ),
                new VisibilitySetting[]{ Settings.OPTION.ONLYPAGESWITHDIFFS } );
        settings.setEnabled(
                Boolean.parseBoolean( httpRequest.getParameter( "comments" ) ),
                new VisibilitySetting[]{ Settings.EXPORT.COMMENTS } );
        settings.setEnabled(
                Boolean.parseBoolean( httpRequest.getParameter( "outlinemarker" ) ),
                new VisibilitySetting[]{ Settings.METAOPTION.ALLOUTLINEMARKER } );

        ExportSetting exportSettings = new ExportSetting();
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric paper size,
        // and this unchecked exception leaves the method.
        exportSettings.setPaperWidth( Integer.parseInt( httpRequest.getParameter( "paperwidth" ) ) );
        exportSettings.setPaperHeight( Integer.parseInt( httpRequest.getParameter( "paperheight" ) ) );
        exportSettings.setExportPage( ExportSetting.ExportPage.getValue( httpRequest.getParameter( "documents" ) ) );

        // The preview renders a single page: start and end page are both 0.
        if (preview) {
            httpResponse.setContentType( "image/png" );
            exportSettings.setExportFormat( ExportSetting.ExportFormat.PNG );
            exportSettings.setStartPage( 0 );
            exportSettings.setEndPage( 0 );
        } else {
            httpResponse.setContentType( "application/pdf" );
            exportSettings.setExportFormat( ExportSetting.ExportFormat.PDF );
            // Only the PDF download gets a content-disposition header, with the file name from
            // ServerUtil.getFileName and a ".pdf" extension.
            httpResponse.setHeader( "content-disposition", "filename=\"" + ServerUtil.getFileName( persistence, ".pdf" ) + "\"" );
        }
        // The export writes straight into the response stream, using both the per-request export
        // settings and the flag-adjusted result settings.
        ServerUtil.exportComparePersistence( persistence, httpResponse.getOutputStream(), exportSettings, settings );

        // The body is already written, so there is nothing to return.
        return null;
    }

    @Override
    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object input ) throws IOException {
        return exportComparison( request, response, (Void)input );
    }

}
