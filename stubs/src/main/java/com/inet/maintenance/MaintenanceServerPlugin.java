// Stand-in for the platform's plugin "maintenance" (the maker's platform is not served by any registry).
// It runs what the plugins register for the maintenance, for users with the configuration permission, at /maintenance:
// POST /maintenance/<method name> calls the MaintenanceHandler of that name with the JSON body and answers with JSON;
// GET /maintenance/backup answers with a zip of the BackupTasks (a folder per task key and "version.txt");
// POST /maintenance/restore restores such a zip, sent as the body; GET /maintenance/usercleanup lists the users with
// the data of the MaintenanceUserCleanupExtensions.
package com.inet.maintenance;

import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.usercleanup.MaintenanceUserCleanupExtension;
import com.inet.maintenance.api.usercleanup.User;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The maintenance of the host.
 */
@PluginInfo( id = "maintenance", version = "1.0", description = "Runs the maintenance handlers, backup tasks and user cleanup of the plugins" )
public class MaintenanceServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager manager ) {
        if( ServerPluginManager.IS_SERVLET_API ) {
            manager.register( PluginServlet.class, new MaintenanceServlet( manager ) );
        }
    }

    @Override
    public void init( ServerPluginManager manager ) {
        // the servlet reads the registered extensions at each request
    }

    /**
     * Writes the backup of all tasks into a zip stream.
     *
     * @param manager the plugin manager with the tasks
     * @param out receives the zip
     * @throws Throwable if a task fails
     */
    public static void backup( ServerPluginManager manager, OutputStream out ) throws Throwable {
        Path temp = Files.createTempDirectory( "backup" );
        try {
            BackupContentInformation info = new BackupContentInformation();
            for( BackupTask task : manager.get( BackupTask.class ) ) {
                Path folder = Files.createDirectories( temp.resolve( task.getKey() ) );
                task.execute( folder, new BackupRunningStatus(), info, percentage -> {
                    // the stand-in shows no progress
                } );
            }
            Files.writeString( temp.resolve( "version.txt" ), String.valueOf( ApplicationDescription.get().getVersion() ) );
            try( ZipOutputStream zip = new ZipOutputStream( out ); Stream<Path> files = Files.walk( temp ) ) {
                for( Path file : (Iterable<Path>)files.filter( Files::isRegularFile )::iterator ) {
                    zip.putNextEntry( new ZipEntry( temp.relativize( file ).toString().replace( '\\', '/' ) ) );
                    Files.copy( file, zip );
                    zip.closeEntry();
                }
            }
        } finally {
            delete( temp );
        }
    }

    /**
     * Restores a backup written by {@link #backup(ServerPluginManager, OutputStream)}: each task whose folder it holds
     * and that supports its version.
     *
     * @param manager the plugin manager with the tasks
     * @param in the zip
     * @throws Throwable if a task fails
     */
    public static void restore( ServerPluginManager manager, InputStream in ) throws Throwable {
        Path temp = Files.createTempDirectory( "restore" );
        try {
            try( ZipInputStream zip = new ZipInputStream( in ) ) {
                for( ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    Path file = temp.resolve( entry.getName() ).normalize();
                    if( !entry.isDirectory() && file.startsWith( temp ) ) {
                        Files.createDirectories( file.getParent() );
                        Files.copy( zip, file );
                    }
                }
            }
            Version version = new Version( Files.readString( temp.resolve( "version.txt" ) ).trim() );
            for( BackupTask task : manager.get( BackupTask.class ) ) {
                Path folder = temp.resolve( task.getKey() );
                if( Files.isDirectory( folder ) && task.isVersionSupportedForRestore( version ) ) {
                    task.restore( folder, new BackupRunningStatus(), percentage -> {
                        // the stand-in shows no progress
                    }, version );
                }
            }
        } finally {
            delete( temp );
        }
    }

    /**
     * @param manager the plugin manager with the extensions
     * @return the users of all user cleanup extensions, the entries of a user merged
     */
    public static List<User> getUsers( ServerPluginManager manager ) {
        Map<Object, User> users = new LinkedHashMap<>();
        for( MaintenanceUserCleanupExtension extension : manager.get( MaintenanceUserCleanupExtension.class ) ) {
            for( User user : extension.getAdditionalUserData() ) {
                User known = users.putIfAbsent( user.getId(), user );
                if( known != null ) {
                    known.mergeWithUser( user );
                }
            }
        }
        return new ArrayList<>( users.values() );
    }

    private static void delete( Path folder ) throws IOException {
        try( Stream<Path> files = Files.walk( folder ) ) {
            for( Path file : (Iterable<Path>)files.sorted( Comparator.reverseOrder() )::iterator ) {
                Files.deleteIfExists( file );
            }
        }
    }

    /**
     * Serves the maintenance requests.
     */
    private static class MaintenanceServlet implements PluginServlet {

        private final ServerPluginManager manager;

        MaintenanceServlet( ServerPluginManager manager ) {
            this.manager = manager;
        }

        @Override
        public String getPathSpec() {
            return "/maintenance";
        }

        @Override
        public void init( ServletConfig config ) {
            // nothing to prepare
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) ) {
                response.sendError( HttpServletResponse.SC_FORBIDDEN );
                return;
            }
            String path = request.getRequestURI().substring( request.getContextPath().length() + getPathSpec().length() );
            String name = path.startsWith( "/" ) ? path.substring( 1 ) : path;
            try {
                if( name.equals( "backup" ) ) {
                    response.setContentType( "application/zip" );
                    backup( manager, response.getOutputStream() );
                } else if( name.equals( "restore" ) ) {
                    restore( manager, request.getInputStream() );
                } else if( name.equals( "usercleanup" ) ) {
                    writeJson( response, getUsers( manager ) );
                } else {
                    MaintenanceHandler<?, ?> handler = manager.get( MaintenanceHandler.class ).stream().filter( h -> h.getMethodName().equals( name ) ).findFirst().orElse( null );
                    if( handler == null ) {
                        response.sendError( HttpServletResponse.SC_NOT_FOUND );
                        return;
                    }
                    String body = new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
                    Object input = handler.getInputType() == Void.class || body.isBlank() ? null : new Json().fromJson( body, (Class<?>)handler.getInputType() );
                    writeJson( response, handler.invoke( input ) );
                }
            } catch( ClientMessageException ex ) {
                response.sendError( HttpServletResponse.SC_BAD_REQUEST, ex.getMessage() );
            } catch( IOException | RuntimeException ex ) {
                throw ex;
            } catch( Throwable th ) {
                throw new IOException( th );
            }
        }

        private static void writeJson( HttpServletResponse response, Object value ) throws IOException {
            response.setContentType( "application/json; charset=utf-8" );
            new Json().toJson( value, response.getOutputStream() );
        }

        @Override
        public void destroy() {
            // nothing to release
        }
    }
}
