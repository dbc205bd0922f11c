// Stand-in for the platform's class com.inet.taskplanner.server.api.job.JobDefinition (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.job;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The settings of a job of a task: the name of its JobFactory, its properties and its condition.
 */
public class JobDefinition {

    private final String extensionName;

    private final Map<String, String> properties;

    private ConditionDefinition condition;

    /**
     * @param extensionName the name of the JobFactory
     * @param properties the settings
     */
    public JobDefinition( String extensionName, Map<String, String> properties ) {
        this.extensionName = extensionName;
        this.properties = new HashMap<>( properties );
    }

    /**
     * @return the name of the JobFactory
     */
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @return the settings
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @param key the key
     * @return the value or null
     */
    public String getProperty( String key ) {
        return properties.get( key );
    }

    /**
     * @return the condition or null for none
     */
    @Nullable
    public ConditionDefinition getCondition() {
        return condition;
    }

    /**
     * @param condition the condition, null for none
     */
    public void setCondition( @Nullable ConditionDefinition condition ) {
        this.condition = condition;
    }
}
