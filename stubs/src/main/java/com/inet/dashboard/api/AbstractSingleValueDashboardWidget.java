// Stand-in for the platform's class com.inet.dashboard.api.AbstractSingleValueDashboardWidget (the maker's platform is not served by any registry).
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the widgets that show one value.
 */
public abstract class AbstractSingleValueDashboardWidget extends AbstractDashboardWidget {

    /**
     * @param extensionName the name of the widget type
     * @param msg the texts of the widget
     * @param prefix the prefix of the keys of the texts of the settings
     */
    protected AbstractSingleValueDashboardWidget( String extensionName, I18nMessages msg, String prefix ) {
        super( extensionName, msg, prefix );
    }

    @Override
    protected List<String> getRepresentations() {
        List<String> list = new ArrayList<>( super.getRepresentations() );
        list.removeIf( this::isMultiValueRepresentation );
        return list;
    }
}
