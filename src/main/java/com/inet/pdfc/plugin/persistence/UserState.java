package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;

/**
 * Representation of the state of a user.
 */
@InternalApi
public enum UserState {
    /** the user has an active session */
    ACTIVE,
    /** the user hasn't an active session, but another user is active on this comparison */
    IDLE,
    /** the user hasn't an active session and no session it using this comparison */
    DISCONNECTED
}
