/*
 * Plugs a websocket RPC comparison API into the server. registerExtension registers one handler
 * per websocket command, including the PDF-expected handlers reused for the actual-document
 * commands, plus an mDNS entry that advertises the websocket path. init attaches the comparison
 * connection listener to the shared websocket event handler. Help is registered with the
 * own-comparisons permission.
 */
package com.inet.pdfc.rpc;

import com.inet.http.MDNSServletService;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.ComparisonConnectionListener;
import com.inet.pdfc.rpc.websocket.events.CancelEvent;
import com.inet.pdfc.rpc.websocket.events.CompareConfigEvent;
import com.inet.pdfc.rpc.websocket.events.CompareConfigurationNameEvent;
import com.inet.pdfc.rpc.websocket.events.ComparePropertiesEvent;
import com.inet.pdfc.rpc.websocket.events.HandshakeEvent;
import com.inet.pdfc.rpc.websocket.events.PdfExpectedDataEvent;
import com.inet.pdfc.rpc.websocket.events.PdfExpectedEvent;
import com.inet.pdfc.rpc.websocket.events.ResultVerbosityEvent;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

/**
 * Plugin for the PDFC comparing via a websocket RPC API.
 */
@PluginInfo(id = "comparison.rpc", dependencies = "pdfc;pdfcserver;webserver", optionalDependencies = "configuration;help;theme", packages = "com.inet.pdfc.rpc", group = "interfaces", version = "20.10", icon = "com/inet/pdfc/rpc/structure/json_api_48.png")
public class PDFCRPCServerPlugin implements ServerPlugin
{

    /**
     * the logger for the plugin
     */
    public static final Logger LOGGER = LogManager.getLogger( "Comparison RPC" );

    @Override
    public void registerHelp( HelpProviderContainer helpManager )
    {
        // The anonymous subclass adds no members, so it behaves like HelpProviderImpl itself, with
        // the help id matching the plugin id.
        helpManager.add( new HelpProviderImpl( "comparison.rpc", 2900,
                                               new Permission[]{ PDFCServerPlugin.PERMISSION_OWN_COMPARISONS } )
        {

        } );
    }

    @Override
    public void registerExtension( ServerPluginManager mngr )
    {
        mngr.register( WebSocketEvent.class, new HandshakeEvent() );
        mngr.register( WebSocketEvent.class, new CancelEvent() );
        mngr.register( WebSocketEvent.class, new CompareConfigEvent() );
        mngr.register( WebSocketEvent.class, new CompareConfigurationNameEvent() );

        mngr.register( WebSocketEvent.class, new ComparePropertiesEvent() );

        // the same events are registered a second time under the PDF_ACTUAL commands
        mngr.register( WebSocketEvent.class, new PdfExpectedEvent() );
        // Only getCommand is overridden, so this handler behaves exactly like the base one
        // but answers to PDF_ACTUAL; removing it drops that command.
        mngr.register( WebSocketEvent.class, new PdfExpectedEvent()
        {
            @Override
            public EventCommand getCommand()
            {
                return EventCommand.PDF_ACTUAL;
            }
        } );
        mngr.register( WebSocketEvent.class, new PdfExpectedDataEvent() );
        // Same pattern as the PDF_ACTUAL handler above: only the command changes, so
        // PDF_ACTUAL_DATA is handled with the expected-data logic.
        mngr.register( WebSocketEvent.class, new PdfExpectedDataEvent()
        {
            @Override
            public EventCommand getCommand()
            {
                return EventCommand.PDF_ACTUAL_DATA;
            }
        } );

        mngr.register( WebSocketEvent.class, new ResultVerbosityEvent() );

        // The anonymous service only supplies the websocket path and a DNS-SD style service type,
        // so clients on the network can find the RPC endpoint.
        mngr.register( MDNSServletService.class, new MDNSServletService()
        {
            @Override
            public String getPathSpec()
            {
                return "/websocket";
            }

            @Override
            public String getMDNSServiceType()
            {
                return "_pdfcrpc._tcp";
            }
        } );
    }

    @Override
    public void init( ServerPluginManager mngr )
    {
        // Each init call adds one more listener to the singleton handler, so calling it twice
        // would register duplicate listeners.
        WebSocketEventHandler.getInstance().addConnectionListener( new ComparisonConnectionListener() );
    }

    /**
     * restart and reset are empty because the plugin holds no state besides the static logger.
     */
    @Override
    public void restart()
    {
    }

    @Override
    public void reset()
    {
    }

}
