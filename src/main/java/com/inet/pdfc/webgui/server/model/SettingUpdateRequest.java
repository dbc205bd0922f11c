/*
 * Carries one changed setting as a name and a value, both strings, so values of any kind travel as
 * text. The private constructor keeps other classes from creating it with new.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.AbstractData;

/**
 * A setting of the comparison that the client has changed.
 */
@JsonData
public class SettingUpdateRequest extends AbstractData {

    private String settingName;

    private String settingValue;

    private SettingUpdateRequest() {
        super( null );
    }

    /**
     * @return the name of the setting
     */
    public String getSettingName() {
        return settingName;
    }

    /**
     * @return the new value
     */
    public String getSettingValue() {
        return settingValue;
    }
}
