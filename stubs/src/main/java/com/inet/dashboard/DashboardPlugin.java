// Stand-in for the platform's dashboard plugin "dashboard" (the maker's platform is not served by any registry).
// The host shows no dashboard page; the servlet "/dashboard" gives the widgets and their data as JSON:
// "/dashboard/widgets" lists the widget types, "/dashboard/values?type=<type>&settings=<JSON object>" shows a widget to
// the client (the HTTP session) and returns the data it sends, "/dashboard" does so for each widget of the sample
// dashboard stored in the persistence as "dashboard/sample.json".
package com.inet.dashboard;

import com.inet.dashboard.api.AbstractDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dashboard of the host.
 */
@PluginInfo( id = "dashboard", version = "1.0", description = "The widgets of the plugins" )
public class DashboardPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager manager ) {
        manager.register( PluginServlet.class, new DashboardServlet( manager ) );
    }

    @Override
    public void init( ServerPluginManager manager ) {
        // nothing to initialize
    }

    /**
     * Gives the widgets and their data.
     */
    private static class DashboardServlet implements PluginServlet {

        private final ServerPluginManager manager;

        DashboardServlet( ServerPluginManager manager ) {
            this.manager = manager;
        }

        @Override
        public String getPathSpec() {
            return "/dashboard";
        }

        @Override
        public void init( ServletConfig config ) {
            // nothing to initialize
        }

        @Override
        public void destroy() {
            // nothing to release
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            String path = request.getRequestURI().substring( request.getContextPath().length() );
            String clientID = request.getSession( true ).getId();
            Object result;
            if( path.equals( "/dashboard/widgets" ) ) {
                List<Map<String, Object>> types = new ArrayList<>();
                for( DashboardWidget widget : manager.get( DashboardWidget.class ) ) {
                    if( widget.isAvailable() ) {
                        Map<String, Object> type = new LinkedHashMap<>();
                        type.put( "type", widget.getExtensionName() );
                        type.put( "name", widget.getDisplayName() );
                        type.put( "category", widget.getCategory() );
                        type.put( "description", widget.getDescription() );
                        types.add( type );
                    }
                }
                result = types;
            } else if( path.equals( "/dashboard/values" ) ) {
                String settings = request.getParameter( "settings" );
                result = values( clientID, request.getParameter( "type" ), settings == null ? new HashMap<>() : new Json().fromJson( settings, Map.class ) );
            } else if( path.equals( "/dashboard" ) ) {
                String sample = Persistence.getInstance().resolve( "dashboard/sample.json" ).getString();
                List<Object> widgets = new ArrayList<>();
                if( sample != null ) {
                    for( Object entry : new Json().fromJson( sample, List.class ) ) {
                        Map<String, Object> widget = (Map<String, Object>)entry;
                        widgets.add( values( clientID, (String)widget.get( "type" ), (Map<String, Object>)widget.get( "settings" ) ) );
                    }
                }
                result = widgets;
            } else {
                response.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            response.setContentType( "application/json; charset=utf-8" );
            response.getOutputStream().write( new Json().toJson( result ).getBytes( StandardCharsets.UTF_8 ) );
        }

        /**
         * Shows a widget to the client until it has sent its data, at most 10 seconds.
         *
         * @return the type of the widget and its data, or an error
         */
        private Map<String, Object> values( String clientID, String type, Map<String, Object> settings ) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put( "type", type );
            DashboardWidget widget = null;
            for( DashboardWidget candidate : manager.get( DashboardWidget.class ) ) {
                if( candidate.getExtensionName().equals( type ) && candidate.isAvailable() ) {
                    widget = candidate;
                }
            }
            if( widget == null ) {
                result.put( "error", "No widget " + type );
                return result;
            }
            DashboardWidgetDefinition definition = new DashboardWidgetDefinition( GUID.generateNew(), type, settings != null ? settings : new HashMap<>() );
            ClientWidgetKey key = new ClientWidgetKey( clientID, definition.getID() );
            widget.register( clientID, definition );
            try {
                for( int i = 0; i < 100 && AbstractDashboardWidget.getSentData( key ) == null; i++ ) {
                    Thread.sleep( 100 );
                }
            } catch( InterruptedException ex ) {
                Thread.currentThread().interrupt();
            } finally {
                widget.unregister( clientID, definition );
            }
            Map<String, Object> data = AbstractDashboardWidget.getSentData( key );
            AbstractDashboardWidget.removeSentData( key );
            result.put( "data", data != null ? data : Map.of( "error", "The widget sent no data" ) );
            return result;
        }
    }
}
