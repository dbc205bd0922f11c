/*
 * Serves the comparison web UI under /comparison. The constructor registers the service methods
 * the Angular client calls, three of which share the given connection registry, and handleGet
 * answers page requests. Image paths and .html files are served straight from the client resource
 * folder. Every other GET must first pass the trial-license client limit for the remote address;
 * it then renders the pdfc.html template with the module name in the client's locale, the PWA
 * flags and the app script, and adds the configuration scripts only when that plugin is loaded.
 */
package com.inet.pdfc.webgui;

import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.server.TrialLicenseClientLimitChecker;
import com.inet.pdfc.webgui.server.handler.AddDocumentHandler;
import com.inet.pdfc.webgui.server.handler.CancelComparisonHandler;
import com.inet.pdfc.webgui.server.handler.CleanupProfileHandler;
import com.inet.pdfc.webgui.server.handler.CloseComparisonHandler;
import com.inet.pdfc.webgui.server.handler.CreateProfileHandler;
import com.inet.pdfc.webgui.server.handler.DeleteComparisonHandler;
import com.inet.pdfc.webgui.server.handler.DeleteProfileHandler;
import com.inet.pdfc.webgui.server.handler.DuplicateProfileHandler;
import com.inet.pdfc.webgui.server.handler.ExportProfileHandler;
import com.inet.pdfc.webgui.server.handler.GetComparisonListHandler;
import com.inet.pdfc.webgui.server.handler.GetComparisonStateHandler;
import com.inet.pdfc.webgui.server.handler.GetProfileHandler;
import com.inet.pdfc.webgui.server.handler.GetProfileListHandler;
import com.inet.pdfc.webgui.server.handler.GetSettingsHandler;
import com.inet.pdfc.webgui.server.handler.GetViewOptionsHandler;
import com.inet.pdfc.webgui.server.handler.ImportProfileHandler;
import com.inet.pdfc.webgui.server.handler.LoadComparisonHandler;
import com.inet.pdfc.webgui.server.handler.PublishProfileHandler;
import com.inet.pdfc.webgui.server.handler.RenameComparisonHandler;
import com.inet.pdfc.webgui.server.handler.RenameProfileHandler;
import com.inet.pdfc.webgui.server.handler.ReportHandler;
import com.inet.pdfc.webgui.server.handler.SaveProfileHandler;
import com.inet.pdfc.webgui.server.handler.SaveViewOptionsHandler;
import com.inet.pdfc.webgui.server.handler.SetProfileHandler;
import com.inet.pdfc.webgui.server.handler.StartComparisonHandler;
import com.inet.pdfc.webgui.server.handler.StopComparisonHandler;
import com.inet.pdfc.webgui.server.handler.UpdateProfileHandler;
import com.inet.pdfc.webgui.server.handler.UploadDocumentHandler;
import com.inet.pdfc.webgui.server.handler.UploadProfileHandler;
import com.inet.pdfc.webgui.server.websocket.ConnectionRegistry;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the comparison UI
 */
public class ComparisonServlet extends ConfigAngularApplicationServlet
{
    public ComparisonServlet(ConnectionRegistry connectionRegistry)
    {
        // The base path given here must match the one returned by getPathSpec, because getPath()
        // later builds resource and error URLs from it.
        super("/comparison");
        // Runs the inherited initialisation before any service method is added, so each
        // addServiceMethod call below works on an initialised servlet.
        super.init();
        // Each handler becomes a named service method of this servlet; only the close, stop and
        // cancel handlers receive the connection registry.
        addServiceMethod(new GetComparisonStateHandler());
        addServiceMethod(new CloseComparisonHandler(connectionRegistry));
        addServiceMethod(new GetProfileHandler());
        addServiceMethod(new PublishProfileHandler());
        addServiceMethod(new StopComparisonHandler(connectionRegistry));
        addServiceMethod(new UploadDocumentHandler());
        addServiceMethod(new AddDocumentHandler());
        addServiceMethod(new SetProfileHandler());
        addServiceMethod(new LoadComparisonHandler());
        addServiceMethod(new CancelComparisonHandler(connectionRegistry));
        addServiceMethod(new DeleteComparisonHandler());
        addServiceMethod(new DeleteProfileHandler());
        addServiceMethod(new RenameProfileHandler());
        addServiceMethod(new StartComparisonHandler());
        addServiceMethod(new ImportProfileHandler());
        addServiceMethod(new UploadProfileHandler());
        addServiceMethod(new UpdateProfileHandler());
        addServiceMethod(new CleanupProfileHandler());
        addServiceMethod(new RenameComparisonHandler());
        addServiceMethod(new CreateProfileHandler());
        addServiceMethod(new GetProfileListHandler());
        addServiceMethod(new DuplicateProfileHandler());
        addServiceMethod(new GetViewOptionsHandler());
        addServiceMethod(new ReportHandler());
        addServiceMethod(new GetSettingsHandler());
        addServiceMethod(new SaveProfileHandler());
        addServiceMethod(new SaveViewOptionsHandler());
        addServiceMethod(new ExportProfileHandler());
        addServiceMethod(new GetComparisonListHandler());
    }

    @Override
    public String getPathSpec()
    {
        // Must stay equal to the path passed to the super constructor.
        return "/comparison";
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String path,
                              HashMap<String, String> additionalData ) throws IOException
    {
        // static resources (images, html pages)
        if( path != null && (path.trim().startsWith( "images/" ) || path.trim().endsWith( ".html" )) )
        {
            // The resource is looked up relative to this class's package under client/, so
            // "images/logo.png" resolves to client/images/logo.png next to the class.
            AngularContentService.serveStaticContent( request, response, getClass().getResource( "client/" + path ),
                                                      additionalData, getPath(), false );
            // Returning here skips the trial-license check, so images and HTML pages still load
            // even when the client limit has been reached.
            return;
        }

        try
        {
            // For Trial licenses ensure that only allowed number of clients access the UI
            TrialLicenseClientLimitChecker.throwIfExceedsClientLimit( request.getRemoteAddr() );
        }
        catch( PdfcException ex )
        {
            // A client over the limit gets the error page in place of the UI, and no template is
            // served.
            AngularContentService.handleError( request, response, path, getPath(), null, ex );
            return;
        }

        // The module is built on the pdfc.html template and mounted at this servlet's path.
        ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "client/pdfc.html" ) );
        // The bundle follows the locale stored for the current request thread, so the module name
        // appears in the client's language.
        ResourceBundle resources = ResourceBundle.getBundle( "com.inet.pdfc.webgui.i18n.pdfc", ClientLocale.getThreadLocale() );
        metaData.setName( resources.getString( "pdfcModuleName" ) );
        metaData.setPWAEnabled( true );
        metaData.setShowPwaPrompt( true );
        metaData.addJsPath( "pdfc.app.js" );
        // The configuration scripts are added only when the "configuration" plugin is loaded;
        // otherwise the page loads only pdfc.app.js.
        if( ServerPluginManager.getInstance().isPluginLoaded( "configuration" ) )
        {
            metaData.addJsPath( "configApp.js" );
            metaData.addJsPath( "configAppExtras.js" );
        }
        // Renders the template with the collected metadata; after this the response is complete.
        AngularContentService.serveTemplate( request, response, null, metaData );
    }
}
