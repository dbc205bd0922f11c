// Stand-in for the platform's class com.inet.taskplanner.server.api.job.JobInfo (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

/**
 * The description of a kind of job for the user: names, icon, help and the inputs of its settings.
 */
public class JobInfo {

    private final String extensionName;

    private final String displayName;

    private final String description;

    private final URL icon;

    private final String helpKey;

    private final ConditionInfo condition;

    private final List<Field> fields;

    private final List<String> placeholders;

    /**
     * @param extensionName the name of the JobFactory
     * @param displayName the name for the user
     * @param description the description
     * @param icon the icon, 32 pixels
     * @param helpKey the key of the help page
     * @param condition the inputs of the condition
     * @param fields the inputs of the settings
     * @param placeholders the keys of the properties of the results that can stand in names
     */
    public JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey, ConditionInfo condition, List<Field> fields,
                    List<String> placeholders ) {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
        this.helpKey = helpKey;
        this.condition = condition;
        this.fields = fields;
        this.placeholders = placeholders;
    }
}
