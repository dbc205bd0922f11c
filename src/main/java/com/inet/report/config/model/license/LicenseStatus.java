package com.inet.report.config.model.license;

import java.io.Serializable;

/**
 * This object contains information about the state of the license
 *
 */
public class LicenseStatus implements Serializable
{
    /**
     * The flags are independent and no combination is rejected; for example, valid and expired may
     * both be true.
     */
    private boolean valid;
    private boolean registered;
    private boolean supported;
    private boolean evaluation;
    private boolean expired;
    private boolean upgradable;
    private boolean floating;
    private String licensee;
    private String serial;

    /**
     * Default C'tor
     */
    @SuppressWarnings("unused")
    private LicenseStatus()
    {
    }

    /**
     * C'tor
     *
     * @param valid if valid
     * @param registered if registered
     * @param supported if supported
     * @param evaluation if evaluation
     * @param expired if expired
     * @param upgradable if upgradable
     * @param floating if floating
     * @param licensee licensee information
     * @param serial license serial
     */
    public LicenseStatus( boolean valid, boolean registered, boolean supported, boolean evaluation, boolean expired, boolean upgradable, boolean floating, String licensee, String serial )
    {
        // Seven booleans in a row: swapping two arguments compiles silently, so keep the call
        // sites in parameter order. There are no setters, so an instance keeps these values.
        this.valid = valid;
        this.registered = registered;
        this.supported = supported;
        this.evaluation = evaluation;
        this.expired = expired;
        this.upgradable = upgradable;
        this.floating = floating;
        this.licensee = licensee;
        this.serial = serial;
    }

    /**
     * @return if the license can be upgraded
     */
    public boolean isUpgradable()
    {
        return upgradable;
    }

    /**
     * @return licensee information, if exists
     */
    public String getLicensee()
    {
        // May be null.
        return licensee;
    }

    /**
     * @return license serial, if exists
     */
    public String getSerial()
    {
        return serial;
    }

    /**
     * @return if the state is valid
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * @return if the state is registered
     */
    public boolean isRegistered()
    {
        return registered;
    }

    /**
     * @return if the state is supported
     */
    public boolean isSupported()
    {
        return supported;
    }

    /**
     * @return if the state is evaluation
     */
    public boolean isEvaluation()
    {
        return evaluation;
    }

    /**
     * @return if the state is expired
     */
    public boolean isExpired()
    {
        return expired;
    }

    /**
     * @return <code>true</code> if the license is a floating license
     */
    public boolean isFloating()
    {
        return floating;
    }
}
