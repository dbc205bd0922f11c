/*
 * Supplies the license page with two labeled values, the public domain and the hashed hardware
 * key, in a map keyed by localized labels.
 */
package com.inet.pdfc.setupwizard.steps.license;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.setupwizard.basicsteps.license.SystemInformationProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides informations about the system (public domain and hardware id) that are displayed for the license key.
 */
public class LicenseSystemInformationProvider implements SystemInformationProvider {

    private static final I18nMessages MSG = new I18nMessages( "com.inet.pdfc.structure.i18n.ConfigStructure", //$NON-NLS-1$
                                                             LicenseSystemInformationProvider.class );

    @Override
    public Map<String, String> getSystemInformations() {
        Map<String, String> additionalInformations = new HashMap<>();
        // Because the labels are the map keys, if both localized labels were equal the second put
        // would replace the first entry.
        additionalInformations.put( MSG.getMsg( "license.domain" ), CoreSystemStructureProvider.getPublicDomain() );
        additionalInformations.put( MSG.getMsg( "license.hwid" ), PDFCLicenseChecker.getHashedHardwareKey() );

        return additionalInformations;
    }
}
