/*
 * Opens a Swing window that lists the configurations of the readable scopes and shows the
 * categories of the configuration the user selects. main sets up the plug-ins, then builds the
 * window on the event thread and registers an ij instance as its selection listener.
 * onConfigSelected then loads the groups of the selection, filtered by the mode given at
 * construction.
 */
package com.inet.report;

import com.inet.config.ConfigHub;
import com.inet.config.Configuration;
import com.inet.plugin.PluginManager;
import com.inet.report.config.ConfigLoader;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.ui.ConfigListView;
import com.inet.report.config.ui.MainFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * The configuration manager, started by {@link com.inet.report.config.importer.ConfigManagerLauncher}: shows the
 * configurations of all readable scopes and the categories of the selected one.
 */
public class ij implements ConfigListView.ConfigSelectionListener {

    private final ConfigListView view;

    /**
     * Passed to ConfigLoader.loadGroups as the category filter.
     */
    private final int mode;

    /**
     * @param view the window showing the configurations
     * @param mode the {@link Property#getVisibility() visibility} to filter the categories for
     */
    ij( ConfigListView view, int mode ) {
        this.view = view;
        this.mode = mode;
    }

    /**
     * Opens the configuration manager.
     * @param args not used
     */
    public static void main( String[] args ) {
        // the categories ask the plug-ins for their settings, as in com.inet.Main
        PluginManager.getInstance().init( 14, null );
        // The window is created on the Swing event thread, after the plug-in manager has been
        // initialized on the calling thread.
        SwingUtilities.invokeLater( () -> {
            MainFrame frame = new MainFrame( Property.MODE_ALL );
            ij manager = new ij( frame, Property.MODE_ALL );
            frame.addListener( manager );
            List<Configuration> configs = new ArrayList<>();
            // Scopes that ConfigHub reports as unreadable are skipped, so the list may be empty.
            for( int scope : new int[] { 1, 2, 4 } ) {
                if( ConfigHub.canRead( scope ) ) {
                    configs.addAll( Arrays.asList( ConfigHub.getInstance().list( scope ) ) );
                }
            }
            frame.setConfigurations( configs );
            frame.clear();
        } );
    }

    /** {@inheritDoc} */
    @Override
    public void onConfigSelected( Configuration selectedConfig ) {
        // A cleared selection empties the category view instead of loading anything.
        if( selectedConfig == null ) {
            view.setGroups( null );
            return;
        }
        // The selection is made current in ConfigHub before its groups are loaded.
        ConfigHub.getInstance().setCurrent( selectedConfig );
        view.setGroups( ConfigLoader.loadGroups( selectedConfig.getScope(), selectedConfig.getName(), Locale.getDefault(), mode ) );
    }
}
