// Stand-in for the macOS application extension com.apple.eawt (macOS only, served by no registry), on java.awt.Desktop.
package com.apple.eawt;

/**
 * Told when the user wants to see the preferences.
 */
public interface PreferencesHandler {

    /**
     * Handles the event.
     */
    void handlePreferences( AppEvent.PreferencesEvent e );
}
