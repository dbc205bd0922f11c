/*
 * Immutable holder of three connection choices that the constructor fixes and the getters only
 * read back. Nothing here checks the values, so the bind address is used exactly as given.
 */
package com.inet.report;

/**
 * Settings of a connector of the {@link ReportListener}: plain HTTP or not, a free port or the configured one, and the
 * address it binds to.
 */
public class ConnectorSettings
{
    private final boolean http;

    private final boolean anyPort;

    private final String bindAddress;

    /**
     * @param http true for plain HTTP
     * @param anyPort true to listen at a free port that the system chooses
     * @param bindAddress the address to listen at, null for all addresses
     */
    public ConnectorSettings( boolean http, boolean anyPort, String bindAddress )
    {
        this.http = http;
        this.anyPort = anyPort;
        // A null address is kept as null, which stands for all addresses.
        this.bindAddress = bindAddress;
    }

    /**
     * @return true for plain HTTP
     */
    public boolean isHttp()
    {
        return http;
    }

    /**
     * @return true to listen at a free port that the system chooses
     */
    public boolean isAnyPort()
    {
        return anyPort;
    }

    /**
     * @return the address to listen at, null for all addresses
     */
    public String getBindAddress()
    {
        return bindAddress;
    }
}
