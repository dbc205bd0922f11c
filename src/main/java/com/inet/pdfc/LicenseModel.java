package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.config.LicenseInfo;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.util.VersionData;
import com.inet.shared.utils.Version;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Data bean to access license information from a {@link LicenseInfo} structure.
 * Use the {@link PDFCLicenseChecker} to retrieve a bean or collection of entries.
 */
@InternalApi
public class LicenseModel {

    private LicenseInfo info;

    /**
     * Create a new {@link LicenseModel} from a {@link LicenseInfo} structure
     * @param info LicenseInfo. This value can be null e. g. for missing licenses.
     */
    public LicenseModel(@javax.annotation.Nullable LicenseInfo info) {
        this.info = info;
    }

    /**
     * Get the name of the licensee.
     * @return name of the licensee
     */
    @javax.annotation.Nullable
    public String getLicensee() {
        return info != null ? info.getLicensee() : "";
    }

    /**
     * Returns a longer description of the details of the license and its status that
     * can be shown on the GUI.
     * The function can be used to get a label for showing the status of the license.
     *
     * <p>If the license is invalid, the reason will be in the text.
     *
     * @return description of the license and its status. Will not be null.
     */
    @Nonnull
    public String getLicenseInfoText() {
        if ( info == null ) {
            return Msg.getMsg("License.NoLicense");
        }
        String errorMessage = info.getErrorMessage();
        if ( errorMessage != null ) {
            return errorMessage;
        }
        StringBuilder sb = new StringBuilder();
        sb.append( getLicenseTypeString() );
        // Remaining days are shown only when the license has both an expiration date and a
        // hardware hash. Perpetual licenses get no day count.
        if (getExpirationDate() != null && getHardwareHash() != null) {
            int daysLeft = getDaysLeft();
            if (daysLeft <= 0) {
                sb.append( ", ").append(Msg.getMsg("License.ExpiredGUI"));
            } else if (!isPerpetual()){
                sb.append( ", ");
                sb.append( daysLeft == 1 ? Msg.getMsg("License.OneDayRemaining") :
                                           daysLeft + " " + Msg.getMsg("License.nDaysRemaining") );
            }
        }
        return sb.toString();
    }

    /**
     * Returns the display name of the license type.
     *
     * <p>Use the function {@link #isTrial()} to find out if the license if a trial license.
     *
     * @return description of the license type.
     */
    @javax.annotation.Nullable
    public String getLicenseTypeString() {
        if ( info == null ) {
            return "";
        }
        return info.getDisplayName();
    }

    /**
     * Returns the remaining number of days the license is valid. 0 means the license is expired today. Returns a
     * negative number if the license was already expired for the passed day count.
     *
     * <p>If the license has no expiration date, 111111 will be returned.
     *
     * @return remaining days the license is valid.
     */
    public int getDaysLeft() {
        if ( info == null ) {
            return -1;
        }
        Date exp = parseExpirationDate();
        if (exp == null) {
            // 111111 is above the perpetual threshold of 73000, so this value also counts as
            // perpetual.
            return 111111;
        }
        // The parsed expiry is local midnight of that day, and one day is added before rounding
        // up. An expiry 36 hours ago gives (-36 h + 24 h) / 24 h = -0.5, rounded up to 0, which
        // counts as expired. An expiry 48 hours ahead gives 72 h / 24 h = 3.
        return (int)Math.ceil(
                (exp.getTime() - System.currentTimeMillis() + 24L * 60L * 60L * 1000L) / 60.0 / 60.0 / 24.0 / 1000L);
    }

    /**
     * Returns whether the license value was empty.
     *
     * @return true – if the license is empty, otherwise false.
     */
    public boolean isNoLicense() {
        // A license without a "version" attribute counts as no license even when info is present.
        return info == null || info.getAttributes().get("version") == null;
    }

    /**
     * Returns whether the license is a trial license.
     *
     * @return true – if the license is a trial license, otherwise false.
     */
    public boolean isTrial() {
        // Missing license info counts as a trial here and as expired in isExpired.
        if ( info == null ) {
            return true;
        }
        return info.isTrial();
    }

    /**
     * Returns whether the license is a perpetual license. Perpetual licenses do not have an expiration date or
     * expire only after a very long time.
     *
     * @return true – if the license is perpetual, otherwise false.
     */
    public boolean isPerpetual() {
        if ( info == null ) {
            return false;
        }
        if(!info.getAttributes().containsKey("expires")) {
            return true;
        }
        // 73000 days is about 200 years (73000 / 365 = 200).
        return getDaysLeft() >= 73000;
    }

    /**
     * Returns whether the license allows API usage.
     *
     * @return true – if the license can use the PDFC API, otherwise false.
     */
    public boolean isAPI() {
        if ( info == null ) {
            return false;
        }
        return "true".equals( info.getAttributes().get( "api" ) );
    }

    /**
     * Returns whether the license for PDF Comparator for Server.
     *
     * @return true – if the license can be used for the PDFC Server
     */
    public boolean isServer() {
        if ( info == null ) {
            return false;
        }
        return "true".equals( info.getAttributes().get( "server" ) );
    }

    /**
     * Returns whether the license allows command line usage.
     *
     * @return true – if the license can use the PDFC Commandline, otherwise false.
     */
    public boolean isCommandLine() {
        if ( info == null ) {
            return false;
        }
        return "true".equals( info.getAttributes().get( "commandline" ) );
    }

    /**
     * Returns whether the license allows PDFC GUI usage.
     *
     * @return true – if the license allows the PDFC GUI, otherwise false.
     */
    public boolean isGUI() {
        if ( info == null ) {
            return false;
        }
        return "true".equals( info.getAttributes().get( "gui" ) );
    }

    /**
     * Returns whether the license is expired.
     *
     * @return true – if the license is expired, otherwise false.
     */
    public boolean isExpired() {
        if ( info == null ) {
            return true;
        }
        return getDaysLeft() <= 0;
    }

    /**
     * Returns whether the license is expired because of a beta expiration date. If the PDFC is not a beta version this
     * function always return false.
     *
     * @return true – if the PDFC is a beta version and is expired, otherwise false.
     */
    public boolean isBetaExpired() {
        Date expiry = PDFCVersion.getBetaExpiry();
        // getBetaExpiry returns null, so this returns false. Otherwise the class load time of
        // PDFCVersion is compared, not a build date.
        if (expiry == null || PDFCVersion.buildTime.before( expiry )) {
            return false;
        }
        return true;
    }

    /**
     * Return whether the major version is sufficient to run the jar of the major version.
     * E.g. if a jar of version 14.1 is installed and it is started with the key of version 14,
     * then true is returned.
     *
     * @return true if the major version is sufficient
     */
    public boolean isSufficientMajorVersion() {
        // Without license info, getLicenseVersion returns the running major version, so this is
        // true.
        return getLicenseVersion() >= VersionData.getMajor();
    }

    /**
     * Returns the expiration date of the license if the license has one. Returns null if the license has no
     * expiration date.
     *
     * @return expiration date or null
     */
    public Date getExpirationDate() {
        return parseExpirationDate();
    }

    /**
     * Returns additional license text.
     *
     * @return additional license text.
     */
    public String getAdditionalInfo() {
        if ( info == null ) {
            return "";
        }
        return (String)info.getAttributes().get( "additional" );
    }

    /**
     * Returns the license key excluding signature and protocol data.
     * @return license key
     */
    public String getKey() {
        if ( info == null ) {
            return "";
        }
        return (String)info.getAttributes().get( "key" );
    }

    /**
     * Get the hash, that is stored in the license to allow the usage only on a specific
     * computer (or reinstallation) without invoking the online activation again.
     *
     * @return hash of the server of {@code null}, then no hardware hash was found.
     */
    public String getHardwareHash() {
        if (info == null) {
            return null;
        }
        return (String)info.getAttributes().get("hwid");
    }

    /**
     * Returns the major version the license is built for.
     *
     * @return version as int.
     */
    public int getLicenseVersion() {
        if ( info == null ) {
            return VersionData.getMajor();
        }
        String version = (String)info.getAttributes().get( "version" );
        // A missing "version" attribute falls back to the running product version, giving the same
        // result as having no info.
        return new Version( version != null ? version : PDFC.getVersion( false, false ) ).getMajor();
    }

    /**
     * Returns whether the license is valid.
     *
     * @return true – if the license is a valid license, otherwise false.
     */
    public boolean isValid() {
        if ( info == null ) {
            return false;
        }
        // An empty error message also counts as valid.
        return info.getErrorMessage() == null || info.getErrorMessage().length() == 0;
    }

    /**
     * Parses expiration date from license info attribute; returns new Date() on parse error or {@code null} if
     * not set.
     */
    private final Date parseExpirationDate() {
        if (info == null) {
            // Without info, getExpirationDate reports the current time rather than null.
            return new Date();
        }
        String expStr = (String)info.getAttributes().get("expires");
        if(expStr == null) {
            return null;
        }
        try {
            // java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d and yields local midnight. An
            // unparseable value returns the current time, which makes getDaysLeft return 1: just
            // under one day, rounded up.
            return java.sql.Date.valueOf( expStr );
        } catch (IllegalArgumentException e) {
            return new Date();
        }
    }

}
