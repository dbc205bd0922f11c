package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Information about a session of a user.
 */
@JsonData
@InternalApi
public class UserSession {

    /**
     * Set when the object is created, including by the JSON constructor, unless the parsed data
     * overwrites it.
     */
    private long lastAccessed = System.currentTimeMillis();

    private boolean idle;

    private String userSession;

    private GUID userID;

    private UserSession() {
        // use in Json-Parsing
    }

    /**
     * @param userID of the session.
     * @param userSession the id of the session.
     */
    public UserSession( GUID userID, String userSession ) {
        this.userID = userID;
        this.userSession = userSession;
    }

    /**
     * @return the id of the user that is related to this session.
     */
    public GUID getUserID() {
        return userID;
    }

    /**
     * @return the id of the user session.
     */
    public String getSessionID() {
        return userSession;
    }

    /**
     * @return the time when this session was accessed previously.
     */
    public long getLastAccess() {
        return lastAccessed;
    }

    /**
     * Update the last time of access to the current time.
     */
    public void updateAccess() {
        lastAccessed = System.currentTimeMillis();
    }

    /**
     * @param idle there could be idle time of a session.
     */
    public void setIdle( boolean idle ) {
        this.idle = idle;
    }

    /**
     * @return true if have idle time.
     */
    public boolean isIdle() {
        return idle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((userSession == null) ? 0 : userSession.hashCode());
        // userID must not be null here or in equals, because userID.hashCode() and userID.equals()
        // would throw NullPointerException.
        result = prime * result + userID.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Equality uses only the user ID and session ID. Access time and idle state are ignored,
        // so a session stays the same set or map key as it updates.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserSession other = (UserSession)obj;
        if( !userID.equals( other.userID ) ) {
            return false;
        }
        if (userSession == null) {
            if (other.userSession != null) {
                return false;
            }
        } else if (!userSession.equals(other.userSession)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return userSession + ", userID=" + getUserID() + ", " + ( isIdle() ? "idle" : "not idle" );
    }

}
