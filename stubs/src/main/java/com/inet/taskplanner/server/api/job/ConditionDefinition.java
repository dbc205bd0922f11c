// Stand-in for the platform's class com.inet.taskplanner.server.api.job.ConditionDefinition (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.job;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the condition of a job: the result actions of a task run only if the job meets it.
 */
public class ConditionDefinition {

    private final Map<String, String> properties;

    /**
     * @param properties the settings
     */
    public ConditionDefinition( Map<String, String> properties ) {
        this.properties = new HashMap<>( properties );
    }

    /**
     * @param key the key
     * @return the value or null
     */
    public String getProperty( String key ) {
        return properties.get( key );
    }
}
