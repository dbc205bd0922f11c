/*
 * Keeps one shared license state for the engine. setLicenseKey stores the trimmed key and the
 * application name, tells every registered ChangeListener and returns a status text. All checks
 * answer with fixed values that mean unlicensed. The stored key and application only feed
 * getLicenseKey, the status text and getProductName; no check reads them, so setting a key changes
 * no check result.
 */
package com.inet.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The license state of the report engine. A key is stored as it is set; the engine holds no way to
 * validate a key, so every key counts as not licensed and all licensed features stay off.
 */
public class LicenseManager
{
    /**
     * The configuration key of the license key.
     */
    public static final String LICENSE_KEY_PARAM = "licensekey";

    /**
     * License type of an engine without a valid license.
     */
    public static final int NO_LICENSE = -1;

    /**
     * Created when the class is loaded, so getInstance never returns null and every caller shares
     * the same key and listener list.
     */
    private static final LicenseManager INSTANCE = new LicenseManager();

    /**
     * Never null: setLicenseKey turns null into the empty string before storing.
     */
    private String licenseKey = "";

    /**
     * Read only by getProductName, where the empty string selects the default name.
     */
    private String application = "";

    /**
     * Listeners are only added, never removed, and a listener added twice is told twice per
     * change.
     */
    private final List<ChangeListener> listeners = new ArrayList<>();

    /**
     * Returns the license state of the engine.
     * @return the shared instance
     */
    public static LicenseManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Sets the license key and tells the listeners.
     * @param key the license key
     * @param application the application the key is used for
     * @return the message about the key
     */
    public String setLicenseKey( String key, String application )
    {
        this.licenseKey = key == null ? "" : key.trim();
        this.application = application == null ? "" : application;
        ChangeEvent event = new ChangeEvent( this );
        // The loop walks a copy, so a listener that registers another listener inside stateChanged
        // does not break the iteration; the new listener is told from the next change on.
        for( ChangeListener listener : new ArrayList<>( listeners ) )
        {
            // An exception thrown by a listener leaves this method at once: the key is already
            // stored, later listeners are not told and no message is returned.
            listener.stateChanged( event );
        }
        // Only emptiness decides the text: a key of only spaces trims to empty and gives the first
        // message, and any other key gives the second.
        return licenseKey.isEmpty() ? "No license key is set." : "The license key is not valid.";
    }

    /**
     * Returns the license key as it was set.
     * @return the key
     */
    public String getLicenseKey()
    {
        return licenseKey;
    }

    /**
     * Adds a listener that is told when the license key changes.
     * @param listener the listener
     */
    public void addChangeListener( ChangeListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Checks the license for the given use.
     * @param use the use
     * @return true if licensed; false because no key is valid
     */
    public boolean checkPdfcLicense( int use )
    {
        // use is ignored; the answer is the same for every value.
        return false;
    }

    /**
     * Returns whether the license is valid.
     * @return false, no key is valid
     */
    public boolean isValid()
    {
        return false;
    }

    /**
     * Returns whether the license is a trial license.
     * @return false, no key is valid
     */
    public boolean isTrial()
    {
        return false;
    }

    /**
     * Returns whether the license is a site license.
     * @return false, no key is valid
     */
    public boolean isSiteLicense()
    {
        return false;
    }

    /**
     * Returns whether the license is not for the use with the comparison program.
     * @return true, no key is valid
     */
    public boolean isNotPdfcLicensed()
    {
        return true;
    }

    /**
     * Returns whether a feature is restricted by the license.
     * @param feature the feature
     * @return true, no key is valid
     */
    public boolean isFeatureRestricted( short feature )
    {
        return true;
    }

    /**
     * Returns whether the license contains a feature.
     * @param feature the feature
     * @return false, no key is valid
     */
    public boolean hasFeature( int feature )
    {
        return false;
    }

    /**
     * Returns whether the engine runs in a designer.
     * @return false
     */
    public boolean isDesignerMode()
    {
        return false;
    }

    /**
     * Returns the type of the license.
     * @return {@link #NO_LICENSE}
     */
    public int getLicenseType()
    {
        return NO_LICENSE;
    }

    /**
     * Returns the limit of parallel clients of the license.
     * @return 0, no license
     */
    public int getClientLimit()
    {
        return 0;
    }

    /**
     * Returns the count of processors of this machine.
     * @return the count
     */
    public int getCpuCount()
    {
        // Comes from the running JVM and can differ between machines; it is the only value here
        // that is not fixed.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns the hosts that the license allows, or null if it restricts none.
     * @return null
     */
    public HashMap<String, Object> getAllowedHosts()
    {
        return null;
    }

    /**
     * Returns the name of the product.
     * @return the name
     */
    public String getProductName()
    {
        // For example, setLicenseKey( key, null ) stores "" and this returns "Report Engine",
        // while an application "Designer" is returned as given.
        return application.isEmpty() ? "Report Engine" : application;
    }

    /**
     * Returns the name of the edition of the license.
     * @return null, no license
     */
    public String getEditionName()
    {
        return null;
    }

    /**
     * Returns the description of the license.
     * @return the description
     */
    public String getLicenseDescription()
    {
        return "no valid license";
    }

    /**
     * Returns the name of the licensee.
     * @return null, no license
     */
    public String getLicenseeName()
    {
        return null;
    }
}
