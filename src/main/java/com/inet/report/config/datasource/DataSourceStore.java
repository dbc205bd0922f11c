package com.inet.report.config.datasource;

import com.inet.report.ReportException2;

/**
 * This interface defines the base methods for data source configuration store implementations. You
 * can use this to implement different data source configuration storage than Preferences or XML
 * files.
 */
public interface DataSourceStore {

    /**
     * Saves a data source configuration to this data source store.
     *
     * @param dataSourceConfig data source to store
     * @throws ReportException2 if writing fails
     */
    void save( DataSourceConfig dataSourceConfig ) throws ReportException2;

    /**
     * Loads all data source configurations from this data source store.
     * 
     * @return all data source configurations of this store
     * @throws ReportException2 if reading fails
     */
    DataSourceConfig[] loadAll() throws ReportException2;

    /**
     * Removes a data source configuration to this data source store.
     * 
     * @param dataSourceConfig data source to remove
     * @throws ReportException2 if removing fails
     */
    void remove( DataSourceConfig dataSourceConfig ) throws ReportException2;
}
