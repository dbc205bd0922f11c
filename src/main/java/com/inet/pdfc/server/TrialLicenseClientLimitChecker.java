package com.inet.pdfc.server;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.error.PdfcException;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * Check max clients for trial license key.
 *
 */
@InternalApi
public class TrialLicenseClientLimitChecker {

    /**
     * Null when the current license is not a trial, and then no client limit applies. The set is
     * replaced as a whole each time the license key value is set.
     */
    private static CopyOnWriteArraySet<String> clientAddresses;
    private static String licenseTypeName = "<no license>";

    /**
     * Holder class used to ensure clientAddresses are only initialized when needed.
     */
    private static class LicenseKeyHolder {

        /**
         * Loading this holder class creates the config value. Each call to setValue re-reads the
         * license model and resets the set of known clients.
         */
        public static final ConfigValue<String> licenseKeyValue = new ConfigValue<String>(ConfigKey.LICENSEKEY) {

            @Override
            protected void setValue(@Nullable String value) throws IllegalArgumentException {
                boolean isTrial = PDFCLicenseChecker.getCurrentLicenseModel().isTrial();
                licenseTypeName = PDFCLicenseChecker.getCurrentLicenseModel().getLicenseTypeString();
                // A new license key gets a fresh empty set, so clients counted under an earlier
                // trial key are forgotten.
                clientAddresses = isTrial ? new CopyOnWriteArraySet<>() : null;
                super.setValue(value);
            }
        };

        public static void ensureLoaded() {
            // Reading the field forces the holder class to load, which creates licenseKeyValue.
            ConfigValue<String> value = licenseKeyValue; // just trigger
        }
    }

    /**
     * If additional client not exceeds max client limit of a trial_key then the given clientHostAddress is ignored
     * otherwise a {@link PdfcException} is thrown indicating that an error occurred.
     *
     * @param clientHostAddress
     * @throws PdfcException
     */
    public static final void throwIfExceedsClientLimit(String clientHostAddress) throws PdfcException {
        registerClient(clientHostAddress);
    }

    /**
     * If additional client not exceeds max client limit of a trial_key then false is returned otherwise true is
     * returned indicating that now too much clients do exist.
     * 
     * @param clientHostAddress to check
     * @return true if a trial_key is used and more than max clients addresses already are registered for.
     */
    public static final boolean exceedsClientLimit(String clientHostAddress) {
        try {
            registerClient(clientHostAddress);
            return false;
        } catch (PdfcException e) {
            // Any PdfcException from registration counts as exceeding the limit.
            return true;
        }
    }

    /**
     * If additional client not exceeds max client limit of a trial_key then the given clientHostAddress is ignored and
     * registered otherwise a {@link PdfcException} is thrown indicating that an error occurred.
     *
     * @param clientAddress client address to register
     * @throws PdfcException
     */
    private static final void registerClient(String clientAddress) throws PdfcException {
        // force initialization of clientAddresses based on license once before checking the value
        LicenseKeyHolder.ensureLoaded();

        // trial keys allow at most two clients
        if (clientAddresses != null) { // only for trial keys
            // only IPv6 addresses that contains ':' needs to be normalized
            if (clientAddress.indexOf(':') >= 0) {
                // normalize IPv6 addresses for comparison (normal and compressed address forms)
                clientAddress = IOFunctions.normalizeIPv6(clientAddress);
            }
            // An address that is already registered never counts again, so a known client is
            // always accepted.
            if (!clientAddresses.contains(clientAddress)) {
                clientAddresses.add(clientAddress);
                // Adding first and removing on overflow keeps at most two entries. For example,
                // with A and B registered, C is added (size 3) and removed again, and the error
                // lists [A, B] with C as the rejected client.
                if (clientAddresses.size() > 2) {
                    clientAddresses.remove(clientAddress);
                    String licenseType = licenseTypeName;
                    // Taken after the removal, so the message lists only accepted clients.
                    String clients = clientAddresses.toString();
                    String supportAdr = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class).getDefaultSupportAddress();
                    throw PdfcException.create(BaseErrorCode.MaxClients, licenseType, clients, clientAddress, supportAdr);
                }
            }
        }
    }

}
