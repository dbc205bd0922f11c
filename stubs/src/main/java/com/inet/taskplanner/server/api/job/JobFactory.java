// Stand-in for the platform's class com.inet.taskplanner.server.api.job.JobFactory (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.job;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A kind of job that a plugin registers; it describes the settings and creates the jobs from a definition.
 *
 * @param <T> the type of the jobs
 */
public abstract class JobFactory<T extends Job> implements NamedExtension {

    private final String extensionName;

    /**
     * @param extensionName the unique name, used by the job definitions
     */
    protected JobFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @return true if the current user may use this kind of job
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * @param userGUID the current user
     * @return the description for the user
     */
    public abstract JobInfo getInformation( GUID userGUID );

    /**
     * @param definition the definition
     * @param taskID the task of the definition
     * @throws ValidationException if the settings are not valid
     */
    protected abstract void validate( JobDefinition definition, GUID taskID ) throws ValidationException;

    /**
     * @param definition the definition
     * @return the summary for the user
     */
    public abstract JobSummaryInfo getSummary( JobDefinition definition );

    /**
     * Called when a setting whose field asks for updates changes.
     *
     * @param actual the current definition
     * @param previous the definition before the change
     * @param series the schedule
     * @param taskID the task
     * @return the values to change, null for none
     */
    public Map<String, String> updateValues( JobDefinition actual, JobDefinition previous, SeriesDefinition series, GUID taskID ) {
        return null;
    }

    /**
     * @param definition a valid definition
     * @return the job
     */
    protected abstract T createInstanceFrom( JobDefinition definition );

    /**
     * @param definition the definition
     * @param taskID the task of the definition, null for none
     * @throws ValidationException if the settings are not valid
     */
    public void validateDefinition( JobDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        validate( definition, taskID );
    }

    /**
     * @param definition the definition
     * @param taskID the task of the definition, null for none
     * @return the job, null if the settings are not valid
     */
    @Nullable
    public T createInstanceFrom( JobDefinition definition, @Nullable GUID taskID ) {
        try {
            validate( definition, taskID );
        } catch( ValidationException ex ) {
            return null;
        }
        return createInstanceFrom( definition );
    }
}
