/*
 * Maps the name of each changed setting to its new value as text; the map is kept by reference.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Settings of the comparison that have changed.
 */
@JsonData
public class SettingUpdateResponse {

    private Map<String, String> settings;

    /**
     * @param settings the names and new values of the settings
     */
    public SettingUpdateResponse( Map<String, String> settings ) {
        this.settings = settings;
    }
}
