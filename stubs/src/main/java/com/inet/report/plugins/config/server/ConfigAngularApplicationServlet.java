// Stand-in for the platform's class com.inet.report.plugins.config.server.ConfigAngularApplicationServlet (the maker's
// platform is not served by any registry). The page at <path>/<method> calls a service method: one of type 1 with a POST
// whose body is the JSON data of the call, or a multipart body whose part "data" holds the JSON data and whose parts
// "attachment0", "attachment1", ... hold files; the answer is the JSON of the result, an error answers 400 (a message for
// the user) or 500 with {"errorMessage": "..."}. A method of type 2 writes its own answer (GET with parameters). The
// service methods registered at the ServerPluginManager are called the same way. Other GET requests go to handleGet.
package com.inet.report.plugins.config.server;

import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The servlet of a page of the web interface and of its service methods.
 */
public class ConfigAngularApplicationServlet implements PluginServlet {

    /** The method type of a call with JSON data and a JSON answer. */
    private static final short JSON_CALL = 1;

    /** The request attribute from which the web server (Jetty) reads where to keep uploaded files. */
    private static final String MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

    private final String path;

    private final Map<String, ServiceMethod<?, ?>> methods = new ConcurrentHashMap<>();

    /**
     * @param path the path of the page below the web server, for example "/comparison"
     */
    public ConfigAngularApplicationServlet( String path ) {
        this.path = path;
    }

    /**
     * Prepares the servlet before its service methods are added; this stand-in has nothing to prepare.
     */
    public void init() {
        // nothing to prepare
    }

    @Override
    public void init( ServletConfig config ) throws ServletException {
        // nothing to prepare
    }

    @Override
    public void destroy() {
        // nothing to release
    }

    /**
     * @param method a service method of the page, called by its name
     */
    public void addServiceMethod( ServiceMethod<?, ?> method ) {
        methods.put( method.getMethodName(), method );
    }

    /**
     * @return the path of the page below the web server
     */
    public String getPath() {
        return path;
    }

    @Override
    public String getPathSpec() {
        return path;
    }

    /**
     * Answers a GET request that calls no service method.
     *
     * @param request the request
     * @param response the response
     * @param path the requested path below the servlet, null for the page itself
     * @param replacementMap the values of placeholders {{key}} in the served files
     * @throws IOException if writing fails
     */
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> replacementMap )
                    throws IOException {
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        String uri = request.getRequestURI().substring( request.getContextPath().length() );
        String rest = uri.length() > path.length() + 1 ? uri.substring( path.length() + 1 ) : "";
        ServiceMethod<?, ?> method = methods.get( rest );
        if( method == null ) {
            for( ServiceMethod<?, ?> registered : ServerPluginManager.getInstance().get( ServiceMethod.class ) ) {
                if( registered.getMethodName().equals( rest ) ) {
                    method = registered;
                }
            }
        }
        if( method == null ) {
            if( "GET".equals( request.getMethod() ) ) {
                handleGet( request, response, rest.isEmpty() ? null : rest, new HashMap<>() );
            } else {
                response.sendError( HttpServletResponse.SC_NOT_FOUND );
            }
            return;
        }
        String contentType = request.getContentType();
        if( contentType != null && contentType.toLowerCase().startsWith( "multipart/" ) ) {
            request.setAttribute( MULTIPART_CONFIG, new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) ) );
        }
        try {
            if( method.getMethodType() != JSON_CALL ) {
                method.invoke( request, response, null );
                return;
            }
            Object result = method.invoke( request, response, readInput( request, inputType( method.getClass() ) ) );
            response.setContentType( "application/json; charset=utf-8" );
            response.setHeader( "Cache-Control", "no-cache, no-store" );
            if( result != null ) {
                new Json().toJson( result, response.getOutputStream() );
            }
        } catch( Throwable th ) {
            if( th instanceof ClientMessageException ) {
                LogManager.getApplicationLogger().debug( th );
            } else {
                LogManager.getApplicationLogger().error( th );
            }
            if( !response.isCommitted() ) {
                response.reset();
                response.setStatus( th instanceof ClientMessageException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                response.setContentType( "application/json; charset=utf-8" );
                String message = th.getMessage() != null ? th.getMessage() : th.toString();
                new Json().toJson( Collections.singletonMap( "errorMessage", message ), response.getOutputStream() );
            }
        }
    }

    /**
     * Reads the JSON data of a call.
     *
     * @param request the request
     * @param type the type of the data, null or Void for none
     * @return the data, null for none
     */
    private static Object readInput( HttpServletRequest request, Class<?> type ) throws IOException, ServletException {
        if( type == null || type == Void.class ) {
            return null;
        }
        InputStream in;
        String contentType = request.getContentType();
        if( contentType != null && contentType.toLowerCase().startsWith( "multipart/" ) ) {
            Part part = request.getPart( "data" );
            if( part == null ) {
                return null;
            }
            in = part.getInputStream();
        } else {
            in = request.getInputStream();
        }
        String json = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        return json.isBlank() ? null : new Json().fromJson( json, type );
    }

    /**
     * @param clazz the class of a service method
     * @return the class given for INPUT of the service method, null if none is given
     */
    private static Class<?> inputType( Class<?> clazz ) {
        Map<TypeVariable<?>, Type> arguments = new HashMap<>();
        for( Class<?> c = clazz; c != null && c != ServiceMethod.class; c = c.getSuperclass() ) {
            Type superType = c.getGenericSuperclass();
            if( superType instanceof ParameterizedType ) {
                ParameterizedType parameterized = (ParameterizedType)superType;
                TypeVariable<?>[] variables = ((Class<?>)parameterized.getRawType()).getTypeParameters();
                for( int i = 0; i < variables.length; i++ ) {
                    Type argument = parameterized.getActualTypeArguments()[i];
                    arguments.put( variables[i], arguments.getOrDefault( argument, argument ) );
                }
            }
        }
        Type input = arguments.get( ServiceMethod.class.getTypeParameters()[0] );
        if( input instanceof ParameterizedType ) {
            input = ((ParameterizedType)input).getRawType();
        }
        return input instanceof Class ? (Class<?>)input : null;
    }
}
