// Stand-in for the macOS application extension com.apple.eawt (macOS only, served by no registry), on java.awt.Desktop.
package com.apple.eawt;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * The events the application receives from the operating system.
 */
public class AppEvent {

    /** The application is asked to open a URI. */
    public static class OpenURIEvent extends AppEvent {

        private final URI uri;

        OpenURIEvent( URI uri ) {
            this.uri = uri;
        }

        /** @return the URI to open */
        public URI getURI() {
            return uri;
        }
    }

    /** The application is asked to open files. */
    public static class OpenFilesEvent extends AppEvent {

        private final List<File> files;

        OpenFilesEvent( List<File> files ) {
            this.files = files;
        }

        /** @return the files to open */
        public List<File> getFiles() {
            return files;
        }
    }

    /** The user wants to quit. */
    public static class QuitEvent extends AppEvent {
    }

    /** The user wants to see the preferences. */
    public static class PreferencesEvent extends AppEvent {
    }

    /** The user wants to see the about box. */
    public static class AboutEvent extends AppEvent {
    }
}
