package com.inet.report.config.license;

/**
 * Listener for the license model.
 */
public interface LicenseListener {

    /**
     * Handles a license event.
     *
     * @param categoryRegistry the event
     */
    public void onLicenseEvent(CategoryRegistry categoryRegistry);

    /**
     * Cleans/deletes all data that is no longer required by a model.
     */
    public void cleanUp();

}
