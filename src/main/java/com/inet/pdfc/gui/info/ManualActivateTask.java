/*
 * Opens the manual activation dialog when a LicenseInfoPanel link is clicked. run only queues the
 * work with SwingUtilities.invokeLater, so the ManualActivationDialog, owned by the panel's
 * infoDialog and titled with the manual-activation message, is created on the event thread.
 */
package com.inet.pdfc.gui.info;

import com.inet.pdfc.gui.ManualActivationDialog;
import com.inet.pdfc.i18n.Messages;

import javax.swing.SwingUtilities;

class ManualActivateTask implements Runnable {

    final LicenseInfoPanel lip;

    ManualActivateTask( LicenseInfoPanel licenseInfoPanel ) {
        this.lip = licenseInfoPanel;
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                new ManualActivationDialog( lip.infoDialog, Messages.getMsg( "License.Gui.ManualActivate" ), true ).setVisible(
                                                                                                                       true );
            }
        } );
    }
}
