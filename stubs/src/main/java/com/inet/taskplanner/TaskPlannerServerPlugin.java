// Stand-in for the platform's plugin "taskplanner" (the maker's platform is not served by any registry).
// The tasks are held by TaskPlanner. For users with the task planner permission it serves:
// POST /taskplanner/task with {"job":{"extensionName":..,"properties":{..},"condition":{..}},"interval":<ms>,
// "actions":[{"extensionName":..,"properties":{..}}]} adds a task ("job", "interval" and "condition" are optional) and answers
// {"id":..}; POST /taskplanner/task/<id>/run runs it and answers {"conditionMet":true|false}.
package com.inet.taskplanner;

import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The task planner of the host.
 */
@PluginInfo( id = "taskplanner", version = "1.0", description = "Stores tasks and runs their jobs and result actions" )
public class TaskPlannerServerPlugin implements ServerPlugin {

    /** The logger of the task planner. */
    public static final Logger LOGGER = LogManager.getLogger( "TaskPlanner" );

    @Override
    public void registerExtension( ServerPluginManager manager ) {
        if( ServerPluginManager.IS_SERVLET_API ) {
            manager.register( PluginServlet.class, new TaskServlet() );
        }
    }

    @Override
    public void init( ServerPluginManager manager ) {
        // the tasks are added at run time
    }

    /**
     * Serves the requests of the task planner.
     */
    private static class TaskServlet implements PluginServlet {

        @Override
        public String getPathSpec() {
            return "/taskplanner";
        }

        @Override
        public void init( ServletConfig config ) {
            // nothing to prepare
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            if( !SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER ) ) {
                response.sendError( HttpServletResponse.SC_FORBIDDEN );
                return;
            }
            String[] path = request.getRequestURI().substring( request.getContextPath().length() + getPathSpec().length() ).split( "/" );
            Object answer;
            try {
                if( path.length == 2 && path[1].equals( "task" ) ) {
                    Map<String, Object> task = new Json().fromJson( new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ), Map.class );
                    Map<String, Object> job = (Map<String, Object>)task.get( "job" );
                    JobDefinition definition = job == null ? null : new JobDefinition( (String)job.get( "extensionName" ), properties( job ) );
                    if( job != null && job.get( "condition" ) != null ) {
                        definition.setCondition( new ConditionDefinition( (Map<String, String>)job.get( "condition" ) ) );
                    }
                    List<ResultActionDefinition> actions = new ArrayList<>();
                    for( Map<String, Object> action : (List<Map<String, Object>>)task.getOrDefault( "actions", Collections.emptyList() ) ) {
                        actions.add( new ResultActionDefinition( (String)action.get( "extensionName" ), properties( action ) ) );
                    }
                    Object interval = task.get( "interval" );
                    SeriesDefinition series = interval == null ? null : new SeriesDefinition( ((Number)interval).longValue() );
                    answer = Collections.singletonMap( "id", TaskPlanner.getInstance().addTask( definition, series, actions ).toString() );
                } else if( path.length == 4 && path[1].equals( "task" ) && path[3].equals( "run" ) ) {
                    answer = Collections.singletonMap( "conditionMet", TaskPlanner.getInstance().executeTask( GUID.valueOf( path[2] ) ) );
                } else {
                    response.sendError( HttpServletResponse.SC_NOT_FOUND );
                    return;
                }
            } catch( ValidationException | IllegalArgumentException | ClassCastException ex ) {
                response.sendError( HttpServletResponse.SC_BAD_REQUEST, ex.getMessage() );
                return;
            } catch( TaskExecutionException ex ) {
                LOGGER.error( ex );
                response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf( ex.getCause() ) );
                return;
            }
            response.setContentType( "application/json; charset=utf-8" );
            new Json().toJson( answer, response.getOutputStream() );
        }

        private static Map<String, String> properties( Map<String, Object> definition ) {
            return (Map<String, String>)definition.getOrDefault( "properties", Collections.emptyMap() );
        }

        @Override
        public void destroy() {
            // nothing to release
        }
    }
}
