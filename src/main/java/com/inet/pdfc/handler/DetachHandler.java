package com.inet.pdfc.handler;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.SettingsAwareControl;
import com.inet.pdfc.gui.settings.SettingsBar;

import javax.swing.SwingUtilities;

/**
 * Control that opens the {@link SettingsBar} once the frame has been
 * detached.
 */
class DetachHandler extends SettingsAwareControl {

    final WindowActionHandler owner;

    /**
     * Constructs the detach handler for the settings bar.
     * 
     * @param owner of the settings bar and the handler
     */
    DetachHandler( WindowActionHandler owner ) {
        // Each CONFIG action while the frame is neither expanded nor maximized creates and
        // registers a new instance.
        this.owner = owner;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.pdfc.gui.SettingsAwareControl#onDetach()
     */
    @Override
    protected void onDetach() {
        // open the settings bar after the detach
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // invokeLater runs this after the current event has been handled, so the detach
                // finishes before the bar opens.
                SettingsBar bar = Repository.get(SettingsBar.class);
                bar.setOpen(true);
            }
        });
    }

}
