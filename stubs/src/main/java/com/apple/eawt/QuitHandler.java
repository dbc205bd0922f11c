// Stand-in for the macOS application extension com.apple.eawt (macOS only, served by no registry), on java.awt.Desktop.
package com.apple.eawt;

/**
 * Told when the user wants to quit; the handler answers through the response.
 */
public interface QuitHandler {

    /**
     * Handles the event.
     */
    void handleQuitRequestWith( AppEvent.QuitEvent e, QuitResponse response );
}
