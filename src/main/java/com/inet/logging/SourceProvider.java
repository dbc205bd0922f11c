package com.inet.logging;

public class SourceProvider {

    /**
     * Returns the source object that should be used in the log event.
     *
     * @return null by default
     */
    public Object getSource() {
        // Called on the logging thread for every event, so subclass overrides should stay cheap.
        return null;
    };
}
