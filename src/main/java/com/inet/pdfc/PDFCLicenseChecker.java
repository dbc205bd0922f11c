package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.LicenseManager;
import com.inet.config.SystemID;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.NetworkFunctions;
import com.inet.pdfc.plugin.PluginManager;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Checks the validity of licenses and handles stored licenses.
 */
@InternalApi
public class PDFCLicenseChecker {

    // Key to access license keys from the configuration
    private static final ConfigValue<String> licenseKeyConfig;

    // singleton instance
    private static final PDFCLicenseChecker instance;

    /**
     * Activation value used when requesting a trial license.
     */
    protected static final String TRIAL_ACTIVATION = "TRIAL_ACTIVATION";

    /**
     * Set once and never reset, so the system-scope lookup runs at most once per JVM, even when
     * that lookup fails.
     */
    private static boolean systemImportInProgress = false;

    /**
     * Filled by the first successful interface scan and reused afterwards, so later interface
     * changes are not seen.
     */
    private static String[] cachedNetworkIds = null;

    static {
        PluginManager.initConditionally();
        // The listener is added before licenseKeyConfig is assigned, which is why storeLicense
        // checks that field for null.
        LicenseManager.getInstance().addLicenseListener(info -> {
            checkSystemImport(info);
        });
        licenseKeyConfig = new ConfigValue<>(ConfigKey.LICENSEKEY);
        instance = new PDFCLicenseChecker();
    }

    /**
     * get singleton instance
     * @return {@link PDFCLicenseChecker}
     */
    public static PDFCLicenseChecker getInstance()
    {
        return instance;
    }

    /**
     * Get a LicenseModel from the current configuration
     *
     * @return license model
     */
    public static LicenseModel getCurrentLicenseModel() {
        return createModel(ConfigKeyParser.getCurrent());
    }

    /**
     * Check for a valid key in the system scope. The check is done only once.
     * @param info current license info
     */
    protected static void checkSystemImport(LicenseInfo info) {
        if (!new LicenseModel(info).isValid() && !systemImportInProgress) {
            // to prevent a stack overflow we set a lock here
            systemImportInProgress = true;
            Configuration systemConfig;
            try {
                // Scope 1 is the system scope. A failure here leaves the lock set, so the check is
                // not retried.
                systemConfig = ConfigurationManager.getInstance().get(1, "i-net PDFC");
            } catch (Throwable e) {
                PDFCCore.LOGGER_CORE.warn("Could not check for valid license in system scope.");
                PDFCCore.LOGGER_CORE.warn(e);
                return;
            }

            if (systemConfig != null ) {
                String licenseKey = systemConfig.get(ConfigKey.LICENSEKEY.getKey());
                LicenseModel licenseModel = createModelFromEncryptedLicenseKey(licenseKey);
                // Only a valid system-scope key is copied into the current configuration. The lock
                // set above keeps this from re-entering the import.
                if (licenseModel.isValid()) {
                    // store the new valid key to the current configuration (maybe an URL configuration)
                    storeLicense(licenseKey);
                }
            }
        }
    }

    /**
     * The current value of the license key configuration without evaluation
     */
    /* package-private */
    static String getLicenseKeyValue() {
        return licenseKeyConfig.get();
    }

    /**
     * stores a license
     *
     * @param licenseKey
     *            the license
     * @return true if license is stored either to the current configuration or to the system scope
     */
    public static boolean storeLicense(String licenseKey) {
        String licenseKeyList = licenseKeyConfig != null ? licenseKeyConfig.get() : "";
        Configuration config;

        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        config = configurationManager.getCurrent();

        // New keys go to the front of the comma-separated list. Presence is a substring test on
        // that list.
        if (!licenseKeyList.contains(licenseKey)) {
            StringBuilder sb = new StringBuilder();
            sb.append(licenseKey).append(licenseKeyList.isEmpty() ? "" : ("," + licenseKeyList));
            config.put(ConfigKey.LICENSEKEY.getKey(), sb.toString());
            try {
                config.flush();
            } catch (BackingStoreException e) {
                PDFCCore.LOGGER_CORE.error(e);
            }
        }

        LicenseModel licenseModel = createModelFromEncryptedLicenseKey(licenseKey);
        // Server, API or command line rights on a non-trial license make it multi-user, and such a
        // license is also stored in the system scope.
        boolean multiUserLicense = (licenseModel.isServer() || licenseModel.isAPI() || licenseModel.isCommandLine())
                && !licenseModel.isTrial();
        // scope 1 is the system scope
        boolean success = config.getScope() == 1 || !multiUserLicense;

        // In this branch success is false. A failed system-scope write therefore returns false,
        // while a written or already present key returns true.
        if (multiUserLicense && config.getScope() != 1) {
            PDFCCore.LOGGER_CORE.debug("Attempt so store multi-user license in system-scope");
            try {
                config = configurationManager.get(1, "i-net PDFC");
                if (config == null) {
                    PDFCCore.LOGGER_CORE.debug("There is no configuration in the system scope, creating a new one.");
                    config = configurationManager.create(1, "i-net PDFC");
                } else {
                    PDFCCore.LOGGER_CORE.debug("Using existing configuration '" + config.getName() + "'");
                }
                licenseKeyList = config.get(ConfigKey.LICENSEKEY.getKey(), "");
                if (!licenseKeyList.contains(licenseKey)) {
                    PDFCCore.LOGGER_CORE.debug("Adding license to configuration");
                    try {
                        config.put(ConfigKey.LICENSEKEY.getKey(), licenseKey + "," + licenseKeyList);
                        PDFCCore.LOGGER_CORE.debug("Storing configuration to the backing store.");
                        config.flush();
                    } catch (BackingStoreException | SecurityException e) {
                        PDFCCore.LOGGER_CORE.debug("License not stored due to an access restriction:");
                        PDFCCore.LOGGER_CORE.debug(e);
                        return success;
                    }
                    PDFCCore.LOGGER_CORE.debug("The license is set to the system configuration.");
                } else {
                    PDFCCore.LOGGER_CORE.debug("This license is already set in the system configuration.");
                }
                return true;
            } catch (SecurityException e) {
                return success;
            }
        }
        return success;
    }

    /**
     * Create a LicenseModel from a license code.
     *
     * @param licenseKey
     *            a single license key that was created via createLicenseTokenFromLicenseFile
     * @return LicenseModel
     */
    public static LicenseModel createModelFromEncryptedLicenseKey(String licenseKey) {
        return createModel(new ConfigKeyParser().getLicenseInfo(licenseKey).getCurrent());
    }

    @Nonnull
    private static final LicenseModel createModel(@javax.annotation.Nullable LicenseInfo current) {
        return new LicenseModel(current);
    }

    /**
     * Creates a computer dependent key, to check whether the PDFC Server is used on the same computer or not
     *
     * @return the hardware key
     */
    public static String getHashedHardwareKey() {
        // Joins at most 10 hardware hashes, then the host hash. Each MD5 digest is 16 bytes and
        // Base64-encodes to 24 characters, so three IDs give 3 × 24 + 24 = 96 characters.
        String[] keys = getHardwareHashes();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String key : keys) {
            sb.append(key);
            if (++i == 10) {
                break;
            }
        }
        sb.append(getHostnameHash());
        return sb.toString();
    }

    @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "Only values hashes, not security relevant")
    private static String getHostnameHash() {
        String hostname = "";
        try {
            // hostname together with the number of processors
            hostname = NetworkFunctions.getLocalHostName();
            // The processor count is part of the hashed value, so changing it changes the hash.
            hostname = hostname + "_" + Runtime.getRuntime().availableProcessors();
            byte[] digest = hostname.getBytes("utf-8");
            digest = MessageDigest.getInstance("MD5").digest(digest);
            hostname = Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            PDFCCore.LOGGER_CORE.warn(e);
        }
        return hostname;
    }

    @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "Only values hashes, not security relevant")
    private static String[] getHardwareHashes() {
        List<String> keys = new ArrayList<>();
        try {
            // One digest instance serves all IDs because digest() resets it after each call. On an
            // exception, the hashes computed so far are returned.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            List<String> systemIDs = SystemID.get();
            systemIDs.addAll(Arrays.asList(getNetworkInterfaceIds()));
            for (String sysID : systemIDs) {
                byte[] digest = sysID.getBytes(StandardCharsets.UTF_8);
                digest = md5.digest(digest);
                keys.add(Base64.getEncoder().encodeToString(digest));
            }

        } catch (Exception e) {
            PDFCCore.LOGGER_CORE.warn(e);
        }
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Test whether there is a correct key for this computer.
     *
     * @param hash
     *            hash-Value created by {@link #getHashedHardwareKey()} in the past.
     * @return true: Hash is valid for this computer; false: hash is null or not valid for this computer.
     */
    public static boolean isValidHardwareHash(String hash) {
        String[] keys = getHardwareHashes();
        if (hash == null) {
            return false;
        }
        // Splits into 24-character chunks, the Base64 length of an MD5 digest. A trailing partial
        // chunk is ignored: 100 characters give 4 chunks.
        String[] hashes = new String[hash.length() / 24];
        for (int i = 0; i < hash.length() / 24; i++) {
            hashes[i] = hash.substring(i * 24, i * 24 + 24);
        }
        for (String key : keys) {
            for (String hash1 : hashes) {
                if (MessageDigest.isEqual(key.getBytes(), hash1.getBytes())) {
                    return true;
                }
            }
        }
        // The host hash is compared only when no hardware hash could be built.
        if (keys.length == 0) {
            // fallback, we use less accurate Host-based authentication
            String hostHash = getHostnameHash();
            for (String hash1 : hashes) {
                if (MessageDigest.isEqual(hostHash.getBytes(), hash1.getBytes())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests whether the hardware-hash of a license is correct based on the hardware the software is running on. If it
     * is true the license does not need a web request to be used, otherwise the key should be tested via web.
     *
     * @param hwID
     *            the string stored in the license as hardware-hash
     * @return true the license does not need a web request, false the license should be tested via web
     */
    public static boolean testForCorrectHardwareHash(String hwID) {
        try {
            if (!PDFCLicenseChecker.isValidHardwareHash(hwID)) {
                return false;
            }
        } catch (Throwable e) {
            // any error means the license has to be tested via web
            return false;
        }
        return true;
    }

    private static String[] getNetworkInterfaceIds() throws SocketException {
        if(cachedNetworkIds != null) {
            return cachedNetworkIds;
        }
        List<String> keys = new ArrayList<>();
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            NetworkInterface net = e.nextElement();
            // Virtual and loopback interfaces never contribute an ID.
            if (net.isVirtual() || net.isLoopback()) {
                continue;
            }
            byte[] b = net.getHardwareAddress();
            // Skips missing or empty addresses, addresses whose first five bytes are zero, and
            // those starting with the fixed six-byte prefix tested here.
            if (b != null && b.length != 0 && !(b.length > 4 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 0 && b[4] == 0) &&
                    !(b.length > 5 && b[0] == 2 && b[1] == 0 && b[2] == 'T' && b[3] == 'U' && b[4] == 'N' && b[5] == 1)) {
                StringBuilder hwaddr = new StringBuilder();
                // Bytes are appended as signed decimals joined by ':', followed by '_' and the
                // processor count. Bytes 0, 27, -92 with 8 processors give "0:27:-92_8".
                for (byte aB : b) {
                    hwaddr.append(aB).append(":");
                }
                if (hwaddr.length() > 0) {
                    hwaddr.setLength(hwaddr.length() - 1);
                }
                hwaddr.append("_").append(Runtime.getRuntime().availableProcessors());
                // An address seen on several interfaces is kept once.
                if (!keys.contains(hwaddr.toString())) {
                    keys.add(hwaddr.toString());
                }
            }
        }
        cachedNetworkIds = keys.toArray(new String[ keys.size() ]);
        return cachedNetworkIds;
    }

    /**
     * Request a trial license from the license server and store it in the configuration.
     *
     * @param configStructureSettings
     *            The settings from the current web-page.
     */
    public static void requestAndStoreTrialLicense(ConfigStructureSettings configStructureSettings) {
        PDFCCorePlugin.setForceActivation();
        CoreSystemStructureProvider.requestTrialLicense(configStructureSettings);
    }

    /**
     * Request a trial key from the license server.
     *
     * @param open
     *            if true, the activation is forced
     * @return trial license key
     * @throws IOException
     *             if any io problem occurs
     */
    public static String requestTrialKeyAndWait(boolean open) throws IOException {
        if (open) {
            PDFCCorePlugin.setForceActivation();
        }
        return instance.requestTrialKey(TRIAL_ACTIVATION);
    }

    /**
     * Request a trial license key while the given activation value is set.
     * @throws IOException if any IO problem occurs
     */
    private String requestTrialKey(String activation) throws IOException {
        // The activation value is set only for the duration of the request and is cleared in
        // finally, also when the request throws.
        PDFCCorePlugin.setActivationKey(activation);
        try {
            return CoreSystemStructureProvider.requestTrialLicenseKey();
        } finally {
            PDFCCorePlugin.setActivationKey(null);
        }
    }

    /**
     * Request a (trial) key from the license server.
     *
     * @param open the activation value used for the request
     * @return the key
     * @throws Exception if something goes wrong
     */
    public static String requestLicenseKeyAndWait(String open) throws Exception {
        return instance.requestTrialKey(open);
    }

    /**
     * Get the list of licenses currently in the configuration.
     *
     * @return list of licenses. Will not be null.
     */
    @Nonnull
    public static List<LicenseEntry> getLicenseList() {
        // The list reflects the current configuration and the calling thread's locale.
        ConfigStructureSettings settings = new ConfigStructureSettings(ConfigurationManager.getInstance().getCurrent(),
                                                                       ClientLocale.getThreadLocale(), null);
        List<LicenseEntry> list = new ArrayList<>();
        LicenseConfigProperty.addLicensesTo(list, settings.getLicenseKey(), settings);
        return list;
    }

}
