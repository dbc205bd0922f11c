// Stand-in for the macOS application extension com.apple.eawt (macOS only, served by no registry), on java.awt.Desktop.
package com.apple.eawt;

/**
 * Told when the application is asked to open files.
 */
public interface OpenFilesHandler {

    /**
     * Handles the event.
     */
    void openFiles( AppEvent.OpenFilesEvent e );
}
