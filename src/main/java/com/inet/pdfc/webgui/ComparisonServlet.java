/*
 * Serves the comparison web client under "/comparison". The constructor registers the service
 * methods the client calls, and handleGet delivers either static files or the rendered Angular
 * page. Three handlers receive the PollingObserverRegistry passed in, the same kind of registry
 * the websocket connect and disconnect events use to track observers per polling ID. Static images
 * and HTML pages are returned before the trial client limit is checked. The main page is rendered
 * only for clients within that limit.
 */
package com.inet.pdfc.webgui;

import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.server.TrialLicenseClientLimitChecker;
import com.inet.pdfc.webgui.server.handler.ClearDocumentMethod;
import com.inet.pdfc.webgui.server.handler.DeleteComparisonMethod;
import com.inet.pdfc.webgui.server.handler.DeleteProfileMethod;
import com.inet.pdfc.webgui.server.handler.DisconnectMethod;
import com.inet.pdfc.webgui.server.handler.DuplicateConfigMethod;
import com.inet.pdfc.webgui.server.handler.ExecuteComparisonMethod;
import com.inet.pdfc.webgui.server.handler.ExportHandler;
import com.inet.pdfc.webgui.server.handler.ExportConfigHandler;
import com.inet.pdfc.webgui.server.handler.GetComparisonsHandler;
import com.inet.pdfc.webgui.server.handler.UserImageHandler;
import com.inet.pdfc.webgui.server.handler.IdleHandler;
import com.inet.pdfc.webgui.server.handler.ImportProfileMethod;
import com.inet.pdfc.webgui.server.handler.VisibilitySettingsMethod;
import com.inet.pdfc.webgui.server.handler.PageImageMethod;
import com.inet.pdfc.webgui.server.handler.PreviewMethod;
import com.inet.pdfc.webgui.server.handler.PublishHandler;
import com.inet.pdfc.webgui.server.handler.PublishConfigHandler;
import com.inet.pdfc.webgui.server.handler.ReportHandler;
import com.inet.pdfc.webgui.server.handler.SaveVisibilitySettingsService;
import com.inet.pdfc.webgui.server.handler.SetPassword;
import com.inet.pdfc.webgui.server.handler.StopExecution;
import com.inet.pdfc.webgui.server.handler.TextSelectionMethod;
import com.inet.pdfc.webgui.server.handler.Unpublish;
import com.inet.pdfc.webgui.server.handler.UpdateContingentMethod;
import com.inet.pdfc.webgui.server.handler.UploadDocumentMethod;
import com.inet.pdfc.webgui.server.handler.ViewOptionsMethod;
import com.inet.pdfc.webgui.server.websocket.PollingObserverRegistry;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.ResourceBundle;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Registers the comparison client and the services used for the client.
 *
 */
public class ComparisonServlet extends ConfigAngularApplicationServlet {
  /**
   * Only DisconnectMethod, Unpublish and DeleteComparisonMethod receive the polling observer
   * registry. The other handlers are created without it.
   */
  public ComparisonServlet(PollingObserverRegistry pollingObserverRegistry) {
    // Base-class initialization runs before any service method is added.
    super("/comparison");
    init();

    // Handlers come in groups: session and document handling, then comparison and result handling,
    // then profile and configuration handling, then visibility settings.
    addServiceMethod(new UserImageHandler());

    addServiceMethod(new DisconnectMethod(pollingObserverRegistry));
    addServiceMethod(new IdleHandler());
    addServiceMethod(new PublishHandler());
    addServiceMethod(new Unpublish(pollingObserverRegistry));
    addServiceMethod(new UploadDocumentMethod());
    addServiceMethod(new ClearDocumentMethod());
    addServiceMethod(new SetPassword());
    addServiceMethod(new PreviewMethod());

    addServiceMethod(new GetComparisonsHandler());
    addServiceMethod(new DeleteComparisonMethod(pollingObserverRegistry));
    addServiceMethod(new ExecuteComparisonMethod());
    addServiceMethod(new ExportHandler());
    addServiceMethod(new ReportHandler());
    addServiceMethod(new StopExecution());
    addServiceMethod(new PageImageMethod());
    addServiceMethod(new ViewOptionsMethod());
    addServiceMethod(new UpdateContingentMethod());
    addServiceMethod(new TextSelectionMethod());

    addServiceMethod(new DeleteProfileMethod());
    addServiceMethod(new PublishConfigHandler());
    addServiceMethod(new DuplicateConfigMethod());

    addServiceMethod(new ImportProfileMethod());
    addServiceMethod(new ExportConfigHandler());

    addServiceMethod(new VisibilitySettingsMethod());
    addServiceMethod(new SaveVisibilitySettingsService());
  }

  @Override
  public String getPathSpec() {
    // Returns the same path the constructor passes to the base class.
    return "/comparison";
  }

  @Override
  public void handleGet( HttpServletRequest req, HttpServletResponse resp, String path,
                            HashMap<String, String> replacementMap ) throws IOException {
    // The trimmed path is used only for this test. For example, "images/logo.png" or "help.html"
    // take this branch, while a null path or any other path falls through to the main page.
    if( path != null && (path.trim().startsWith( "images/" ) || path.trim().endsWith( ".html" )) ) {
      // Static files are looked up as class resources under the client folder next to this class.
      AngularContentService.serveStaticContent( req, resp, getClass().getResource( "client/" + path ), replacementMap, getPath(), false );
      return;
    }

    try {
      // The limit is checked per remote address. A PdfcException means this address is over the
      // trial license's client limit, and the error page is served instead of the client.
      TrialLicenseClientLimitChecker.throwIfExceedsClientLimit( req.getRemoteAddr() );
    } catch( PdfcException e ) {
      AngularContentService.handleError( req, resp, path, getPath(), null, e );
      return;
    }

    //render Client
    ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "client/pdfc.html" ) );

    // The module name shown by the page comes from the pdfc bundle, in the locale bound to the
    // current request thread.
    var moduleRessources = ResourceBundle.getBundle( "com.inet.pdfc.webgui.i18n.pdfc", ClientLocale.getThreadLocale() );
    metaData.setName( moduleRessources.getString( "pdfcModuleName" ) );
    metaData.setPWAEnabled( true );
    metaData.setShowPwaPrompt( true );
    // pdfc.app.js is added on every render of the main page, and the two config scripts are added
    // after it.
    metaData.addJsPath( "pdfc.app.js" );
    // The config scripts need the config plugin
    if( ServerPluginManager.getInstance().isPluginLoaded( "configuration" ) ) {
      metaData.addJsPath( "configApp.js" );
      metaData.addJsPath( "configAppExtras.js" );
    }

    // All settings have to be made on metaData before this call, because this call writes the
    // page.
    AngularContentService.serveTemplate( req, resp, null, metaData );
  }


}
