/*
 * Base class for settings panels that need the compare panel; when a panel becomes active it
 * switches the compare panel's preview.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.gui.ComparePanel;

public abstract class AbstractSettingsPanel extends SettingsComponent {
    private ComparePanel controller;

    public AbstractSettingsPanel(SettingsHost settingsHost, ComparePanel controller) {
        super( settingsHost );
        this.controller = controller;
    }

    @Override
    public void setActive( boolean active ) {
        super.setActive( active );
        if( active ) {
            // The overlay panel is previewed only while the compare panel is in overlap state;
            // otherwise null is passed.
            getController().setPreviewView( getController().isOverlapState() ? getController().getOverlayPanel() : null );
        }
    }

    protected ComparePanel getController() {
        return controller;
    }
}
