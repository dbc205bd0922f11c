package com.inet.pdfc.gui;

import java.awt.Rectangle;

/**
 * Listener interface to detect visible area changes
 *
 */
public interface VisibleAreaListener
{
    /**
     * Notification of visible area changes
     *
     * @param area the current area that is visible
     */
    void onVisibleAreaChanged( Rectangle area );
}
