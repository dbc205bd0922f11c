// Stand-in for the macOS application extension com.apple.eawt (macOS only, served by no registry), on java.awt.Desktop.
package com.apple.eawt;

/**
 * Told when the application is asked to open a URI.
 */
public interface OpenURIHandler {

    /**
     * Handles the event.
     */
    void openURI( AppEvent.OpenURIEvent e );
}
