/*
 * Entry point for tools outside the plugin system; it runs the same pre-initialization as
 * PDFCPreInit.init and nothing more.
 */
package com.inet.pdfc;

import com.inet.annotations.InternalApi;

/**
 * Prepares the tools that run without the plugins, e.g. the recovery of the configuration.
 */
@InternalApi
public class PDFCInitializer
{
    /**
     * Prepares the platform as for the plugins.
     */
    public static void initialize()
    {
        PDFCPreInit.init();
    }
}
