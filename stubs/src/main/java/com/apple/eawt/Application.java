// Stand-in for the macOS application extension com.apple.eawt (macOS only, served by no registry), on java.awt.Desktop.
package com.apple.eawt;

import java.awt.Desktop;

/**
 * The application: receives the requests of the operating system through {@link Desktop}.
 */
public class Application {

    private static final Application INSTANCE = new Application();

    private Application() {
    }

    /** @return the application */
    public static Application getApplication() {
        return INSTANCE;
    }

    private static Desktop desktop() {
        return Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
    }

    /** @param handler told when a URI is to be opened */
    public void setOpenURIHandler( OpenURIHandler handler ) {
        if( desktop() != null && desktop().isSupported( Desktop.Action.APP_OPEN_URI ) ) {
            desktop().setOpenURIHandler( e -> handler.openURI( new AppEvent.OpenURIEvent( e.getURI() ) ) );
        }
    }

    /** @param handler told when files are to be opened */
    public void setOpenFileHandler( OpenFilesHandler handler ) {
        if( desktop() != null && desktop().isSupported( Desktop.Action.APP_OPEN_FILE ) ) {
            desktop().setOpenFileHandler( e -> handler.openFiles( new AppEvent.OpenFilesEvent( e.getFiles() ) ) );
        }
    }

    /** @param handler told when the user wants to quit */
    public void setQuitHandler( QuitHandler handler ) {
        if( desktop() != null && desktop().isSupported( Desktop.Action.APP_QUIT_HANDLER ) ) {
            // The system's own QuitResponse r is dropped and the handler is given an empty
            // QuitResponse instead. In com.apple.eawt the handler answers a quit request through
            // that response, with performQuit or cancelQuit. Here it has nothing to call, so the
            // system's request gets no answer through it.
            desktop().setQuitHandler( ( e, r ) -> handler.handleQuitRequestWith( new AppEvent.QuitEvent(), new QuitResponse() ) );
        }
    }

    /** @param handler told when the user wants to see the preferences */
    public void setPreferencesHandler( PreferencesHandler handler ) {
        if( desktop() != null && desktop().isSupported( Desktop.Action.APP_PREFERENCES ) ) {
            desktop().setPreferencesHandler( e -> handler.handlePreferences( new AppEvent.PreferencesEvent() ) );
        }
    }

    /** @param handler told when the user wants to see the about box */
    public void setAboutHandler( AboutHandler handler ) {
        if( desktop() != null && desktop().isSupported( Desktop.Action.APP_ABOUT ) ) {
            desktop().setAboutHandler( e -> handler.handleAbout( new AppEvent.AboutEvent() ) );
        }
    }
}
