/*
 * Sets two Mac system properties that move the Swing menu bar into the screen menu bar and give
 * the application a name. They only take effect if set before the toolkit reads them.
 */
package com.inet.viewer.mac;

/**
 * Settings of the viewer on macOS.
 */
public class FrameRect {

    /**
     * Puts the menu bar at the top of the screen and sets the application name.
     */
    public static void init() {
        System.setProperty( "apple.laf.useScreenMenuBar", "true" );
        System.setProperty( "apple.awt.application.name", "Report Viewer" );
    }
}
