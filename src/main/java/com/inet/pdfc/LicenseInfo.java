package com.inet.pdfc;

import com.inet.pdfc.i18n.Messages;

import java.util.Calendar;
import java.util.Date;

/**
 * In this object all information for the licensing is stored
 *
 */
public class LicenseInfo {

    /**
     * Extended types share the display name of their base type in getLicenseTypeName.
     */
    private static final int LICENSE_TYPE_TRIAL = 1;

    private static final int LICENSE_TYPE_SUBSCRIPTION = 2;

    private static final int LICENSE_TYPE_SERVICE = 3;

    private static final int LICENSE_TYPE_SUBSCRIPTION_EXTENDED = 4;

    private static final int LICENSE_TYPE_SERVICE_EXTENDED = 5;

    /**
     * Codes for the states of this license.
     *
     */
    public static class LicenseCodes {

        /**
         * Unknown state, also used when no license information is available.
         */
        public static final int STATE_UNKNOWN = 47;

        /**
         * Not licensed. This is an default state on an unverified license and is set directly in this object.
         */
        public static final int STATE_NOT_ACTIVATED = 11;

        /**
         * invalid license
         */
        public static final int STATE_INVALID = 15;

        /**
         * license is valid
         */
        public static final int STATE_LICENSED = 99;

        /**
         * alternative code for the valid license
         */
        public static final int STATE_LICENSED_ALT = 74;

        /**
         * license counted as active, on startup a trial activation is attempted
         */
        public static final int LT = 82;

        /** license expired */
        public static final int EX = 66;

        /** the version of pdfc expired */
        public static final int STATE_PERPETUAL_VERSION_EXPIRED = 61;

        /** a pre release expired */
        public static final int STATE_BETA_EXPIRED = -12;

        /** Revoked License */
        public static final int STATE_REVOKED = -53;

    }

    private String name;

    private String licenseKey;

    private Date expiryDate;

    /**
     * A new object starts as not activated.
     */
    private int state = LicenseCodes.STATE_NOT_ACTIVATED;

    private int licenseType;

    /**
     * With version 2 by default, an EX state leads Startup to attempt trial activation unless a
     * version of at least 3 is set.
     */
    private int version = 2;

    private String scope;

    /**
     * Returns the name to which license was allocated.
     *
     * @return the name The name to which license was allocated
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * Returns a short description of a license in human readable and localized form
     *
     * @return a short description as String
     */
    public String getDescription() {
        // Beta and version expiry replace the type and remaining days text entirely.
        if( getState() == LicenseCodes.STATE_BETA_EXPIRED ) {
            return Messages.getMsg("License.BetaExpired");
        } else if( getState() == LicenseCodes.STATE_PERPETUAL_VERSION_EXPIRED ) {
            return Messages.getMsg("License.PerpetualVersion", Integer.toString( getVersion() ) );
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append( getLicenseTypeName() ).append( ", " );
            if( expiryDate != null ) {
                int daysLeft = getDaysLeft();

                // For example, 0 or fewer days reads as expired, 400 days as perpetual, and
                // exactly 1 day uses the singular message.
                if( daysLeft <= 0 ) {
                    sb.append( Messages.getMsg("License.ExpiredGUI") );
                } else if( daysLeft > 366 ) {
                    sb.append( Messages.getMsg("License.Perpetual") );
                } else {
                    sb.append( daysLeft == 1 ? Messages.getMsg("License.OneDayRemaining") : "" + daysLeft + " " + Messages.getMsg("License.nDaysRemaining") );
                }
            } else {
                sb.append( Messages.getMsg("License.RemainUnknown") );
            }
            return sb.toString();
        }
    }

    /**
     * Returns the localized name of the license type
     *
     * @return the name of the license type
     */
    public String getLicenseTypeName() {
        switch( getLicenseType() ){
            case LICENSE_TYPE_TRIAL :
                return Messages.getMsg("License.Tr");
            case LICENSE_TYPE_SUBSCRIPTION_EXTENDED :
            case LICENSE_TYPE_SUBSCRIPTION :
                return Messages.getMsg("License.Su");
            case LICENSE_TYPE_SERVICE_EXTENDED :
            case LICENSE_TYPE_SERVICE :
                return Messages.getMsg("License.Sv");
            default :
                return Messages.getMsg("License.Uk");
        }
    }

    /**
     * Returns a number of remaining days of the license
     *
     * @return the remaining days, rounded up
     */
    public int getDaysLeft() {
        // Requires a non-null expiryDate. Milliseconds are converted to days and rounded up: 36
        // hours left gives 1.5 and then 2, and half a day past expiry gives -0.5 and then 0.
        return (int)Math.ceil( ( expiryDate.getTime() - System.currentTimeMillis() ) / 60D / 60D / 24D / 1000D );
    }

    /**
     * Sets the expiry date of license to the end of the given day
     *
     * @param newDate the expiry date of license to set
     */
    public void setExpiryDate( Date newDate ) {
        // Uses the default time zone; milliseconds are kept, so 10:15:30.250 becomes 23:59:59.250
        // on the same day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( newDate.getTime() );
        cal.set( Calendar.HOUR_OF_DAY, 23 );
        cal.set( Calendar.MINUTE, 59 );
        cal.set( Calendar.SECOND, 59 );
        this.expiryDate = new Date( cal.getTimeInMillis() );
    }

    /**
     * Returns the expiry date of the license
     *
     * @return the expiry date of the license
     */
    public Date getExpiryDate() {
        return expiryDate;
    }

    /**
     * Returns the state of the license
     *
     * @return the state of the license
     */
    public int getState() {
        return state;
    }

    /**
     * Set the state of the license
     *
     * @param state the state to set
     */
    public void setState( int state ) {
        if( this.state != state ) {
            this.state = state;
        }
    }

    /**
     * @return the licenseKey
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @param licenseKey the licenseKey to set
     */
    public void setLicenseKey( String licenseKey ) {
        this.licenseKey = licenseKey;
    }

    /**
     * @return the licenseType
     */
    public int getLicenseType() {
        return licenseType;
    }

    /**
     * @param licenseType the licenseType to set
     */
    public void setLicenseType( int licenseType ) {
        this.licenseType = licenseType;
    }

    /**
     * Returns the scope defined for the license
     *
     * @return the scope of the license
     */
    public String getScope() {
        return scope;
    }

    /**
     * Sets the scope of license
     *
     * @param scope the scope of license to set
     */
    public void setScope( String scope ) {
        this.scope = scope;
    }

    /**
     * Sets the version of the product for which the license was issued
     *
     * @param version the version to set
     */
    public void setVersion( int version ) {
        this.version = version;
    }

    /**
     * Returns a version of the product for which the license was issued
     *
     * @return a version of the product
     */
    public int getVersion() {
        return version;
    }
}
