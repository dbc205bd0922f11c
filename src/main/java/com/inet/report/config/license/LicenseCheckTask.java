package com.inet.report.config.license;

import com.inet.report.config.KeyValidation;

import java.util.Collection;

/**
 * Runnable task for {@link LicenseCache}. This task creates an new {@link LicenseCacheEntry} after checking the plus
 * state of the product.
 * <p/>
 * This task notifies all waiting threads, if a check result is available.
 */
public class LicenseCheckTask implements Runnable {

    private String product;

    private int version;

    private String licenseKey;

    private final Collection<LicenseCacheEntry> entries;

    /**
     * Waiters and run() synchronize on this object. getResult is read only after it is notified.
     */
    private final Object lock = new Object();

    private LicenseCacheEntry result;

    /**
     * Creates a new check task.
     *
     * @param product the product this check is responsible for
     * @param version the version of the check
     * @param entries a list of entries where the result is saved
     * @param licenseKey the comma separated license keys
     */
    public LicenseCheckTask(String product, int version, Collection<LicenseCacheEntry> entries, String licenseKey) {
        this.product = product;
        this.version = version;
        this.entries = entries;
        this.licenseKey = licenseKey;
    }

    @Override
    public void run() {
        try
        {
            boolean plusLicense = false;
            if (licenseKey != null)
            {
                // The key string is split on commas and each part trimmed, so "A, B" checks "A"
                // and "B". With a null key, no key passes, or on empty parts, plus stays false.
                String[] keys = licenseKey.trim().split(",");
                for (String key: keys)
                {
                    KeyValidation validation = new KeyValidation(key.trim());
                    // The first key meeting all five conditions decides, and its permanent flag
                    // becomes the plus status. Later keys are not checked.
                    if (validation.isValid() && !validation.isExpired() && validation.isDemo() && validation.isRestricted() && validation.isCommercial())
                    {
                        plusLicense = validation.isPermanent();
                        break;
                    }
                }
            }
            LicenseCacheEntry entry = new LicenseCacheEntry(product, version, plusLicense, licenseKey);

            // set the final result
            result = entry;

            // add the result, so that other request can use it
            entries.add(entry);
        }
        finally
        {
            // notify the waiting threads
            synchronized (lock)
            {
                // Notifying in finally wakes waiters even when validation throws. In that case
                // result stays null and nothing is cached.
                lock.notifyAll();
            }
        }
    }

    /**
     * @return the product
     */
    public String getProduct() {
        return product;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return the object that is used to notify all waiting threads
     */
    public Object getLock() {
        return lock;
    }

    /**
     * @return the result of this check
     */
    public LicenseCacheEntry getResult() {
        return result;
    }

    /**
     * @return the licenseKey
     */
    public String getLicenseKey() {
        return licenseKey;
    }
}
