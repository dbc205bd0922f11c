/*
 * Task planner result action that, when run, passes its stored size range, date range and flag to
 * ComparisonsUtils.removeComparisons and does not read the job result list.
 */
package com.inet.pdfc.plugins.maintenance.server.taskplanner.persistence;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsUtils;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.io.IOException;
import java.util.List;

/**
 * A {@link ResultAction} that runs the comparison maintenance for the given size and date ranges.
 */
public class ComparisonsResultAction extends ResultAction
{
    private ComparisonsUtils.Range sizeRange;
    private ComparisonsUtils.Range dateRange;
    private boolean flag;

    public ComparisonsResultAction(ComparisonsUtils.Range sizeRange, ComparisonsUtils.Range dateRange, boolean flag)
    {
        this.sizeRange = sizeRange;
        this.dateRange = dateRange;
        this.flag = flag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handle( List<JobResultContainer> list ) throws TaskExecutionException
    {
        setProgress( 0 );
        try
        {
            // The ranges and flag come unchanged from the constructor, so each run of one instance
            // makes the same call.
            ComparisonsUtils.removeComparisons( sizeRange, dateRange, flag );
        }
        catch( IOException e )
        {
            // The IOException is rethrown as a ClientMessageException whose message comes from
            // StringFunctions.getUserFriendlyErrorMessage.
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
        finally
        {
            // Because this is in finally, progress reaches 100 whether the call returns or throws.
            setProgress( 100 );
        }
    }
}
