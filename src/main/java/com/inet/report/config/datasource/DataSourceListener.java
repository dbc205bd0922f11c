package com.inet.report.config.datasource;

/**
 * Listeners to receive notifications about changes to {@link DataSourceConfig} objects.
 *
 */
public interface DataSourceListener {

    /**
     * Notification about a changed property in a DataSourceConfig.
     *
     * @param dataSourceConfig that has been modified.
     * @param key of the modified property.
     * @param oldValue previous value of the property.
     * @param newValue new value of the property.
     */
    public void onPropertyChanged( DataSourceConfig dataSourceConfig, String key, String oldValue, String newValue );

    /**
     * Notification that the DataSourceConfig has been saved.
     *
     * @param dataSourceConfig that has been saved.
     */
    public void onSaved( DataSourceConfig dataSourceConfig );

    /**
     * Notification that the DataSourceConfig has been deleted.
     *
     * @param dataSourceConfig that has been deleted.
     */
    public void onDeleted( DataSourceConfig dataSourceConfig );
}
