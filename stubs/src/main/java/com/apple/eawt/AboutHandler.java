// Stand-in for the macOS application extension com.apple.eawt (macOS only, served by no registry), on java.awt.Desktop.
package com.apple.eawt;

/**
 * Told when the user wants to see the about box.
 */
public interface AboutHandler {

    /**
     * Handles the event.
     */
    void handleAbout( AppEvent.AboutEvent e );
}
