package com.inet.report.config.datasource;

/**
 * Lightweight representation of a single data source with its scope, name and driver.
 *
 */
public class DataSourceInfo {

    /**
     * Immutable holder; the scope value is stored as given and never checked against the scope
     * constants.
     */
    private final int scope;

    private final String name;

    private final String driver;

    /**
     * Creates an new instance.
     *
     * @param scope the scope of the DataSourceInfo. There is no value check for this parameter.
     * @param name the data source name.
     * @param driver Driver classname for the jdbc driver.
     */
    public DataSourceInfo( int scope, String name, String driver ) {
        this.scope = scope;
        this.name = name;
        this.driver = driver;
    }

    /**
     * The Scope of the data source.
     *
     * @return the Scope of the data source
     *
     * @see DataSourceConfigurationManager#SCOPE_APPLICATION
     * @see DataSourceConfigurationManager#SCOPE_SYSTEM
     * @see DataSourceConfigurationManager#SCOPE_USER
     * @see DataSourceConfigurationManager#SCOPE_COMBINED
     * @see DataSourceConfigurationManager#SCOPE_USER_SESSION
     */
    public int getScope() {
        return scope;
    }

    /**
     * The unique name of the DataSource.
     *
     * @return the unique name of the DataSource.
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieve the driver class name of this DataSourceInfo.
     *
     * @return driver class name
     */
    public String getDriver() {
        return driver;
    }
}
