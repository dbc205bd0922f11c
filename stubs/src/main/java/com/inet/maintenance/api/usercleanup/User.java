// Stand-in for the platform's class com.inet.maintenance.api.usercleanup.User (the maker's platform is not served by any registry).
package com.inet.maintenance.api.usercleanup;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A user in the list of the user cleanup, with the size of the data held for him.
 */
@JsonData
public class User {

    private GUID id;

    private String displayName;

    private long lastModified;

    private long size;

    /**
     * @param id the ID of the account
     * @param displayName the display name
     * @param lastModified the time of the last change of the account
     * @param size the size of the data in bytes
     */
    public User( GUID id, String displayName, long lastModified, long size ) {
        this.id = id;
        this.displayName = displayName;
        this.lastModified = lastModified;
        this.size = size;
    }

    /**
     * Adds the data of another entry of the same user.
     *
     * @param other the other entry
     */
    public void mergeWithUser( User other ) {
        size += other.size;
        lastModified = Math.max( lastModified, other.lastModified );
    }

    /**
     * @return the ID of the account
     */
    public GUID getId() {
        return id;
    }

    /**
     * @return the size of the data in bytes
     */
    public long getSize() {
        return size;
    }
}
