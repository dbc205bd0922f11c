package com.inet.report.config.license;

import java.util.Date;

/**
 * Cache entry for {@link LicenseCache}. The cached data contains the plus state of a product and the time, when the
 * cached were created. The current version does only cache the plus status of license.
 * <p/>
 * Feel free to extend the entry if additional data will be requested.
 */
public class LicenseCacheEntry {

    private String product;

    private int version;

    private String licenseKey;

    private boolean plusLicense;

    private Date createdAt;

    /**
     * Create a new cache entry with an current time stamp.
     * 
     * @param product the product
     * @param version the version
     * @param plusLicense the status of this cache
     * @param licenseKey the license key
     */
    public LicenseCacheEntry(String product, int version, boolean plusLicense, String licenseKey) {
        this.product = product;
        this.version = version;
        this.plusLicense = plusLicense;
        this.licenseKey = licenseKey;
        // The timestamp is taken at construction. setPlusLicense does not refresh it, so a changed
        // entry still expires on schedule.
        this.createdAt = new Date();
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
     * @return the plusLicense
     */
    public boolean isPlusLicense() {
        return plusLicense;
    }

    /**
     * @param plusLicense the plusLicense to set
     */
    public void setPlusLicense(boolean plusLicense) {
        this.plusLicense = plusLicense;
    }

    /**
     * @return the licenseKey
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return the createdAt
     */
    public Date getCreatedAt() {
        return createdAt;
    }
}
