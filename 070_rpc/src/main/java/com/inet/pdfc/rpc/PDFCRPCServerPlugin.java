package com.inet.pdfc.rpc;

import com.inet.http.MDNSServletService;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.websocket.ComparisonConnectionListener;
import com.inet.pdfc.rpc.websocket.events.CompareCancelEvent;
import com.inet.pdfc.rpc.websocket.events.CompareCloseEvent;
import com.inet.pdfc.rpc.websocket.events.CompareStartEvent;
import com.inet.pdfc.rpc.websocket.events.CompareStatusEvent;
import com.inet.pdfc.rpc.websocket.events.DocumentUploadEvent;
import com.inet.pdfc.rpc.websocket.events.PdfActualDataEvent;
import com.inet.pdfc.rpc.websocket.events.PdfActualEvent;
import com.inet.pdfc.rpc.websocket.events.ProfileSelectEvent;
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

    /**
     * Nothing here checks whether the help system is present, so registration relies on the
     * container passed in.
     */
    @Override
    public void registerHelp( HelpProviderContainer helpManager )
    {
        // The help entry is offered only to users holding the own-comparisons permission.
        helpManager.add( new HelpProviderImpl( "comparison.rpc", 2900,
                                               new Permission[]{ PDFCServerPlugin.PERMISSION_OWN_COMPARISONS } )
        {

        } );
    }

    @Override
    public void registerExtension( ServerPluginManager mngr )
    {
        mngr.register( WebSocketEvent.class, new CompareStartEvent() );
        mngr.register( WebSocketEvent.class, new CompareCancelEvent() );
        mngr.register( WebSocketEvent.class, new CompareStatusEvent() );
        mngr.register( WebSocketEvent.class, new CompareCloseEvent() );

        mngr.register( WebSocketEvent.class, new DocumentUploadEvent() );

        // the same events are registered a second time under the PDF_ACTUAL commands
        mngr.register( WebSocketEvent.class, new PdfActualEvent() );
        // Only getEventCommand is overridden, so this handler behaves exactly like the base one
        // but answers to PDF_ACTUAL; removing it drops that command.
        mngr.register( WebSocketEvent.class, new PdfActualEvent()
        {
            @Override
            public EventCommand getEventCommand()
            {
                return EventCommand.PDF_ACTUAL;
            }
        } );
        mngr.register( WebSocketEvent.class, new PdfActualDataEvent() );
        // Same pattern as above: the base handler stays registered, and this copy adds
        // PDF_ACTUAL_DATA as a second command.
        mngr.register( WebSocketEvent.class, new PdfActualDataEvent()
        {
            @Override
            public EventCommand getEventCommand()
            {
                return EventCommand.PDF_ACTUAL_DATA;
            }
        } );

        mngr.register( WebSocketEvent.class, new ProfileSelectEvent() );

        // Advertises the websocket endpoint over mDNS; clients that discover "_pdfcrpc._tcp"
        // expect it at "/websocket", so both values must change together.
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
        // Added in init rather than registerExtension, so the shared handler gets exactly one
        // listener per plugin start.
        WebSocketEventHandler.getInstance().addConnectionListener( new ComparisonConnectionListener() );
    }

    /**
     * The plugin keeps no instance state, so restart and reset have nothing to do.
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
