/*
 * Returns the id of a newly created profile copy as a string, together with the whole profile list
 * that now includes it; both are fixed at construction.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;

import java.util.List;

/**
 * The new profile and the profiles after it was added.
 */
@JsonData
public class DuplicateProfileResponse {

    private String id;

    private List<CompareProfile> profiles;

    /**
     * @param id the id of the new profile
     * @param profiles the profiles
     */
    public DuplicateProfileResponse( String id, List<CompareProfile> profiles ) {
        this.id = id;
        this.profiles = profiles;
    }
}
