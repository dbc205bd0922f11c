// Stand-in for the platform's interface com.inet.dashboard.api.DashboardWidget (the maker's platform is not served by any registry).
package com.inet.dashboard.api;

import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;
import com.inet.plugin.NamedExtension;

import java.net.URL;
import java.util.Map;

/**
 * A type of widget of the dashboard. A client registers the widgets it shows and receives their values.
 */
public interface DashboardWidget extends NamedExtension {

    /**
     * @return the category in the list of widgets
     */
    String getCategory();

    /**
     * @return the display name
     */
    String getDisplayName();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the icon or null
     */
    URL getIcon();

    /**
     * @return true if the current user can use the widget
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return the user interface of the settings of the widget
     */
    UIBuilder getSettingsUI();

    /**
     * @param settings the settings of the widget
     * @return the name of the client component that shows the widget
     */
    String getRenderer( Map<String, Object> settings );

    /**
     * A client shows the widget: the widget sends its values to the client from now on.
     *
     * @param clientID the client
     * @param definition the widget on the dashboard of the client
     */
    void register( String clientID, DashboardWidgetDefinition definition );

    /**
     * The client no longer shows the widget.
     *
     * @param clientID the client
     * @param definition the widget on the dashboard of the client
     */
    void unregister( String clientID, DashboardWidgetDefinition definition );
}
