// Stand-in for the platform's class com.inet.dashboard.api.model.DashboardWidgetDefinition (the maker's platform is not served by any registry).
package com.inet.dashboard.api.model;

import com.inet.id.GUID;

import java.util.HashMap;
import java.util.Map;

/**
 * A widget placed on a dashboard: its ID, its type and its settings.
 */
public class DashboardWidgetDefinition {

    private final GUID id;

    private final String type;

    private final Map<String, Object> settings;

    /**
     * @param id the ID of the widget on the dashboard
     * @param type the extension name of the widget
     * @param settings the settings
     */
    public DashboardWidgetDefinition( GUID id, String type, Map<String, Object> settings ) {
        this.id = id;
        this.type = type;
        this.settings = new HashMap<>( settings );
    }

    /**
     * @return the ID of the widget on the dashboard
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the extension name of the widget
     */
    public String getType() {
        return type;
    }

    /**
     * @return the settings, can be changed
     */
    public Map<String, Object> getSettings() {
        return settings;
    }
}
