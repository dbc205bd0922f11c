/*
 * Supplies the license step with two labeled values, the server's public domain and the hashed
 * hardware key, reading both fresh on every call.
 */
package com.inet.pdfc.setupwizard.steps.license;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.setupwizard.basicsteps.license.SystemInformationProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide PDFC related system information: the public domain and the hashed hardware key
 */
public class LicenseSystemInformationProvider implements SystemInformationProvider
{
    /**
     * Labels come from the configuration structure bundle, not from the setup wizard translations.
     */
    private final static I18nMessages messages = new I18nMessages( "com.inet.pdfc.structure.i18n.ConfigStructure",
                                                                   LicenseSystemInformationProvider.class );

    @Override
    public Map<String, String> getSystemInformations()
    {
        Map<String, String> map = new HashMap<>();
        map.put( messages.getMsg( "license.domain" ), CoreSystemStructureProvider.getPublicDomain() );
        // Keys are the translated labels, and a HashMap gives no fixed order for displaying the
        // two entries.
        map.put( messages.getMsg( "license.hwid" ), PDFCLicenseChecker.getHashedHardwareKey() );
        return map;
    }
}
