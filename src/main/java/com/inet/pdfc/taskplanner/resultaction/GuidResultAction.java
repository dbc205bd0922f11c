/*
 * Titles each comparison named by a GUID result of a finished job. It walks the job result
 * containers and takes only results of GUID_FLAVOR. For each one it finds the comparison through
 * the persistence factory of ComparisonJob2 and sets its title meta property.
 */
package com.inet.pdfc.taskplanner.resultaction;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.taskplanner.job.ComparisonJob2;
import com.inet.pdfc.taskplanner.result.GuidResult;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.IOException;
import java.util.List;

/**
 * {@link ResultAction} that keeps the comparisons of the {@link GuidResult}s: it gives each one a title, so the
 * cleanup of the job results does not remove it.
 */
public class GuidResultAction extends ResultAction
{
    /**
     * The flavor of the results that carry the GUID of a comparison
     */
    public static final ResultFlavor GUID_FLAVOR = new ResultFlavor( "pdfc.guid" );

    /**
     * Null or empty means each comparison is titled with its own GUID string.
     */
    private String title;

    /**
     * @param title the title of the kept comparisons; an empty title keeps each one under its GUID
     */
    public GuidResultAction( String title )
    {
        this.title = title;
    }

    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        try
        {
            for( JobResultContainer container : results )
            {
                for( Result result : container.getResults( GUID_FLAVOR ) )
                {
                    // The cast relies on every GUID_FLAVOR result being a GuidResult; any other
                    // class throws a ClassCastException.
                    GuidResult guidResult = (GuidResult)result;
                    ComparePersistence persistence = ComparisonJob2.getPersistenceFactory().getPersistence( guidResult.getGuid() );
                    // A GUID with no stored comparison is skipped.
                    if( persistence != null )
                    {
                        persistence.setMetaProperty( ComparePersistence.KEY_TITLE, title == null || title.isEmpty() ? guidResult.getGuid().toString() : title );
                    }
                }
            }
        }
        catch( IOException e )
        {
            // An IOException ends the whole run: later results are not titled, and the task gets a
            // TaskExecutionException.
            throw new TaskExecutionException( e );
        }
    }
}
