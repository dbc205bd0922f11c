// Stand-in for the platform's class com.inet.shared.servlet.PortChecker (the maker's platform is not served by any registry).
package com.inet.shared.servlet;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Checks whether the web server can listen on a port.
 */
public class PortChecker {

    /**
     * @param port the port
     * @return true if no other program listens on the port
     */
    public boolean isPortAvailable( int port ) {
        try( ServerSocket socket = new ServerSocket( port ) ) {
            socket.setReuseAddress( true );
            return true;
        } catch( IOException | IllegalArgumentException e ) {
            return false;
        }
    }
}
