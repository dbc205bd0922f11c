package com.inet.report.config.ui;

import com.inet.config.Configuration;
import com.inet.report.config.model.Section;

import java.util.List;

/**
 * Interface for the GUI component displaying a list of Configurations
 *
 */
public interface ConfigListView {

    /**
     * Interface for a selection listener. An object implementing this interface
     * is notified if a configuration is selected by the user.
     */
    public interface ConfigSelectionListener {
        /**
         * Method called by the {@link ConfigListView} implementation if a user
         * selects a configuration for the report. Only one configuration can be
         * selected at a time.
         *
         * @param selectedConfig the configuration currently selected by the
         * user.
         */
        void onConfigSelected(Configuration selectedConfig);
    }

    /**
     * Adds a selection listener to the view
     *
     * @param listener
     */
    public void addListener(ConfigSelectionListener listener);

    /**
     * Sets the list of configurations to be displayed to the user.
     *
     * @param scopeList
     */
    public void setConfigurations(List<Configuration> scopeList);

    /**
     * Sets the list of groups avaiable to the active configuration.
     *
     * @param groups a list of {@link Section} objects.
     */
    public void setGroups(List<Section> groups);

    /**
     * Removes everything the view shows; counterpart to setConfigurations and setGroups.
     */
    public void clear();
}
