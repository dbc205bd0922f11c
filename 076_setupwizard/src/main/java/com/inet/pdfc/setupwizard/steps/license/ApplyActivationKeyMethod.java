package com.inet.pdfc.setupwizard.steps.license;

import com.inet.classloader.I18nMessages;
import com.inet.lib.util.EncodingFunctions;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.license.LoadTrialLicenseResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * This {@link ServiceMethod} is used for client side call to apply an activation key
 */
public class ApplyActivationKeyMethod extends ServiceMethod<StringWrapped, LoadTrialLicenseResponse> {

    /**
     * Message bundle from the ConfigStructure translations, used below to build the server error
     * text.
     */
    private I18nMessages messages = new I18nMessages("com.inet.pdfc.structure.i18n.ConfigStructure", this);

    @Override
    public String getMethodName() {
        return "applyActivationKey";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Called from client side. Sends the given activation key to the license server to request a matching license key
     * 
     * @param request the request
     * @param response the response
     * @param activationCodeWrapper the string which holds the activation code
     * @return {@link LoadTrialLicenseResponse} which represent the result of the request
     * @throws IOException any IO error while calling the license server
     */
    @Override
    public LoadTrialLicenseResponse invoke(@Nonnull HttpServletRequest request,
                                           @Nonnull HttpServletResponse response,
                                           StringWrapped activationCodeWrapper)
            throws IOException {
        String oemCode = activationCodeWrapper.getData();
        // A missing or empty code returns an empty key without an error. The client gets the same
        // result as when the server sends back no key.
        if (oemCode == null || oemCode.isEmpty()) {
            return LoadTrialLicenseResponse.forTrialKey("", false);
        }

        String licensekey = null;
        try {
            licensekey = PDFCLicenseChecker.requestLicenseKeyAndWait(oemCode);
        } catch (Exception e) {
            SetupLogger.LOGGER.warn(e);

            String hwId = PDFCLicenseChecker.getHashedHardwareKey();
            // The hardware id and code are URL-encoded so characters such as & or = cannot break
            // the query. The opening tag and "</a>" are passed as message arguments, so the
            // translation decides which words become the link.
            String link = "<a target=\"_blank\" href=\"" + WellKnownWebsites.LICENSE_TOOL_BASE_URL //
                          + "?product=pdfc" + "&uid=" + EncodingFunctions.encodeUrlParameter(hwId) //
                          + "&key=" + EncodingFunctions.encodeUrlParameter(oemCode)
                          + "\">";
            return LoadTrialLicenseResponse.forTrialLicenseUrl(messages.getMsg("license.errorcontactingserver", link, "</a>"));
        }

        if (licensekey == null || licensekey.isEmpty()) {
            return LoadTrialLicenseResponse.forTrialKey("", false);
        }

        return LoadTrialLicenseResponse.forTrialKey(licensekey, false);
    }


}
