// Stand-in for the platform's class com.inet.taskplanner.server.api.TaskPlanner (the maker's platform is not served by any registry).
// The tasks are held in memory while the host runs: a task is a job definition, an optional schedule and result action
// definitions. A task runs as the user who added it, when asked or each time its schedule is due; if its job meets
// its condition, the results go to the result actions, and then they are released. A task without job runs only its
// actions, without results, for example a cleanup on a schedule.
package com.inet.taskplanner.server.api;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Holds and runs the tasks.
 */
public class TaskPlanner {

    /** The permission to use the task planner. */
    public static final Permission PERMISSION_TASKPLANNER = Permission.valueOfExistingOrCreate( "taskplanner" );

    private static final TaskPlanner INSTANCE = new TaskPlanner();

    private final Map<GUID, Task> tasks = new ConcurrentHashMap<>();

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor( runnable -> {
        Thread thread = new Thread( runnable, "TaskPlanner" );
        thread.setDaemon( true );
        return thread;
    } );

    /**
     * A stored task.
     */
    private static class Task {

        private final GUID owner;

        private final JobDefinition job;

        private final List<ResultActionDefinition> actions;

        private ScheduledFuture<?> schedule;

        private Task( GUID owner, JobDefinition job, List<ResultActionDefinition> actions ) {
            this.owner = owner;
            this.job = job;
            this.actions = actions;
        }
    }

    /**
     * @return the task planner
     */
    public static TaskPlanner getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a task for the current user.
     *
     * @param job the job, null for a task of actions only
     * @param series the schedule, null to run the task only when asked
     * @param actions the result actions
     * @return the ID of the task
     * @throws ValidationException if a definition is not valid or names no registered factory
     */
    public GUID addTask( @Nullable JobDefinition job, @Nullable SeriesDefinition series, List<ResultActionDefinition> actions ) throws ValidationException {
        GUID id = GUID.generateNew();
        GUID owner = UserManager.getInstance().getCurrentUserAccountID();
        if( job != null ) {
            jobFactory( job ).validateDefinition( job, id );
        }
        for( ResultActionDefinition action : actions ) {
            actionFactory( action ).validateDefinition( action, owner );
        }
        Task task = new Task( owner, job, new ArrayList<>( actions ) );
        tasks.put( id, task );
        if( series != null ) {
            task.schedule = timer.scheduleAtFixedRate( () -> {
                try {
                    executeTask( id );
                } catch( Throwable th ) {
                    LogManager.getApplicationLogger().error( "Task " + id + " failed: " + th );
                }
            }, series.getInterval(), series.getInterval(), TimeUnit.MILLISECONDS );
        }
        return id;
    }

    /**
     * Removes a task and its schedule.
     *
     * @param id the ID of the task
     */
    public void removeTask( GUID id ) {
        Task task = tasks.remove( id );
        if( task != null && task.schedule != null ) {
            task.schedule.cancel( false );
        }
    }

    /**
     * Runs a task now in the current thread, as the user who added it.
     *
     * @param id the ID of the task
     * @return true if the job met its condition and the result actions ran
     * @throws TaskExecutionException if the job or an action fails
     * @throws IllegalArgumentException if there is no such task
     */
    public boolean executeTask( GUID id ) throws TaskExecutionException {
        Task task = tasks.get( id );
        if( task == null ) {
            throw new IllegalArgumentException( "No task " + id );
        }
        try( UserAccountScope scope = UserAccountScope.create( task.owner ) ) {
            if( task.job == null ) {
                runActions( task, Collections.emptyList() );
                return true;
            }
            JobFactory<?> factory;
            try {
                factory = jobFactory( task.job );
                factory.validateDefinition( task.job, id );
            } catch( ValidationException ex ) {
                throw new TaskExecutionException( ex );
            }
            Job job = factory.createInstanceFrom( task.job, id );
            JobResultContainer results = job.execute();
            if( results == null ) {
                return false;
            }
            try {
                if( !job.isConditionMet() ) {
                    return false;
                }
                runActions( task, Collections.singletonList( results ) );
                return true;
            } finally {
                results.cleanup();
            }
        }
    }

    private static void runActions( Task task, List<JobResultContainer> results ) throws TaskExecutionException {
        for( ResultActionDefinition definition : task.actions ) {
            try {
                actionFactory( definition ).createAction( definition ).execute( results );
            } catch( ValidationException ex ) {
                throw new TaskExecutionException( ex );
            }
        }
    }

    private static JobFactory<?> jobFactory( JobDefinition job ) throws ValidationException {
        try {
            return ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, job.getExtensionName(), true );
        } catch( IllegalStateException ex ) {
            throw new ValidationException( ex.getMessage() );
        }
    }

    private static ResultActionFactory<?> actionFactory( ResultActionDefinition action ) throws ValidationException {
        try {
            return ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, action.getExtensionName(), true );
        } catch( IllegalStateException ex ) {
            throw new ValidationException( ex.getMessage() );
        }
    }
}
