package com.inet.pdfc.setupwizard.steps.license;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.setupwizard.basicsteps.license.SystemInformationProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * This class defines PDFC specific system informations provided to the client
 */
public class PDFCSystemInformationProvider implements SystemInformationProvider {

    private static final I18nMessages messages = new I18nMessages("com.inet.pdfc.structure.i18n.ConfigStructure", PDFCSystemInformationProvider.class);

    @Override
    public Map<String, String> getSystemInformations() {
        // Keys are the translated labels, not fixed identifiers, so they change with the language.
        // A new map is built on each call.
        HashMap<String, String> systemInformations = new HashMap<>();
        // the domain this server is running in
        systemInformations.put(messages.getMsg("license.domain"), CoreSystemStructureProvider.getPublicDomain());
        // the machine specific hardware id
        systemInformations.put(messages.getMsg("license.hwid"), PDFCLicenseChecker.getHashedHardwareKey());
        return systemInformations;
    }

}
