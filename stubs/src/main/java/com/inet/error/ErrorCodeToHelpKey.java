// Stand-in for the platform's class com.inet.error.ErrorCodeToHelpKey (the maker's platform is not served by any registry).
package com.inet.error;

import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;

/**
 * Links an error code to the help page that explains it; the extension name is the error code.
 */
public class ErrorCodeToHelpKey implements NamedExtension {

    private final int errorCode;

    private final String helpKey;

    /**
     * @param errorCode the error code
     * @param helpKey the key of the help page
     */
    public ErrorCodeToHelpKey( int errorCode, String helpKey ) {
        this.errorCode = errorCode;
        this.helpKey = helpKey;
    }

    @Nonnull
    @Override
    public String getExtensionName() {
        return String.valueOf( errorCode );
    }

    /**
     * @return the key of the help page
     */
    public String getHelpKey() {
        return helpKey;
    }
}
