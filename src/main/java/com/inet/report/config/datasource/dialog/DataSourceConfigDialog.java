/*
 * Opens the data source dialog on one configuration in the user scope. It retitles that window
 * through a global AWT window listener that is active only for the duration of the call.
 */
package com.inet.report.config.datasource.dialog;

import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;

/**
 * Edits one data source configuration in the modal data source dialog under a given title.
 */
public class DataSourceConfigDialog
{
    /**
     * Edit the given configuration in the user scope.
     * 
     * @param parent parent frame of the modal dialog
     * @param config the configuration to edit
     * @param title the title of the dialog
     * @return the edited configuration, or null if the user cancelled the editing
     */
    public static DataSourceConfig edit( final Frame parent, DataSourceConfig config, final String title )
    {
        // the dialog that opens for the parent gets the title
        AWTEventListener titler = event -> {
            // Only dialogs owned by this parent are retitled, and only on WINDOW_OPENED, so other
            // windows opened meanwhile keep their titles.
            if( event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof Dialog && ((Dialog)event.getSource()).getOwner() == parent )
            {
                ((Dialog)event.getSource()).setTitle( title );
            }
        };
        // Must be registered before showDialog, which blocks while the modal dialog is open;
        // registering it later would miss the open event.
        Toolkit.getDefaultToolkit().addAWTEventListener( titler, AWTEvent.WINDOW_EVENT_MASK );
        try
        {
            return DataSourceDialog.showDialog( parent, config, DataSourceConfigurationManager.SCOPE_USER, true );
        }
        finally
        {
            // Removed in finally so the global listener never outlives this call, even when
            // showDialog throws.
            Toolkit.getDefaultToolkit().removeAWTEventListener( titler );
        }
    }
}
