/*
 * Checks the form login of the report listener end to end over HTTP on the loopback address. Each
 * test creates an account in the shared user manager with a "system" login, switches system
 * permissions on in the current configuration, then starts a listener. The /permission page
 * answers "false" until the cookie-carrying client has signed in through /formlogin, and "true"
 * after that. The configuration flags are set before the listener starts and are reset in finally
 * blocks after it stops, because the configuration and user manager are shared by every test in
 * the run.
 */
package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigHub;
import com.inet.report.permission.Permission;
import com.inet.report.permission.PermissionHandler;
import com.inet.report.permission.PermissionStore;
import com.inet.report.permission.Principal2;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The form login of the reporting servlets, in the report server's listener on localhost.
 */
public class FormLoginTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void ownHome() {
        // Set before any test runs, so anything that later reads the home folder or the
        // preferences root gets paths under the temporary folder.
        System.setProperty( "user.home", home.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", home.resolve( "prefs" ).toString() );
    }

    /**
     * Posts a form login. The page is appended to the query as given, and the user and password
     * are sent without URL encoding, so callers pass plain ASCII values without '&' or '='. For
     * example, the page "%2Fpermission%3Fname%3Dinterface_repository" has to arrive already
     * encoded.
     */
    static HttpResponse<String> login( HttpClient client, String base, String page, String user, String password ) throws Exception {
        return client.send( HttpRequest.newBuilder( URI.create( base + "/formlogin?RequestPage=" + page ) ).header( "Content-Type", "application/x-www-form-urlencoded" )
                        .POST( HttpRequest.BodyPublishers.ofString( "username=" + user + "&password=" + password ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    /** An administrator of the user store signs in by the form; only then the session gets the protected answer. */
    @Test
    void formLoginSignsInAnAccountOfTheUserStore() throws Exception {
        // The user manager is a single shared instance, so each test creates its own account
        // rather than relying on earlier state.
        UserManager users = UserManager.getInstance();
        UserAccount account = users.createUserAccount( UserAccountType.Administrator, new MutableUserData() );
        users.updateLoginSettings( account.getID(), List.of( new LoginSettings( "system", "bob", "secret" ) ), List.of() );
        // Switched on before the listener is created, and switched off again in the finally block.
        ConfigHub.getInstance().getCurrent().put( "systempermission.enabled", "true" );
        ReportListener listener = new ReportListener( new ConnectorSettings( true, true, "127.0.0.1" ) );
        try {
            String base = "http://127.0.0.1:" + listener.getPort();
            HttpRequest page = HttpRequest.newBuilder( URI.create( base + "/permission?name=interface_repository" ) ).build();
            // The cookie manager keeps the session cookie between requests; without it, every
            // request would start a new, unsigned session.
            HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
            // Before any login, the session does not get the protected answer.
            assertEquals( "false", client.send( page, HttpResponse.BodyHandlers.ofString() ).body() );

            // A wrong password and an unknown name both return a page containing "Session lost."
            // and leave the session unsigned, as the next check confirms.
            HttpResponse<String> wrong = login( client, base, "/permission", "bob", "wrong" );
            assertTrue( wrong.body().contains( "Session lost." ), wrong.body() );
            HttpResponse<String> unknown = login( client, base, "/permission", "nobody", "secret" );
            assertTrue( unknown.body().contains( "Session lost." ), unknown.body() );
            assertEquals( "false", client.send( page, HttpResponse.BodyHandlers.ofString() ).body() );

            // The page is percent-encoded so that its own '?' and '=' do not split the formlogin
            // query. After decoding it is /permission?name=interface_repository.
            HttpResponse<String> signedIn = login( client, base, "%2Fpermission%3Fname%3Dinterface_repository", "bob", "secret" );
            assertEquals( 302, signedIn.statusCode(), signedIn.body() );
            // The redirect target is the full URI of the page request, so the server resolves the
            // decoded page against the listener's base address.
            assertEquals( page.uri().toString(), signedIn.headers().firstValue( "Location" ).orElse( null ) );
            // The same client now sends the signed-in session cookie and gets "true".
            assertEquals( "true", client.send( page, HttpResponse.BodyHandlers.ofString() ).body() );
            // another session is not signed in
            assertEquals( "false", HttpClient.newHttpClient().send( page, HttpResponse.BodyHandlers.ofString() ).body() );
        } finally {
            // Stopped in finally so the listener closes even when an assertion fails, and before
            // the shared flag is reset.
            listener.stop();
            ConfigHub.getInstance().getCurrent().put( "systempermission.enabled", "false" );
        }
    }

    /** A standard account gets the permission that the stored system permissions grant to its name, here with an umlaut. */
    @Test
    void storedSystemPermissionsGrantTheSignedInUser() throws Exception {
        UserManager users = UserManager.getInstance();
        UserAccount account = users.createUserAccount( UserAccountType.Standard, new MutableUserData() );
        // The login name holds a non-ASCII letter, so the request body below must be encoded.
        users.updateLoginSettings( account.getID(), List.of( new LoginSettings( "system", "j\u00f6rg", "secret" ) ), List.of() );
        PermissionStore store = new PermissionStore();
        store.setFlag( new Principal2( "j\u00f6rg", Principal2.PrincipalType.USER ), Permission.INTERFACE_REMOTE_DESIGNER, Boolean.TRUE );
        // The store is serialized to XML under "systempermissions" before the listener starts.
        ConfigHub.getInstance().getCurrent().put( "systempermissions", PermissionHandler.toXml( store, null ) );
        ConfigHub.getInstance().getCurrent().put( "systempermission.enabled", "true" );
        ReportListener listener = new ReportListener( new ConnectorSettings( true, true, "127.0.0.1" ) );
        try {
            String base = "http://127.0.0.1:" + listener.getPort();
            HttpRequest page = HttpRequest.newBuilder( URI.create( base + "/permission?name=interface_repository" ) ).build();
            HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
            // The answer is discarded; this request only lets the client's session exist before
            // the login.
            client.send( page, HttpResponse.BodyHandlers.ofString() );
            // The name is UTF-8 URL-encoded and the charset is declared in the content type, so
            // the server can decode the umlaut. The login helper would send it raw.
            HttpResponse<String> signedIn = client.send( HttpRequest.newBuilder( URI.create( base + "/formlogin?RequestPage=/" ) )
                            .header( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" )
                            .POST( HttpRequest.BodyPublishers.ofString( "username=" + URLEncoder.encode( "j\u00f6rg", StandardCharsets.UTF_8 ) + "&password=secret" ) )
                            .build(), HttpResponse.BodyHandlers.ofString() );
            assertEquals( 302, signedIn.statusCode(), signedIn.body() );
            assertEquals( "true", client.send( page, HttpResponse.BodyHandlers.ofString() ).body() );
        } finally {
            listener.stop();
            ConfigHub.getInstance().getCurrent().put( "systempermission.enabled", "false" );
            // Cleared so the stored grant does not reach later tests.
            ConfigHub.getInstance().getCurrent().put( "systempermissions", "" );
        }
    }
}
