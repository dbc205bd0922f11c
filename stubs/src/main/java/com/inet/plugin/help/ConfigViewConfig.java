// Stand-in for the platform's class com.inet.plugin.help.ConfigViewConfig (the maker's platform is not served by any registry).
package com.inet.plugin.help;

import com.inet.annotations.JsonData;

/**
 * The view of the configuration that a user chose, stored as JSON with the user.
 */
@JsonData
public class ConfigViewConfig {

    private boolean advanced;

    /**
     * @param advanced true for the advanced view, which also shows the help of the advanced settings
     */
    public void setAdvanced( boolean advanced ) {
        this.advanced = advanced;
    }
}
