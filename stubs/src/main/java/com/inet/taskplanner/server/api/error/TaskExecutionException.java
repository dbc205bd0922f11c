// Stand-in for the platform's class com.inet.taskplanner.server.api.error.TaskExecutionException (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.error;

/**
 * A job or an action of a task failed.
 */
public class TaskExecutionException extends Exception {

    /**
     * @param cause the cause
     */
    public TaskExecutionException( Throwable cause ) {
        super( cause );
    }
}
