/*
 * Carries the ID, localized name and localized description of a stored comparison profile as JSON
 * output. All three are read once in the constructor.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;

import java.util.Locale;

/**
 * A profile for the configuration of comparisons
 */
@JsonData
public class Profile extends DefaultOutputElement
{
    private String guid;

    private String name;

    private String description;

    /**
     * @param profile the profile
     * @param locale the language of name and description
     */
    public Profile( ProfilePersistence profile, Locale locale )
    {
        // The GUID is kept in its string form for the JSON answer.
        this.guid = String.valueOf( profile.getGUID() );
        this.name = profile.getName( locale );
        this.description = profile.getDescription( locale, true );
    }
}
