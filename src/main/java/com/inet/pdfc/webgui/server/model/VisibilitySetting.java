/*
 * Describes one item that can be switched on and off in the view: id, type, display name, tooltip,
 * current and default color, and current and default state. The public constructor sets all eight
 * values, while the private one leaves them null or false until they are filled in. Getters exist
 * only for id, type, display name, color and active.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

/**
 * Visibility and color of a kind of difference or of a filter's highlight, with its defaults.
 */
@JsonData
public class VisibilitySetting {

    private String id;

    private String type;

    private String displayName;

    private String tooltip;

    private String color;

    private String defaultColor;

    private boolean active;

    private boolean defaultActive;

    private VisibilitySetting() {
        // for JSON
    }

    /**
     * @param id the name of the setting
     * @param type the type of the setting
     * @param displayName the name to show
     * @param tooltip the tooltip
     * @param color the color as "#rrggbb", null if it has none
     * @param defaultColor the default color as "#rrggbb", may be null
     * @param active true if it is shown
     * @param defaultActive true if it is shown by default
     */
    public VisibilitySetting( String id, String type, String displayName, String tooltip, String color, String defaultColor, boolean active,
                              boolean defaultActive ) {
        this.id = id;
        this.type = type;
        this.displayName = displayName;
        this.tooltip = tooltip;
        // Color strings are stored as given, so a value that is not in the #rrggbb form passes
        // through unchanged.
        this.color = color;
        this.defaultColor = defaultColor;
        this.active = active;
        this.defaultActive = defaultActive;
    }

    /**
     * @return the name of the setting
     */
    public String getId() {
        return id;
    }

    /**
     * @return the type of the setting
     */
    public String getType() {
        return type;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the color as "#rrggbb", null if it has none
     */
    public String getColor() {
        return color;
    }

    /**
     * @return true if it is shown
     */
    public boolean isActive() {
        return active;
    }
}
