/*
 * Carries the whole list of profiles that remain after a deletion, not only the id of the profile
 * that was removed.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;

import java.util.List;

/**
 * The profiles that are left after a profile was deleted.
 */
@JsonData
public class DeleteProfileResponse {

    private List<CompareProfile> profiles;

    /**
     * @param profiles the profiles
     */
    public DeleteProfileResponse( List<CompareProfile> profiles ) {
        this.profiles = profiles;
    }
}
