// Stand-in for the platform's class com.inet.thread.job.JobInfo (the maker's platform is not served by any registry).
package com.inet.thread.job;

import com.inet.id.GUID;

/**
 * The description of a job of the {@link com.inet.thread.job.manager.JobManager}.
 */
public class JobInfo {

    private final String uuid;

    private final String type;

    private final GUID userId;

    /**
     * @param uuid the ID of the job
     * @param type the type of the job, for example "Comparison"
     * @param userId the user who started the job
     */
    public JobInfo( String uuid, String type, GUID userId ) {
        this.uuid = uuid;
        this.type = type;
        this.userId = userId;
    }

    /**
     * @return the ID of the job
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @return the type of the job
     */
    public String getType() {
        return type;
    }

    /**
     * @return the user who started the job
     */
    public GUID getUserId() {
        return userId;
    }
}
