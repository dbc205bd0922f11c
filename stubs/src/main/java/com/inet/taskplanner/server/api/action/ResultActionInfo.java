// Stand-in for the platform's class com.inet.taskplanner.server.api.action.ResultActionInfo (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.action;

import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

/**
 * The description of a kind of result action for the user: names, icon, help and the inputs of its settings.
 */
public class ResultActionInfo {

    private final String extensionName;

    private final String displayName;

    private final String description;

    private final URL icon;

    private final String helpKey;

    private final List<Field> fields;

    /**
     * @param extensionName the name of the ResultActionFactory
     * @param displayName the name for the user
     * @param description the description
     * @param icon the icon, 32 pixels
     * @param helpKey the key of the help page
     * @param fields the inputs of the settings
     */
    public ResultActionInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<Field> fields ) {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
        this.helpKey = helpKey;
        this.fields = fields;
    }
}
