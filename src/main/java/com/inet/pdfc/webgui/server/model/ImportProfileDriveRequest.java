package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class ImportProfileDriveRequest {

    private GUID guid;

    private String drivePath;

    private String name;

    /**
     * Public no-argument constructor, used when the request is deserialized.
     */
    public ImportProfileDriveRequest() {

    }

    /**
     * @param guid the optional guid of an existing profile to be replaced
     * @param drivePath absolute drive path to profile file
     * @param name new profile name or optional for overwriting the existing profile
     */
    public ImportProfileDriveRequest( @Nullable GUID guid, @Nonnull String drivePath, @Nullable String name ) {
        this.guid = guid;
        this.drivePath = drivePath;
        this.name = name;
    }

    /**
     * @return the guid of the profile to overwrite or null
     */
    public @Nullable GUID getGuid() {
        return guid;
    }

    /**
     * @return the drive path
     */
    public @Nullable String getDrivePath() {
        return drivePath;
    }

    /**
     * @return the name of the new comparison profile
     */
    public @Nullable String getName() {
        return name;
    }

}
