// Stand-in for the platform's web API plugin "webapi.core" (the maker's platform is not served by any registry).
// The servlet "/api" passes "/api/<name>/..." to the WebAPIExtension with that name, after checking the permission
// that the extension requires. A ClientMessageException of a handler answers with its message (status 400 unless the
// handler set an error status), a missing permission with 403. "/api/mcp" is the MCP endpoint of the host: JSON-RPC
// 2.0 over HTTP POST, one request a call, with the methods initialize, ping, tools/list and tools/call on the
// McpToolProvider extensions that are available to the current user. The form fields of a multipart request are read
// from its parts; its parameters are those of the query string.
package com.inet.plugin.webapi;

import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.mcp.McpCallContext;
import com.inet.plugin.webapi.api.mcp.McpToolProvider;
import com.inet.plugin.webapi.api.mcp.McpToolResult;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The web API of the host.
 */
@PluginInfo( id = "webapi.core", version = "1.0", description = "The web API and the MCP endpoint of the plugins" )
public class WebAPICorePlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager manager ) {
        manager.register( PluginServlet.class, new WebAPIServlet( manager ) );
    }

    @Override
    public void init( ServerPluginManager manager ) {
        // nothing to initialize
    }

    /**
     * Passes the requests to the extensions and the MCP tools.
     */
    private static class WebAPIServlet implements PluginServlet {

        private final ServerPluginManager manager;

        WebAPIServlet( ServerPluginManager manager ) {
            this.manager = manager;
        }

        @Override
        public String getPathSpec() {
            return "/api";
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
            String path = request.getRequestURI().substring( request.getContextPath().length() + getPathSpec().length() );
            List<String> tokens = new ArrayList<>();
            for( String token : path.split( "/" ) ) {
                if( !token.isEmpty() ) {
                    tokens.add( URLDecoder.decode( token, StandardCharsets.UTF_8 ) );
                }
            }
            if( tokens.size() == 1 && tokens.get( 0 ).equals( "mcp" ) ) {
                mcp( request, response );
                return;
            }
            WebAPIExtension<?> extension = null;
            for( WebAPIExtension<?> ext : manager.get( WebAPIExtension.class ) ) {
                if( !tokens.isEmpty() && ext.getExtensionName().equalsIgnoreCase( tokens.get( 0 ) ) ) {
                    extension = ext;
                }
            }
            if( extension == null ) {
                response.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            List<String> pathTokens = tokens.subList( 1, tokens.size() );
            if( request.getContentType() != null && request.getContentType().startsWith( "multipart/" ) ) {
                request = new QueryParameters( request );
            }
            try {
                Permission permission = extension.getRequiredPermission( request, pathTokens );
                if( permission != null && !SystemPermissionChecker.checkAccess( permission ) ) {
                    response.sendError( HttpServletResponse.SC_FORBIDDEN );
                    return;
                }
                extension.handle( request, response, pathTokens );
            } catch( ClientMessageException | SecurityException ex ) {
                if( response.isCommitted() ) {
                    throw ex;
                }
                int status = response.getStatus() >= 400 ? response.getStatus()
                                : ex instanceof SecurityException ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_BAD_REQUEST;
                response.reset();
                response.setStatus( status );
                response.setContentType( "text/plain;charset=UTF-8" );
                response.getWriter().write( ex.getMessage() == null ? "" : ex.getMessage() );
            }
        }

        /**
         * A multipart request whose parameters are those of its query string only.
         */
        private static class QueryParameters extends HttpServletRequestWrapper {

            private final Map<String, String[]> parameters = new LinkedHashMap<>();

            QueryParameters( HttpServletRequest request ) {
                super( request );
                String query = request.getQueryString();
                for( String pair : query == null ? new String[0] : query.split( "&" ) ) {
                    int eq = pair.indexOf( '=' );
                    String name = URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), StandardCharsets.UTF_8 );
                    String value = eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 );
                    String[] values = parameters.getOrDefault( name, new String[0] );
                    values = Arrays.copyOf( values, values.length + 1 );
                    values[values.length - 1] = value;
                    parameters.put( name, values );
                }
            }

            @Override
            public Map<String, String[]> getParameterMap() {
                return parameters;
            }

            @Override
            public String getParameter( String name ) {
                String[] values = parameters.get( name );
                return values == null ? null : values[0];
            }

            @Override
            public String[] getParameterValues( String name ) {
                return parameters.get( name );
            }

            @Override
            public Enumeration<String> getParameterNames() {
                return Collections.enumeration( parameters.keySet() );
            }
        }

        /**
         * Answers a JSON-RPC request of an MCP client.
         */
        @SuppressWarnings( "unchecked" )
        private void mcp( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            if( !"POST".equals( request.getMethod() ) ) {
                response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
                return;
            }
            Map<String, Object> call;
            try {
                call = (Map<String, Object>)new Json().fromJson( request.getInputStream(), Object.class );
            } catch( RuntimeException ex ) {
                answer( response, null, null, -32700, "Parse error" );
                return;
            }
            Object id = call.get( "id" );
            String method = String.valueOf( call.get( "method" ) );
            Map<String, Object> params = call.get( "params" ) instanceof Map ? (Map<String, Object>)call.get( "params" ) : Map.of();
            if( id == null ) {
                // a notification, for example notifications/initialized
                response.setStatus( HttpServletResponse.SC_ACCEPTED );
                return;
            }
            McpCallContext context = new McpCallContext( request );
            Map<String, Object> result = new LinkedHashMap<>();
            switch( method ) {
                case "initialize":
                    result.put( "protocolVersion", params.getOrDefault( "protocolVersion", "2025-06-18" ) );
                    result.put( "capabilities", Map.of( "tools", Map.of() ) );
                    result.put( "serverInfo", Map.of( "name", "webapi.core", "version", "1.0" ) );
                    break;
                case "ping":
                    break;
                case "tools/list":
                    List<Map<String, Object>> tools = new ArrayList<>();
                    for( McpToolProvider tool : manager.get( McpToolProvider.class ) ) {
                        if( tool.isAvailable( context ) ) {
                            Map<String, Object> entry = new LinkedHashMap<>();
                            entry.put( "name", tool.getName() );
                            entry.put( "description", tool.getDescription() );
                            entry.put( "inputSchema", tool.getInputSchema() );
                            entry.put( "annotations", Map.of( "readOnlyHint", tool.isReadOnly() ) );
                            if( tool.getMeta() != null ) {
                                entry.put( "_meta", tool.getMeta() );
                            }
                            tools.add( entry );
                        }
                    }
                    result.put( "tools", tools );
                    break;
                case "tools/call":
                    McpToolProvider tool = null;
                    for( McpToolProvider provider : manager.get( McpToolProvider.class ) ) {
                        if( provider.getName().equals( params.get( "name" ) ) && provider.isAvailable( context ) ) {
                            tool = provider;
                        }
                    }
                    if( tool == null ) {
                        answer( response, id, null, -32602, "Unknown tool: " + params.get( "name" ) );
                        return;
                    }
                    McpToolResult toolResult;
                    try {
                        Object arguments = params.get( "arguments" );
                        toolResult = tool.call( arguments instanceof Map ? (Map<String, Object>)arguments : Map.of(), context );
                    } catch( Exception ex ) {
                        LogManager.getApplicationLogger().debug( ex );
                        toolResult = McpToolResult.error( ex.getMessage() == null ? ex.toString() : ex.getMessage() );
                    }
                    result.put( "content", List.of( Map.of( "type", "text", "text", toolResult.getText() ) ) );
                    if( toolResult.getDetails() != null ) {
                        result.put( "structuredContent", toolResult.getDetails() );
                    }
                    result.put( "isError", toolResult.isError() );
                    break;
                default:
                    answer( response, id, null, -32601, "Method not found: " + method );
                    return;
            }
            answer( response, id, result, 0, null );
        }

        /**
         * Writes a JSON-RPC answer: the result, or the error if its code is not 0.
         */
        private static void answer( HttpServletResponse response, Object id, Object result, int code, String message ) throws IOException {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put( "jsonrpc", "2.0" );
            answer.put( "id", id );
            if( code != 0 ) {
                answer.put( "error", Map.of( "code", code, "message", message ) );
            } else {
                answer.put( "result", result );
            }
            response.setContentType( "application/json;charset=UTF-8" );
            response.getWriter().write( new Json().toJson( answer ) );
        }
    }
}
