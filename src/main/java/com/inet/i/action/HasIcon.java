package com.inet.i.action;

/**
 * Interface for Actions that are rendered with a icon.
 */
public interface HasIcon {

    /**
     * Get the relative icon path for the action
     *
     * @return the path
     */
    String getIconPath();

}
