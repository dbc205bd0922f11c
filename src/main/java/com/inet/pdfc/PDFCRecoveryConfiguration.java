package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryLauncher;

/**
 * Start point for the commandline tools.
 */
@InternalApi
public class PDFCRecoveryConfiguration extends RecoveryLauncher {

    /**
     * Start point for the commandline tools.
     *
     * @param args Parameters
     * @throws Exception any
     */
    public static void main(String[] args) throws Exception {
        // The default configuration name is set before mainLoop so the launcher uses this
        // product's configuration.
        ConfigurationManager.NAME_DEFAULT = "i-net PDFC";
        new PDFCRecoveryConfiguration().mainLoop( args );
    }

    @Override
    protected void start() throws Exception {
        // Product initialization runs before the inherited start logic.
        PDFCInitializer.initialize();
        super.start();
    }

}
