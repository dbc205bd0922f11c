package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;

import java.io.IOException;

/**
 * The {@link Settings} of a user, which are stored with the user.
 */
@InternalApi
public interface UserSettings extends Settings
{
    /**
     * Resets all settings of the user to the defaults and stores them.
     * @throws IOException if storing fails
     */
    public void reset() throws IOException;

    /**
     * Stores the settings with the user.
     * @throws IOException if storing fails
     */
    public void save() throws IOException;
}
