// Stand-in for the platform's class com.inet.taskplanner.server.api.action.ResultActionDefinition (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.action;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of a result action of a task: the name of its ResultActionFactory and its properties.
 */
public class ResultActionDefinition {

    private final String extensionName;

    private final Map<String, String> properties;

    /**
     * @param extensionName the name of the ResultActionFactory
     * @param properties the settings
     */
    public ResultActionDefinition( String extensionName, Map<String, String> properties ) {
        this.extensionName = extensionName;
        this.properties = new HashMap<>( properties );
    }

    /**
     * @return the name of the ResultActionFactory
     */
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @param key the key
     * @return the value or null
     */
    public String getProperty( String key ) {
        return properties.get( key );
    }
}
