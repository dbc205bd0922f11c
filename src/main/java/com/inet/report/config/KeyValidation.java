package com.inet.report.config;

import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.report.LicenseManager;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import javax.annotation.Nullable;

/**
 * Containing informations about the license key.
 */
public final class KeyValidation {

    /**
     * Delay in milliseconds between checks of invalid keys.
     */
    private static final int retryDelayMillis = 2000;

    /**
     * Time the last check was done.
     */
    private static long lastCheckTime;

    /**
     * Lock Object.
     */
    private static final Object lock = new Object();

    private static final boolean enabled = true;

    /**
     * The application config entry
     */
    private static ConfigValue<String> applicationSetting = new ConfigValue<String>(
            new ConfigProperty("application", "", String.class)) {

        @Override
        protected void setValue(@Nullable String value) throws IllegalArgumentException {
            super.setValue(value);
            // Static fields initialize in textual order. This object exists before
            // configKeySetting, which is null if setValue runs that early.
            if (configKeySetting != null) {
                LicenseManager.getInstance().setLicenseKey(configKeySetting.get(), value);
            }
        }
    };

    /**
     * The config entry for the license key
     */
    private static ConfigValue<String> configKeySetting = new ConfigValue<String>(ConfigProperty.licenseKey) {

        @Override
        protected void setValue(@Nullable String value) throws IllegalArgumentException {
            super.setValue(value);
            // applicationSetting is declared earlier, so it is already set here.
            LicenseManager.getInstance().setLicenseKey(value, applicationSetting.get());
        }
    };

    private boolean valid;

    private boolean commercial;

    private boolean restricted;

    private boolean demo;

    private boolean expired;

    private boolean permanent;

    private boolean portable;

    private String owner;

    private String details;

    /**
     * Try to use the key.
     *
     * @param key the key to validate, or null for the current key.
     */
    public KeyValidation(String key) {
        // All validations are serialized on lock. wait() releases it, so other threads can
        // validate during the delay.
        synchronized (lock) {
            LicenseManager manager;
            // A null key reads the shared manager. key becomes "", which gives 0 to the
            // length-based calls and skips the delay.
            if (key == null) {
                //read the current key
                manager = LicenseManager.getInstance();
                key = "";
            } else {
                // The given key goes into a new manager instance with an empty application value.
                manager = new LicenseManager();
                manager.setLicenseKey(key, "");
            }
            valid = false;
            // Any exception from the check counts as an invalid key.
            try {
                valid = manager.checkPdfcLicense(key.length());
            } catch (Exception e) {
                valid = false;
            }
            commercial = manager.hasFeature(0);
            restricted = !manager.isNotPdfcLicensed();
            demo = manager.isValid();
            expired = manager.isFeatureRestricted((short) key.length());
            permanent = manager.isTrial();

            portable = manager.isSiteLicense();
            owner = manager.getLicenseDescription();
            details = manager.getLicenseeName();

            // Failed checks of non-empty keys are spaced at least 2000 ms apart. If the last one
            // was 500 ms ago, this waits 1500 ms. Math.min caps the wait at 2000 ms if the clock
            // went backwards.
            if (!valid && key.length() > 0) {
                try {
                    if (lastCheckTime != 0) {
                        int timeRemaining = Math.min(retryDelayMillis,
                                retryDelayMillis - (int) (System.currentTimeMillis() - lastCheckTime));
                        if (timeRemaining > 0) {
                            lock.wait(timeRemaining);
                        }
                    }
                    // Only failed non-empty keys update the time, so the first failure never
                    // waits.
                    lastCheckTime = System.currentTimeMillis();
                } catch (InterruptedException e) {
                    LogManager.getLogger().error(e);
                    // An interrupted wait makes the constructor fail with a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Creates an instance with the given values.
     *
     * @param valid The validation status valid = the key was accepted
     * @param commercial Full commercial license
     * @param restricted Restricted
     * @param demo Demo
     * @param expired Expired
     * @param permanent Permanent
     * @param portable Portable
     * @param owner The owner
     * @param details The details
     */
    KeyValidation(boolean valid, boolean commercial, boolean restricted, boolean demo, boolean expired, boolean permanent, boolean portable,
            String owner, String details) {
        // Values are stored as given, with no license lookup.
        this.valid = valid;
        this.commercial = commercial;
        this.restricted = restricted;
        this.demo = demo;
        this.expired = expired;
        this.permanent = permanent;
        this.portable = portable;
        this.owner = owner;
        this.details = details;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public String getOwner() {
        return owner;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Indicates, if the key is valid.
     */
    public boolean isValid() {
        return valid;
    }

    public boolean isCommercial() {
        return commercial;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isDemo() {
        return demo;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isPortable() {
        return portable;
    }

}
