// Stand-in for the platform's interface com.inet.taskplanner.server.api.result.Result (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.result;

import java.util.List;

/**
 * A result of a job.
 */
public interface Result {

    /**
     * @return the flavors of this result
     */
    List<ResultFlavor> getFlavors();

    /**
     * Releases the result after the actions of the task have run.
     *
     * @throws Exception if releasing fails
     */
    void cleanup() throws Exception;
}
