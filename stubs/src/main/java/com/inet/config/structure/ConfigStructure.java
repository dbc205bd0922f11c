// Stand-in for the platform's class com.inet.config.structure.ConfigStructure (the maker's platform is not served by any registry).
package com.inet.config.structure;

/**
 * The structure of the configuration as the configuration user interface shows it.
 */
public class ConfigStructure {

    /**
     * What the user interface does after a value was saved.
     */
    public enum SaveState {
        /** The value was not handled. */
        NONE,
        /** The value was saved. */
        SAVE,
        /** The value was saved and the structure must be loaded again. */
        RELOAD
    }
}
