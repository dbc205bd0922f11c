/*
 * Proposes a default setup configuration named by PluginManager.DEFAULT_CONFIG_NAME ("Example
 * PDFC") by passing that name to the superclass constructor.
 */
package com.inet.pdfc.plugin;

import com.inet.annotations.InternalApi;
import com.inet.config.setup.DefaultConfigurationProposer;

/**
 * Simple DefaultConfigurationProposer for PDFC configuration
 *
 */
@InternalApi
public class PDFCDefaultConfigurationProposer extends DefaultConfigurationProposer {

    /**
     * Default constructor
     */
    public PDFCDefaultConfigurationProposer() {
        super( PluginManager.DEFAULT_CONFIG_NAME );
    }
}
