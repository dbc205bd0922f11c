package com.inet.report.config.license;

import com.inet.config.ConfigHub;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.ReportHelper;
import com.inet.report.config.KeyValidation;
import com.inet.report.config.jdbc.JdbcConnectionSettings;
import com.inet.report.config.model.license.LicenseStatus;
import com.inet.report.config.d.b.property.StringListItem;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * Util methods for the license handling.
 */
public class LicenseUtils {

    /**
     * Parses the license keys of the given list item.
     *
     * @param keyItemsdefines the item holding the entered license keys
     * @return an array with the license status
     * @throws IllegalArgumentException if no valid input available to parse
     */
    public static LicenseStatus[] parseLicenseKeys(StringListItem keyItemsdefines) throws IllegalArgumentException {
        // The value must be an ArrayList of String. Null means nothing was entered and raises
        // IllegalArgumentException with a translated message.
        ArrayList<String> keyItems = (ArrayList<String>)keyItemsdefines.getValue();
        if (keyItems == null) {
            throw new IllegalArgumentException(LicenseMessages.getInstance().getMsg("license.noKeyEntered"));
        }
        ConfigHub.getInstance();
        ArrayList<LicenseStatus> licenseStatuses = new ArrayList<LicenseStatus>();
        // One status per entry, in list order, each key trimmed. An empty list gives an empty
        // array.
        for (int i = 0; i < keyItems.size(); i++) {
            String key = keyItems.get(i).trim();
            KeyValidation kv = new KeyValidation(key);
            licenseStatuses.add(new LicenseStatus(kv.isValid(), kv.isCommercial(), kv.isRestricted(), kv.isDemo(), kv.isExpired(), kv.isPermanent(), kv.isPortable(), kv.getOwner(), kv.getDetails()));
        }

        return licenseStatuses.toArray(new LicenseStatus[licenseStatuses.size()]);
    }

    /**
     * Requests a new trial license from the license server.
     *
     * @param version the IP address the trial license is requested for
     * @param plusLicense if true a plus license is requested, otherwise a standard license will be requested.
     * @return the response of the license server
     * @throws Exception if no connection was possible.
     */
    public static String requestTrialLicense(String version, boolean plusLicense) throws Exception {
        StringBuilder url = new StringBuilder(
        "http://www.vendor.example/external-services/licensekeyremoterequest_trial.php" + "?ip=");
        // The local host is resolved before the argument is checked, so a failed lookup throws
        // even for a bad address.
        InetAddress address = InetAddress.getLocalHost();
        if (!version.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            throw new IllegalArgumentException(LicenseMessages.getInstance().getMsg("license.noIPSelected.msg"));
        }

        if (version.equals("127.0.0.1") || version.equals("127.0.1.1")) {
            throw new IllegalArgumentException(LicenseMessages.getInstance().getMsg("license.localIPNotAllowed.msg"));
        }

        url.append(version);
        url.append("&version=");
        url.append(14);
        url.append("&host=");
        url.append(address.getHostName());
        if (plusLicense) {
            url.append("&type=");
            url.append("Plus");
        }
        URL urlCon = new URL(url.toString());
        URLConnection connection = urlCon.openConnection();
        connection.setDoInput(true);
        connection.connect();
        // The whole response is returned as one string. Connection and read failures propagate to
        // the caller.
        return IoUtils.readString(connection.getInputStream());
    }

    /**
     * Builds a license key string from the given values.
     *
     * @param context the licensed context name
     * @param userName username for the license
     * @param registrationKey registration key for the license
     * @param version Version String
     * @return the built string
     */
    public static String buildLicenseKey(@Nullable String context, @Nullable String userName,
                                         @Nullable String registrationKey, @Nullable String version) {
        // Arguments are passed in the order context, registrationKey, version, userName, with an
        // empty string last.
        JdbcConnectionSettings connection = new JdbcConnectionSettings(context, registrationKey, version, userName, "");
        return connection.testConnection();
    }

    /**
     * Put together a key-string from the given values.
     *
     * @param keyStr the license key string
     * @param username a username
     * @param orderNr the orderNumber of the selected product
     * @param userNr the customerNumber of the selected product
     * @param email an e-mail address
     * @return the key-string
     */
    public static String formatLicense(@Nullable String keyStr, @Nullable String username, @Nullable String orderNr,
                                       @Nullable String userNr, @Nullable String email) {
        return ReportHelper.checkKeyStore(keyStr, username, orderNr, userNr, email);
    }

}
