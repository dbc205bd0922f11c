/*
 * Tells the plugin activation step which plugins to remove and which to enable when an
 * installation was last migrated from a release older than 21.10.
 */
package com.inet.pdfc.setupwizard.steps.plugin;

import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.shared.utils.Version;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * PDFC plugins to remove and to activate when migrating from a version before 21.10
 */
public class PDFCPluginActivationInformation implements PluginActivationInformation
{

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getPluginsToRemove( Map<String, Boolean> map )
    {
        Version lastMigratedVersion = SetupStep.getLastMigratedVersionOf( "pdfc" );
        // Returns null both when no migrated pdfc version is recorded and when it is 21.10 or
        // newer; for a recorded 20.10, 21.10 is higher, so the two tesseract variants are listed.
        if( lastMigratedVersion != null && new Version( "21.10" ).isHigherThan( lastMigratedVersion ) )
        {
            return Arrays.asList( "ocr.tesseract.windows", "ocr.tesseract.installed" );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getPluginsToActivate( Map<String, Boolean> map )
    {
        Version lastMigratedVersion = SetupStep.getLastMigratedVersionOf( "pdfc" );
        // Uses the same version test as getPluginsToRemove, so the removal list and these eight
        // activations are always returned together for a migration.
        if( lastMigratedVersion != null && new Version( "21.10" ).isHigherThan( lastMigratedVersion ) )
        {
            return Arrays.asList( "analysis.language", "comparison.rpc", "filter.cmappatch", "filter.ocr",
                                  "filter.pagerange", "filter.urllookup", "ocr.tesseract", "parser.pdf.config" );
        }
        return null;
    }

}
