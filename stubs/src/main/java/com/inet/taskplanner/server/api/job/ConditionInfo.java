// Stand-in for the platform's class com.inet.taskplanner.server.api.job.ConditionInfo (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.field.Field;

import java.util.List;

/**
 * The inputs of the condition of a job.
 */
public class ConditionInfo {

    private final List<Field> fields;

    /**
     * @param fields the inputs
     */
    public ConditionInfo( List<Field> fields ) {
        this.fields = fields;
    }
}
