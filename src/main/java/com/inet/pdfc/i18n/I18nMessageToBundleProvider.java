package com.inet.pdfc.i18n;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;

/**
 * Implementation for {@link Msg.ResourceBundleProvider} that provides the {@link I18nMessages}.
 */
@InternalApi
public class I18nMessageToBundleProvider implements Msg.ResourceBundleProvider {

    /**
     * Fixed at construction; no lookup happens later.
     */
    private I18nMessages messages;
    private String pluginID;

    /**
     * Creates the provider for a messages bundle
     * 
     * @param pluginID plugin id for which this provider is called
     * @param messages the actual messages bundle
     */
    public I18nMessageToBundleProvider( String pluginID, I18nMessages messages ) {
        this.pluginID = pluginID;
        this.messages = messages;
    }

    /**
     * @return The pluginID for which this provider is called
     */
    public String getPluginID() {
        return pluginID;
    }

    /**
     * @return the actual messages bundle
     */
    @Override
    public I18nMessages getBundle() {
        // Returns the same instance passed to the constructor on every call, including null if
        // null was passed.
        return messages;
    }
}
