/*
 * Must run before the plugins start: it points the default configuration name at the application
 * name and touches PdfcErrorCode so that the enum is loaded.
 */
package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.pdfc.error.PdfcErrorCode;

/**
 * Prepares the platform for PDFC before the plugins are initialized.
 */
@InternalApi
public class PDFCPreInit
{
    /**
     * Sets the name of the configuration of PDFC and makes the error codes of PDFC known.
     */
    public static void init()
    {
        ConfigurationManager.NAME_DEFAULT = PDFCCorePlugin.APP_NAME;
        // the enum registers its codes when it is loaded
        PdfcErrorCode.values();
    }
}
