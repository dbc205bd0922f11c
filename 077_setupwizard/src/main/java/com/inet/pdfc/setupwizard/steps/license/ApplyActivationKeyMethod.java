/*
 * Handles the setup wizard's request to turn an activation key into a license string. invoke reads
 * the key from the wrapped request body and returns an empty license at once if there is no key.
 * Otherwise it asks the license checker for the license and wraps the result. If that request
 * throws, the exception is logged and the response instead carries a localized message with a
 * manual-activation link, built from the hashed hardware key and the activation key.
 */
package com.inet.pdfc.setupwizard.steps.license;

import com.inet.classloader.I18nMessages;
import com.inet.lib.util.EncodingFunctions;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.license.LoadTrialLicenseResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Requests the license for an activation key
 */
public class ApplyActivationKeyMethod extends ServiceMethod<StringWrapped, LoadTrialLicenseResponse> {

    private I18nMessages msg =
            new I18nMessages( "com.inet.pdfc.structure.i18n.ConfigStructure", this ); //$NON-NLS-1$

    @Override
    public String getMethodName() {
        return "applyActivationKey";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public LoadTrialLicenseResponse invoke( HttpServletRequest request, HttpServletResponse response,
            StringWrapped licenseKey ) throws IOException {
        String key = licenseKey.getData();
        // A null or empty key gives an empty license string without calling the license checker.
        if( key == null || key.isEmpty() ) {
            return LoadTrialLicenseResponse.forTrialKey( "", false );
        }
        try {
            String licenseString = PDFCLicenseChecker.requestLicenseKeyAndWait( key );
            // A null or empty result is mapped to "" so both cases produce the same empty
            // response.
            return licenseString == null || licenseString.isEmpty() ? LoadTrialLicenseResponse.forTrialKey( "", false )
                                                                    : LoadTrialLicenseResponse.forTrialKey( licenseString, false );
        } catch( Exception ex ) {
            // Any exception, not only IOException, is logged and then falls through to the
            // manual-activation fallback below.
            SetupLogger.LOGGER.warn( ex );
        }
        // the server could not be reached: offer a link for manual activation
        String uid = PDFCLicenseChecker.getHashedHardwareKey();
        // Both the hardware key and the activation key are URL-encoded, so characters such as & or
        // = cannot break the query string. The two array elements fill the message placeholders
        // with the opening and closing anchor tags that wrap the link text.
        return LoadTrialLicenseResponse.forTrialLicenseUrl( msg.getMsg( "license.errorcontactingserver",
                                                                        new Object[]{
                                                                                "<a target=\"_blank\" href=\"https://www.vendor.example/products/pdf-content-comparer/activate?uid="
                                                                                        + EncodingFunctions.encodeUrlParameter( uid )
                                                                                        + "&key="
                                                                                        + EncodingFunctions.encodeUrlParameter( key )
                                                                                        + "\">",
                                                                                "</a>" } ) );
    }
}
