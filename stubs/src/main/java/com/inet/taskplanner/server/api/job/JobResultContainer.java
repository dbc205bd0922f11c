// Stand-in for the platform's interface com.inet.taskplanner.server.api.job.JobResultContainer (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;
import java.util.Map;

/**
 * The results of a run of a job, which the task planner hands to the result actions.
 */
public interface JobResultContainer {

    /**
     * @return the flavors of the results
     */
    List<ResultFlavor> getFlavors();

    /**
     * @param flavor a flavor
     * @return the results of the flavor
     */
    List<Result> getResults( ResultFlavor flavor );

    /**
     * @return the values of the placeholders of the job, for example in the names of results
     */
    Map<String, String> getProperties();

    /**
     * Releases the results after the actions have run.
     */
    void cleanup();
}
