package com.inet.report;

import com.inet.report.converter.ProcessLauncher;
import com.inet.report.converter.ProcessReportConverter;
import com.inet.report.converter.ReportConverter;

import java.io.File;

/**
 * Provider for the file store.
 */
public class ReportStoreProvider {
    /**
     * Read and written only in the synchronized methods. It is null until openStore or setStore is
     * called.
     */
    private static ReportConverter store;

    /**
     * Open the store at <code>home</code>.
     *
     * @param home home directory for the repository
     * @return the {@link ReportConverter} for to resolve the file objects in the store.
     */
    public static synchronized ReportConverter openStore( File home ) {
        // Each call replaces the current store with a new one for home, which later getStore
        // callers then receive.
        store = new ProcessReportConverter( home, new ProcessLauncher() );
        return store;
    }

    /**
     * Set the store to use.
     *
     * @param store to use.
     */
    public static synchronized void setStore( ReportConverter store ) {
        ReportStoreProvider.store = store;
    }

    /**
     * @return the store for to resolve the file objects in the store.
     */
    public static synchronized ReportConverter getStore() {
        return store;
    }

}
