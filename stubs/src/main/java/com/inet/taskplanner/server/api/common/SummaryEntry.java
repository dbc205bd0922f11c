// Stand-in for the platform's class com.inet.taskplanner.server.api.common.SummaryEntry (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.common;

/**
 * A line of the summary of a job or an action: a label and a value.
 */
public class SummaryEntry {

    private final String label;

    private final String value;

    /**
     * @param label the label
     * @param value the value, null for a line with the label only
     */
    public SummaryEntry( String label, String value ) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? label : label + ": " + value;
    }
}
