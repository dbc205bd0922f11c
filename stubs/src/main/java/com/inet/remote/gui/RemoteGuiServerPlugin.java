// Stand-in for the platform's plugin "remotegui", the frame of the web interface (the maker's platform is not served by
// any registry). It serves the combined files that the plugins register for the module "remotegui" (CombinedFileDescription)
// at /remotegui/<file name>: the parts of all registrations of a name, in the order of their priority.
package com.inet.remote.gui;

import com.inet.file.CombinedFileDescription;
import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The frame of the web interface.
 */
@PluginInfo( id = "remotegui", version = "1.0", description = "The frame of the web interface and its combined files" )
public class RemoteGuiServerPlugin implements ServerPlugin {

    /** The module of the combined files of the web interface and the path at which they are served. */
    public static final String MODULE = "remotegui";

    @Override
    public void registerExtension( ServerPluginManager manager ) {
        if( ServerPluginManager.IS_SERVLET_API ) {
            manager.register( PluginServlet.class, new CombinedFileServlet() );
        }
    }

    @Override
    public void init( ServerPluginManager manager ) {
        // the servlet reads the registered files at each request
    }

    /**
     * @param fileName the name of a combined file
     * @return the registrations of the name for the web interface, in the order of their priority
     */
    public static List<CombinedFileDescription> getCombinedFiles( String fileName ) {
        return ServerPluginManager.getInstance().get( CombinedFileDescription.class ).stream()
                        .filter( file -> MODULE.equals( file.getModule() ) && file.getFileName().equals( fileName ) )
                        .sorted( Comparator.comparingInt( CombinedFileDescription::getPriority ) ).collect( Collectors.toList() );
    }

    /**
     * Serves the combined files.
     */
    private static class CombinedFileServlet implements PluginServlet {

        @Override
        public String getPathSpec() {
            return "/" + MODULE;
        }

        @Override
        public void init( ServletConfig config ) {
            // nothing to prepare
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            String path = request.getRequestURI().substring( request.getContextPath().length() );
            List<CombinedFileDescription> files = getCombinedFiles( path.substring( Math.min( path.length(), MODULE.length() + 2 ) ) );
            if( files.isEmpty() ) {
                response.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            response.setContentType( files.get( 0 ).getFile().getMimeType() );
            response.setHeader( "Cache-Control", "no-cache" );
            for( CombinedFileDescription file : files ) {
                file.getFile().write( response.getOutputStream() );
            }
        }

        @Override
        public void destroy() {
            // nothing to release
        }
    }
}
