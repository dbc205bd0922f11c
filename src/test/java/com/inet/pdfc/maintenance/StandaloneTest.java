/*
 * Exercises the standalone plugin in child processes started through MaintenanceTest.start. One
 * launcher initialises the plugin manager with the standalone plugin as its core and prints what
 * got loaded. The other registers the drop and stop servlets itself and starts the regular server.
 * It then tries the local document loader for two users and waits on standard input before
 * printing a report of every stored comparison. The drop test steers that process with a request,
 * a newline on its input, the REPORTED marker and finally a request to /stop.
 */
package com.inet.pdfc.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCServer;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.standalone.LocalDocumentLoader;
import com.inet.pdfc.standalone.PDFCStandalonePlugin;
import com.inet.pdfc.standalone.rest.DropServlet;
import com.inet.pdfc.standalone.rest.StopServlet;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The standalone mode of the plugin "pdfc.standalone": the start with it as core plugin, its servlets /drop and /stop
 * and its loader of local documents.
 */
public class StandaloneTest {

    @Test
    public void standaloneCoreRefusesToRunInADockerContainer( @TempDir Path dir ) throws Exception {
        // No extra arguments: CoreLauncher ignores the port that start passes in.
        MaintenanceTest.Server server = MaintenanceTest.start( dir, CoreLauncher.class );
        String out = MaintenanceTest.finish( server );
        // The expected output depends on whether the test JVM sees /.dockerenv, because the child
        // runs on the same file system.
        if( Files.exists( Path.of( "/.dockerenv" ) ) ) {
            // the standalone application refuses to start in a container, before it loads any plugin
            assertTrue( out.contains( "The standalone application can not run in a Docker container." ), out );
            assertFalse( out.contains( "STARTED" ), out );
        } else {
            // else it starts with its own configuration and its filtered plugins, at localhost only
            assertTrue( out.contains( "STARTED pdfc.standalone Standalone true false localhost" ), out );
        }
    }

    @Test
    public void dropComparesLocalFilesAndStopEndsTheServer( @TempDir Path dir ) throws Exception {
        Path a = dir.resolve( "a.pdf" );
        Path b = dir.resolve( "b.pdf" );
        // Both files get the same bytes, since pdf() uses a fixed seed.
        Files.write( a, MaintenanceTest.Launcher.pdf() );
        Files.write( b, MaintenanceTest.Launcher.pdf() );
        // The path of a.pdf becomes ServletLauncher's args[1], the file its loader tries for both
        // users.
        MaintenanceTest.Server server = MaintenanceTest.start( dir, ServletLauncher.class, a.toString() );
        int[] status = new int[1];
        // A request to an arbitrary path, only to wait until the server accepts connections; its
        // status is not checked.
        MaintenanceTest.request( server, "GET", "/nothing", null, null, status );
        // Both local paths go URL-encoded as the query parameters path1 and path2.
        HttpURLConnection con = (HttpURLConnection)new URL( "http://localhost:" + server.port() + "/drop?path1=" + URLEncoder.encode( a.toString(), StandardCharsets.UTF_8 )
                        + "&path2=" + URLEncoder.encode( b.toString(), StandardCharsets.UTF_8 ) ).openConnection();
        con.setInstanceFollowRedirects( false );
        con.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "administrator:".getBytes( StandardCharsets.UTF_8 ) ) );
        // the result page of the new comparison
        assertEquals( 302, con.getResponseCode() );
        String location = con.getHeaderField( "Location" );
        assertTrue( location.matches( "http://127\\.0\\.0\\.1:9999/public/[0-9a-z]+" ), location );
        String guid = location.substring( location.lastIndexOf( '/' ) + 1 );
        // A newline releases ServletLauncher's System.in.read so it prints its report; the loop
        // polls for REPORTED every 250 ms for up to 240 rounds while the process lives.
        server.process().getOutputStream().write( '\n' );
        server.process().getOutputStream().flush();
        for( int i = 0; !server.out().toString().contains( "REPORTED" ); i++ ) {
            assertTrue( i < 240 && server.process().isAlive(), server.out().toString() );
            Thread.sleep( 250 );
        }
        // the end of the process
        try {
            // The request to /stop ends the process, which must then exit within 60 seconds with
            // code 0.
            new URL( "http://localhost:" + server.port() + "/stop" ).openStream().close();
        } catch( IOException ex ) {
            // the process may end before its answer
        }
        assertTrue( server.process().waitFor( 60, TimeUnit.SECONDS ), server.out().toString() );
        assertEquals( 0, server.process().exitValue() );
        String out = server.out().toString();
        // both documents, compared up to the license check
        assertTrue( out.contains( "DROPPED " + guid + " a.pdf b.pdf" ), out );
        assertTrue( out.contains( "No valid license" ), out );
        // the loader loads a file by its path for an administrator only
        assertTrue( out.contains( "LOADED true false" ), out );
    }

    /**
     * Starts the host with the standalone plugin as core plugin.
     */
    public static class CoreLauncher {

        public static void main( String[] args ) throws Exception {
            ServerPluginManager manager = ServerPluginManager.getInstance();
            // init receives a description built from a new PDFCStandalonePlugin, so the core
            // plugin is the standalone one and no port is configured.
            manager.init( ServerPluginDescription.create( new PDFCStandalonePlugin(), null ) );
            System.out.println( "STARTED " + manager.getCorePluginId() + " " + ConfigurationManager.getInstance().getCurrent().getName() + " "
                            + manager.isPluginLoaded( "comparison.webgui" ) + " " + manager.isPluginLoaded( "maintenance.pdfc" ) + " "
                            + manager.getStartProperties().getProperty( "bindAddress" ) );
            System.exit( 0 );
        }
    }

    /**
     * Starts the server with the servlets of the standalone plugin, which it registers for the standalone core only.
     */
    public static class ServletLauncher {

        public static void main( String[] args ) throws Exception {
            // NAME_DEFAULT is set before getInstance, so the configuration found or created here
            // is i-net PDFC; the listener port from args[0] is stored and flushed before the
            // server reads it.
            ConfigurationManager.NAME_DEFAULT = "i-net PDFC";
            ConfigurationManager manager = ConfigurationManager.getInstance();
            int scope = ConfigurationUtils.getDefaultConfigScope( "i-net PDFC" );
            Configuration config = manager.get( scope, "i-net PDFC" );
            if( config == null ) {
                config = manager.create( scope, "i-net PDFC" );
            }
            config.put( ConfigKey.LISTENER_PORT.getKey(), args[0] );
            config.flush();
            // Both servlets are registered before PDFCServer.main, so the server starts with /drop
            // and /stop available.
            ServerPluginManager.getInstance().register( PluginServlet.class, new DropServlet() );
            ServerPluginManager.getInstance().register( PluginServlet.class, new StopServlet() );
            PDFCServer.main( new String[0] );
            // The loader runs once for the administrator and once for alice on the same path, and
            // the two results go into the LOADED line.
            System.out.println( "LOADED " + load( "administrator", args[1] ) + " " + load( "alice", args[1] ) );
            // the test asks for the report after its request to /drop
            System.in.read();
            // Runs only after the test's newline, so the comparison created through /drop is
            // included in the report.
            report();
        }

        /** Loads the file into a new comparison of the user with the loader of local documents. */
        static boolean load( String name, String path ) throws Exception {
            // The administrator is taken by its fixed ID; any other name is looked up by display
            // name and created with the own-comparisons permission when missing.
            UserManager users = UserManager.getInstance();
            UserAccount account = name.equals( "administrator" ) ? users.getUserAccount( UserManager.ADMINISTRATOR_ID ) : null;
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                for( GUID id : users.getAllUserAccountIDs() ) {
                    if( users.getUserAccount( id ).getDisplayName().equals( name ) ) {
                        account = users.getUserAccount( id );
                    }
                }
                if( account == null ) {
                    account = users.createUserAccount( name );
                    users.updateUserPermissions( account.getID(), Set.of( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ), Set.of() );
                }
            }
            // The loader runs in a scope of that account on a fresh comparison; the comparison is
            // removed right after, so only the boolean result outlives the call.
            try( UserAccountScope scope = UserAccountScope.create( account.getID() ) ) {
                ComparePersistence persistence = PluginManager.getSingleInstance( PersistenceFactory.class ).createPersistence( GUID.generateNew(),
                                new UserSession( account.getID(), "s" ), "test" );
                boolean loaded = new LocalDocumentLoader().setDocumentByPath( path, true, persistence );
                PluginManager.getSingleInstance( PersistenceFactory.class ).remove( persistence.getGUID(), true );
                return loaded;
            }
        }

        /** Prints the comparisons with their documents and their state. */
        static void report() {
            // Walks all comparisons of all accounts under a privileged scope and prints their two
            // document names and their compare state; getResult failures are printed as RESULT
            // lines.
            try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
                UserManager users = UserManager.getInstance();
                PersistenceFactory factory = PluginManager.getSingleInstance( PersistenceFactory.class );
                for( GUID user : users.getAllUserAccountIDs() ) {
                    for( GUID id : PluginManager.getSingleInstance( com.inet.pdfc.plugin.persistence.UserPersistenceManager.class ).getComparisonsForUser( user ).keySet() ) {
                        ComparePersistence persistence = factory.getPersistenceSystemAccess( id );
                        if( persistence == null ) {
                            continue;
                        }
                        System.out.println( "DROPPED " + id + " " + persistence.getDocument( true ).getName() + " " + persistence.getDocument( false ).getName() + " "
                                        + persistence.getCompareState() );
                        try {
                            persistence.getResult();
                        } catch( Throwable th ) {
                            System.out.println( "RESULT " + th );
                        }
                    }
                }
            } catch( Throwable th ) {
                // The outer catch ensures REPORTED is printed even when the report fails, so the
                // waiting test always sees its marker.
                th.printStackTrace();
            }
            System.out.println( "REPORTED" );
        }
    }
}
