/*
 * Handles the applyActivationKey service call by exchanging an activation key sent by the wizard
 * for a license key from the license server. An empty key returns an empty result. A failed
 * request returns a localized message that links to the license tool, with the hardware key and
 * activation key prefilled. A successful request returns the received key.
 */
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
 * ServiceMethod to load the license key via an activation key
 */
public class ApplyActivationKeyMethod extends ServiceMethod<StringWrapped, LoadTrialLicenseResponse>
{
    /**
     * Messages from the configuration structure bundle, loaded per instance in the constructor and
     * used only for the server-contact error text.
     */
    private I18nMessages messages;

    /**
     * Create an instance
     */
    public ApplyActivationKeyMethod()
    {
        messages = new I18nMessages( "com.inet.pdfc.structure.i18n.ConfigStructure", this );
    }

    @Override
    public String getMethodName()
    {
        return "applyActivationKey";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public LoadTrialLicenseResponse apply( @Nonnull HttpServletRequest httpServletRequest,
                                           @Nonnull HttpServletResponse httpServletResponse, StringWrapped request )
            throws IOException
    {
        String key = request.getData();
        // Handles both null and empty data before any server request is made.
        if( key == null || key.isEmpty() )
        {
            // Return an empty result that does not cause an error; nothing has been done.
            return LoadTrialLicenseResponse.forTrialKey( "", false );
        }

        String trialKey = null;
        try
        {
            // Any exception, not just IOException, switches to the fallback link path below.
            trialKey = PDFCLicenseChecker.requestLicenseKeyAndWait( key );
        }
        catch( Exception e )
        {
            // Offer a link to the license tool instead.
            SetupLogger.LOGGER.warn( e );
            String hwKey = PDFCLicenseChecker.getHashedHardwareKey();
            // The message gets the opening anchor tag and the closing tag as its two arguments;
            // both keys are URL-encoded, so characters such as & or spaces cannot break the query
            // string.
            return LoadTrialLicenseResponse.forTrialLicenseUrl( messages.getMsg( "license.errorcontactingserver",
                                                                                 "<a target=\"_blank\" href=\"" + WellKnownWebsites.LICENSE_TOOL_BASE_URL + "?product=pdfc&uid="
                                                                                      + EncodingFunctions.encodeUrlParameter( hwKey ) + "&key="
                                                                                      + EncodingFunctions.encodeUrlParameter( key ) + "\">",
                                                                                 "</a>" ) );
        }
        // A null or empty key from the server yields the same empty result as empty input, with no
        // error message.
        if( trialKey != null && !trialKey.isEmpty() )
        {
            return LoadTrialLicenseResponse.forTrialKey( trialKey, false );
        }
        return LoadTrialLicenseResponse.forTrialKey( "", false );
    }

    @Override
    public Object invoke( @Nonnull HttpServletRequest httpServletRequest,
                          @Nonnull HttpServletResponse httpServletResponse, Object request )
            throws IOException
    {
        // Casts the untyped request; any payload that is not a StringWrapped raises
        // ClassCastException before apply runs.
        return apply( httpServletRequest, httpServletResponse, (StringWrapped)request );
    }

}
