/*
 * Plugs the comparison REST API into the web server as a GUID-typed WebAPIExtension and acts as
 * its dispatcher. The constructor installs a GuidComparisonHandler as the generic handler and
 * registers six named command handlers. The overrides then report the extension's name, required
 * permission, help key and icon, plus texts localized for the current request. Nothing here holds
 * state beyond the handlers registered at construction.
 */
package com.inet.pdfc.comparisonapi.server;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.InfoCommand;
import com.inet.pdfc.comparisonapi.command.ListCommand;
import com.inet.pdfc.comparisonapi.command.ProfilesCommand;
import com.inet.pdfc.comparisonapi.command.SettingsCommand;
import com.inet.pdfc.comparisonapi.command.guid.GuidComparisonHandler;
import com.inet.pdfc.comparisonapi.command.CompareCommand;
import com.inet.pdfc.comparisonapi.command.DeleteAllCommand;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

/**
 * REST-API for pdf/pdf-comparisons. This class is used as extension point of
 * the web server, as well as the central dispatcher. All requests go through
 * here first and then get forwarded to the appropriate request handler.
 */
public class ComparisonWebAPIExtension extends WebAPIExtension<GUID>
{
    /**
     * Constructor that sets up the command and allowed extensions.
     */
    public ComparisonWebAPIExtension()
    {
        // The generic handler is the GUID-typed one, which matches the extension's own type
        // parameter.
        setGenericRequestHandler(new GuidComparisonHandler());
        // Each command is registered once here, so adding an API command means adding a line to
        // this list.
        registerRequestHandler(new DeleteAllCommand());
        registerRequestHandler(new CompareCommand());
        registerRequestHandler(new ListCommand());
        registerRequestHandler(new ProfilesCommand());
        registerRequestHandler(new InfoCommand());
        registerRequestHandler(new SettingsCommand());
    }

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "comparison";
    }

    @Override
    public Permission getRequiredPermission( @Nullable HttpServletRequest req, @Nullable List<String> list )
    {
        // Both the request and the path list are ignored, so every request to this extension
        // reports the same own-comparisons permission.
        return PDFCServerPlugin.PERMISSION_OWN_COMPARISONS;
    }

    @Override
    public String getHelpPageKey()
    {
        return "comparisonapi";
    }

    @Override
    public URL getIconURL()
    {
        return ComparisonAPIPlugin.class.getResource( "structure/rest_api_48.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String extensionDisplayName()
    {
        // Looks up the description of the plugin with id comparison.api and takes the display name
        // for the locale bound to the current thread, so the text follows the client's language.
        return ServerPluginManager.getInstance().getPluginDescription( "comparison.api" ).getDisplayName( "id",
                                                                                                         ClientLocale.getThreadLocale() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String extensionDescription()
    {
        return ServerPluginManager.getInstance().getPluginDescription( "comparison.api" ).getDescription(
                ClientLocale.getThreadLocale() );
    }
}
