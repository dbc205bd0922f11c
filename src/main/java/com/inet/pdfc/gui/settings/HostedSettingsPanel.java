/*
 * Settings panel base class that also holds a comparison view; activating the panel makes that
 * view show its print preview, passing the overlap panel only while overlap mode is active.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.gui.ComparisonView;

public abstract class HostedSettingsPanel extends SettingsPanel {

    private ComparisonView host2;

    public HostedSettingsPanel(final SettingsHost host, final ComparisonView host2) {
        super(host);
        this.host2 = host2;
    }

    @Override
    public void setActive(final boolean b) {
        super.setActive(b);
        if(b) {
            host2.showPrintPreview(host2.isOverlapActive()?host2.getOverlapPanel():null);
        }
    }
    
    protected ComparisonView getHost2() {
        return host2;
    }

}
