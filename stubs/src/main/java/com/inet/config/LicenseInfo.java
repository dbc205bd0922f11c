// Stand-in for the platform's class com.inet.config.LicenseInfo (the maker's platform is not served by any registry).
package com.inet.config;

import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * The result of the validation of one license key.
 */
public class LicenseInfo {

    private final Supplier<String> displayName;

    private final String licensee;

    private final Supplier<String> error;

    private final boolean trial;

    private final Map<String, String> attributes;

    /**
     * @param displayName supplies the display name
     * @param licensee the licensee
     * @param error supplies the error message, null if valid
     * @param trial if it is a trial license
     * @param attributes the attributes of the license
     */
    public LicenseInfo( Supplier<String> displayName, String licensee, @Nullable Supplier<String> error, boolean trial, Map<String, String> attributes ) {
        this.displayName = displayName;
        this.licensee = licensee;
        this.error = error;
        this.trial = trial;
        this.attributes = attributes;
    }

    /**
     * @return the display name
     */
    public String getDisplayName() {
        return displayName == null ? null : displayName.get();
    }

    /**
     * @return the licensee
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * @return the error message or null
     */
    @Nullable
    public String getErrorMessage() {
        return error == null ? null : error.get();
    }

    /**
     * @return true if there is no error
     */
    public boolean isValid() {
        String msg = getErrorMessage();
        return msg == null || msg.isEmpty();
    }

    /**
     * @return if it is a trial license
     */
    public boolean isTrial() {
        return trial;
    }

    /**
     * @return the attributes of the license
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
