/*
 * Opens help pages for one locale, creating the window controller on the first showHelp call and
 * reusing it for every later call, so the window keeps its state between calls.
 */
package com.inet.help.swing;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.awt.Component;
import java.util.Locale;

/**
 * Shows help pages in the help window of one language; the window is created on first use.
 */
public class HelpViewer {

    /**
     * The logger of the help.
     */
    public static final Logger logger = LogManager.getLogger( "Help" );

    private final Locale locale;

    /**
     * Null until the first showHelp call.
     */
    private HelpWindowCtrl ctrl;

    /**
     * @param locale the language of the help
     */
    public HelpViewer( Locale locale ) {
        this.locale = locale;
    }

    /**
     * @param id the key of the page, null for the current page
     * @param component the window is placed relative to this component
     */
    public void showHelp( String id, Component component ) {
        if( ctrl == null ) {
            ctrl = new HelpWindowCtrl( locale );
        }
        // The id is passed on as it is, including null.
        ctrl.showHelp( id, component );
    }
}
