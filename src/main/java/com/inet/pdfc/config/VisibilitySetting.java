/*
 * Describes a setting by its name, its type and a message key. SettingsControl joins the type and
 * the name into the keys under which the values of the setting are stored.
 */
package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

/**
 * A setting that shows or hides something of a result, e.g. a type of differences.
 */
@PublicApi
public interface VisibilitySetting
{
    /**
     * The name of the setting, unique within its type.
     * @return the name
     */
    public String name();

    /**
     * The type of the setting, e.g. "OPTION" or "EXPORT".
     * @return the type
     */
    public String getTyp();

    /**
     * The key of the name of the setting in the messages, after the prefix "Settings.".
     * @return the key, by default {@link #name()}
     */
    public default String getTranslationKey()
    {
        // Implementations override this when the message key differs from the name.
        return name();
    }
}
