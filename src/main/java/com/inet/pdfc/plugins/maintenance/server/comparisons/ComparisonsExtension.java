/*
 * Registers the comparisons page with the maintenance area. It supplies the fixed id and help key
 * "comparisons", a localized title looked up under "comparisons.title" in the plugin's message
 * bundle, and the path of the HTML page served for it.
 */
package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.pdfc.plugins.maintenance.PDFCMaintenanceServerPlugin;

public class ComparisonsExtension implements MaintenanceExtension{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return "comparisons";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return PDFCMaintenanceServerPlugin.MSG.getMsg("comparisons.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHtmlPage() {
        return "weblib/comparisons/comparisons.html";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpKey() {
        return "comparisons";
    }

}
