// Stand-in for the platform's class com.inet.config.ModulePriority (the maker's platform is not served by any registry).
package com.inet.config;

import java.util.List;

/**
 * The order of the modules in the remote GUI.
 */
public class ModulePriority {

    private List<String> priorityModules;

    private List<String> otherModules;

    /**
     * @param priorityModules the modules in the order of their priority
     */
    public void setPriorityModules( List<String> priorityModules ) {
        this.priorityModules = priorityModules;
    }

    /**
     * @param otherModules the modules after the priority modules
     */
    public void setOtherModules( List<String> otherModules ) {
        this.otherModules = otherModules;
    }
}
