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
 * Deletes comparison files from the persistence storage according to the
 * properties given in the task definition. The time and size conditions need to
 * be matched in order to delete the files.
 */
public class ComparisonCleanupAction extends ResultAction {

    private ComparisonsUtils.Range sizeRange;

    private ComparisonsUtils.Range dateRange;

    private boolean published;

    /**
     * Creates a new comparison cleanup action.
     *
     * @param sizeRange the size threshold in bytes
     * @param dateRange the date threshold
     * @param published if enabled file that are published will be deleted as well
     */
    public ComparisonCleanupAction(ComparisonsUtils.Range sizeRange, ComparisonsUtils.Range dateRange, boolean published) {
        this.sizeRange = sizeRange;
        this.dateRange = dateRange;
        this.published = published;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.taskplanner.server.api.action.ResultAction#handle(java.util.List)
     */
    @Override
    protected void handle(List<JobResultContainer> results) throws TaskExecutionException {
        // Progress is reset to 0 before the deletion starts, so a run always begins from an empty
        // progress bar.
        setProgress(0);
        try {
            // The job results are not read. Which comparisons are removed depends only on the two
            // ranges and the published flag.
            ComparisonsUtils.removeComparisons(this.sizeRange, this.dateRange, this.published);
        } catch (IOException e) {
            // handle may only throw TaskExecutionException as a checked exception, so the
            // IOException is turned into a ClientMessageException carrying a readable message.
            throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
        } finally {
            // This runs on failure too, so progress always ends at 100.
            setProgress(100);
        }
    }
}
