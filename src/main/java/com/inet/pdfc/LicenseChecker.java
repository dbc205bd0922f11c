/*
 * Finds, stores and checks licenses kept in Java preferences and asks a remote license server for
 * activations. Stored strings are read under keys of the form ".20NN", decrypted by parseLicense,
 * split into fields by decodeLicense and then checked for version, expiry, cutoff and machine
 * binding, after which findBestLicense picks the best result. Machine binding compares MD5/Base64
 * digests of network hardware addresses plus processor count against the license scope. The
 * singleton caches its hardware keys after the first lookup, and sendLicenseRequest posts those
 * keys with an encrypted activation key to the configured host.
 */
package com.inet.pdfc;

import com.inet.lib.json.Json;
import com.inet.pdfc.util.EncodedString;
import com.inet.pdfc.util.RsaUtils;
import com.inet.pdfc.util.PreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

/**
 * Reads, stores and validates the license and sends license requests to the license server.
 *
 */
public class LicenseChecker {

    private final static Logger LOG = Logger.getLogger( "LicenseChecker" );

    /**
     * Captured once when the class loads; decodeLicense compares this, not the current time, with
     * the cutoff date.
     */
    private static final Date loadTime = new Date();

    private final static LicenseChecker instance = new LicenseChecker();

    /**
     * Set once in the static block below from the license-host system property, falling back to a
     * built-in address; read by every license request.
     */
    private static String licenseHost;

    /**
     * Mode to store the license in the system preferences
     */
    public final static int MODE_SYSTEM_WRITE = 3;

    /**
     * Equals the newest preferences key that findBestLicense reads.
     */
    public static final String VERSION_SUFFIX = ".2013";

    private static final int DEFAULT_LICENSE_TYPE = 4;

    static {
        String licensehosttmp = System.getProperties().getProperty( "pdfc.licensehost" );
        if( licensehosttmp == null ) {
            licenseHost = "http://licensing.example/pdfc";
        } else {
            licenseHost = licensehosttmp;
        }
    }

    /**
     * Cache filled by getMacAddressKeys on its first call; null means not yet computed.
     */
    private String[] hardwareKeys = null;

    /**
     * License checker factory method
     *
     * @return the singleton instance of the license checker
     */
    public static LicenseChecker getInstance() {
        return instance;
    }

    /**
     * Tries to retrieve to load the *best* installed license.
     *
     * @return found license <code>LicenseInfo</code> or <code>null</code>
     */
    public static LicenseInfo getLicense() {
        return instance.findBestLicense();
    }

    /**
     * Store an encrypted license information
     *
     * @param info Information to store
     * @param mode Whether user or system license
     * @param year year of license (validity)
     * @return true if system preferences were successfully stored
     * @throws BackingStoreException Thrown if preferences could not be stored
     */
    public boolean storeLicense( final String info, final int mode, int year ) throws BackingStoreException {
        // The key is the year offset from 2010, so year 3 stores under ".2013"; findBestLicense
        // reads only ".2012" and ".2013", so other years are written but not read back there.
        final String key = "." + (2010 + year);

        // Stays true unless a system-store attempt was made and failed; the user-store path
        // returns it, so the caller learns whether the system write succeeded.
        boolean result = true;

        // try to store in system prefs
        if( mode == MODE_SYSTEM_WRITE || mode == 5 ) {
            try {
                if( PreferencesUtils.isSystemWritable( "pdfc" ) ) {
                    Preferences sysRoot = PreferencesUtils.systemRoot().node( "pdfc" );
                    sysRoot.put( key, info );
                    sysRoot.flush();

                    // flush may not trigger an exception
                    // so let's check if it is stored
                    String lic = sysRoot.get( key, null );
                    // Reading the value back is the real success test; if it differs, control
                    // falls through to the user store.
                    if( info.equals( lic ) ) {
                        // if stored ok return
                        return true;
                    }
                } else {
                    // System store not writable: remember the failure and go on to the user store.
                    result = false;
                }
            } catch( final Exception e ) {
                // ignore exeptions (can not suppress this, but remember)
                result = false;
            }
        }

        // ok. lets try the user prefs
        try {
            // Every mode reaches this step unless the system write was confirmed; a failed or
            // unconfirmed user write is turned into a BackingStoreException so the catch below
            // handles both cases alike.
            if( PreferencesUtils.isUserWritable( "pdfc" ) ) {
                Preferences preferences = PreferencesUtils.userRoot().node( "pdfc" );

                preferences.put( key, info );
                preferences.flush();

                // flush may not trigger an exception
                // so let's check if it is stored
                String lic = preferences.get( key, null );
                if( info.equals( lic ) ) {
                    // if we were able to restore the system preferences
                    //  before, we will return true - otherwise return false
                    return result;
                }
            }
            // the user preferences could not be written
            throw new BackingStoreException( "Unable to write to user storage." );
        } catch( final BackingStoreException e ) {
            // ok neither the user prefs nor the system prefs are writable
            // if mode is 1 try with the system root
            // in any other case re-throw
            if( mode == 1 && PreferencesUtils.isSystemWritable( "pdfc" ) ) {
                // Unlike the first attempt, a failed read-back here throws instead of falling
                // through, and success returns true.
                Preferences preferences = PreferencesUtils.systemRoot();

                preferences.node( "pdfc" ).put( key, info );

                preferences.flush();
                // flush may not trigger an exception
                // so let's check if it is stored
                String lic = preferences.node( "pdfc" ).get( key, null );

                if( !info.equals( lic ) ) {
                    throw new BackingStoreException( "Unable to write to system storage." );
                }
                return true;
            } else {
                throw e;
            }
        }

    }

    /**
     * Tries to retrieve to load the *best* installed license.
     *
     * @return found license <code>LicenseInfo</code> or <code>null</code>
     */
    public LicenseInfo findBestLicense() {
        // Both resets act only while the system property resetlicensekey is "true"; removing it
        // afterwards makes the reset happen once per process, not on every lookup.
        this.resetStoredKeys( false );
        this.resetStoredKeys( true );
        System.getProperties().remove( "resetlicensekey" );

        String info;

        // the best license has an accepted state and the latest expiry date
        LicenseInfo workingAndValid = null;

        // the last parsed license, used if no license matches the criteria
        LicenseInfo working = null;

        // expiry date of the best license so far
        long dateworkingAndValid = -1;

        // System-store licenses of type 2 or 4 are skipped for selection but still become the
        // fallback held in working.
        if( PreferencesUtils.isSystemReadable( "pdfc" ) ) {
            Preferences sysRoot = PreferencesUtils.systemRoot().node( "pdfc" );

            for( int i = 2012; i <= 2013; i++ ) {
                info = sysRoot.get( "." + i, null );

                if( info != null ) {
                    working = parseLicense( info );
                    if( working.getLicenseType() == 2
                        || working.getLicenseType() == 4 ) {
                        continue;
                    }
                    // accept only the states 99 and 82
                    if( (working.getState() == LicenseInfo.STATE_OK99 || working.getState() == LicenseInfo.STATE_OK82)
                        && working.getExpiryDate().getTime() > dateworkingAndValid ) {
                        // Only a strictly later expiry replaces the current best; a tie keeps the
                        // earlier find.
                        workingAndValid = working;
                        dateworkingAndValid = working.getExpiryDate().getTime();
                    }
                }
            }
        }

        if( PreferencesUtils.isUserReadable( "pdfc" ) ) {
            Preferences userRoot = PreferencesUtils.userRoot().node( "pdfc" );

            for( int i = 2012; i <= 2013; i++ ) {
                info = userRoot.get( "." + i, null );

                if( info != null ) {
                    working = parseLicense( info );
                    // accept only the states 99 and 82
                    if( (working.getState() == LicenseInfo.STATE_OK99 || working.getState() == LicenseInfo.STATE_OK82)
                        && working.getExpiryDate().getTime() > dateworkingAndValid ) {

                        // A user-store license must also have a type at least as high as the
                        // current best, so a later-expiring license of lower type never replaces
                        // it. Example: best is type 3 expiring in June, candidate is type 1
                        // expiring in December; the candidate is rejected.
                        if( workingAndValid == null || workingAndValid.getLicenseType() <= working.getLicenseType() ) {
                            workingAndValid = working;
                            dateworkingAndValid = working.getExpiryDate().getTime();
                        }
                    }
                }
            }
        }

        // if no license is valid return the last parsed one
        if( workingAndValid != null ) {
            return workingAndValid;
        }
        // No accepted license: returns the last string parsed in scan order (system 2012, 2013,
        // then user 2012, 2013), whatever its state, or null if nothing was stored.
        return working;
    }

    /**
     * Removes both year keys from the chosen preferences root and flushes; for the user root the
     * gate checks readability, for the system root writability. A flush failure is only logged.
     */
    private void resetStoredKeys( boolean user ) {
        // first check if the system property "resetlicensekey" is set to true.
        // in that case delete the license key
        if( "true".equals( System.getProperties().get( "resetlicensekey" ) )
            && (user ? PreferencesUtils.isUserReadable( "pdfc" ) : PreferencesUtils.isSystemWritable( "pdfc" )) ) {

            Preferences preferences = user ? PreferencesUtils.userRoot() : PreferencesUtils.systemRoot();
            for( int i = 2012; i <= 2013; i++ ) {
                preferences.remove( "." + i );
            }
            try {
                preferences.flush();
            } catch( BackingStoreException e ) {
                LOG.error( "error while loading license key" );
            }
        }
    }

    /**
     * Retrieves an license from a given a license string
     *
     * @param license String where the licensing scheme is known (e.g. from command line)
     * @return the parsed <code>LicenseInfo</code>
     */
    public LicenseInfo parseLicense( String license ) {
        // A decryption failure is not fatal: the original string goes on to decodeLicense
        // unchanged, and the error is logged through log4j when appenders exist, otherwise printed
        // to standard output.
        try {
            // Jetzt versuchen, den String zu entschluesseln
            license = RsaUtils.rsaClientDecrypt( license );
        } catch( Exception e ) {
            if( LOG.getAllAppenders().hasMoreElements() ) {
                LOG.error( "Error while reading license key" );
            } else {
                System.out.println( "Error while reading license key" );
            }
        }

        return decodeLicense( license, null );
    }

    /**
     * Creates a String where different keys are concatenated.
     * It returns not more then 4 different Hardwarkeys
     * combined with the key for the host.
     *
     * @return String (Hardwarekeys in Base64)
     */
    public String getHardwareKey() {
        // Concatenates at most the first four hardware keys and then the host key; as each is a
        // 24-character Base64 MD5 digest, the result is at most 120 characters, e.g. two
        // interfaces give 72.
        String[] hardWareKeys = this.getHardwareKeys();
        StringBuilder key = new StringBuilder();
        int amount = 0;
        for( String string : hardWareKeys ) {
            key.append( string );
            amount++;
            if( amount == 4 ) {
                break;
            }
        }

        key.append( getHostKey() );
        return key.toString();
    }

    /**
     * Creates a String where DNS host name and available processor count is converted into a MD5 hash digest.
     * (Hardwarkeys in Base64)
     *
     * @return key
     */
    public static String getHostKey() {
        // The hash input is the host name, an underscore and the processor count, e.g.
        // "build01_8", hashed with MD5 and Base64-encoded to 24 characters. On any failure the
        // partly built string is returned, which may be the raw name plus count or empty.
        String key = "";
        try {
            key = InetAddress.getLocalHost().getHostName();
            // add auch die Anzahl der verfuegbaren Prozessoren
            key = key + '_' + Runtime.getRuntime().availableProcessors();

            byte[] buffer = key.getBytes( "utf-8" );
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            key = DatatypeConverter.printBase64Binary( md5.digest( buffer ) );
        } catch( Exception e ) {
            e.printStackTrace(); //NOSONAR as this should not happen
        }
        return key;
    }

    /**
     * Get the dns host name
     *
     * @return hostname
     */
    public static String getHostName() {
        // Falls back to "<unknown>" when the local host cannot be resolved.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch( UnknownHostException e ) {
            e.printStackTrace(); //NOSONAR as this should not happen
        }
        return "<unknown>";
    }

    /**
     * <p>
     * Creates a string dependent on the hardware key used
     * for licensing
     * </p>
     * Hardwarkeys in Base64
     *
     * @return String[] the hardware key in separated base64 strings
     */
    public String[] getHardwareKeys() {
        // One digest per MAC key in interface order; any failure, including one from
        // getMacAddressKeys, stops the loop and returns the digests made so far, possibly none.
        List<String> result = new ArrayList<String>();

        try {
            String[] macs = this.getMacAddressKeys();
            for( String mac : macs ) {
                byte[] buffer = mac.getBytes( "utf-8" );
                MessageDigest md5 = MessageDigest.getInstance( "MD5" );
                result.add( DatatypeConverter.printBase64Binary( md5.digest( buffer ) ) );
            }
        } catch( Exception e ) {
            e.printStackTrace(); //NOSONAR as this should not happen
        }
        return result.toArray( new String[result.size()] );
    }

    /**
     * Check the stored hardwarekeys
     *
     * @param info the LicenseInfo to check the MacAdress()
     * @return boolean true if the license mac address is matching the computers mac address
     */
    public boolean matchesThisMachine( LicenseInfo info ) {
        // A match of any one machine digest with any one scope entry is enough.
        String[] macs = this.getHardwareKeys();
        String licenseScope = info.getScope();
        // The scope is read as consecutive 24-character digests; characters past the last full 24
        // are ignored, so a 50-character scope yields two entries.
        String[] licenseMacs = new String[licenseScope.length() / 24];
        for( int i = 0; i < licenseScope.length() / 24; i++ ) {
            licenseMacs[i] = licenseScope.substring( i * 24, i * 24 + 24 );
        }

        // only one of the license keys match the scope we are licensed.
        for( String mac : macs ) {
            for( String lic : licenseMacs ) {
                if( mac.equals( lic ) ) {
                    return true;
                }
            }
        }

        // if no PDF/C hardware key exists at all
        // for now check the old scheme
        if( macs.length == 0 ) {
            // The host-key fallback applies only when no usable network interface was found; it is
            // not tried if interfaces exist but none match.
            String lic = LicenseChecker.getHostKey();
            for( String licenseKey : licenseMacs ) {
                if( lic.equals( licenseKey ) ) {
                    return true;
                }
            }
        }

        //  no matching mac address found, license invalid
        return false;
    }

    /**
     * Decode a given decrypted license string to an LicenseInfo object
     *
     * @param license the license string to decode
     * @param info    an optional LicenseInfo to be filled instead of creating a new one
     * @return the new filled LicenseInfo object
     */
    public LicenseInfo decodeLicense( final String license, LicenseInfo info ) {
        // When info is supplied it is filled in place and returned, so a caller can reuse one
        // object.
        if( info == null ) {
            info = new LicenseInfo();
        }
        // Fields are separated by §: type, name, license key, expiry in epoch milliseconds, scope
        // and an optional major version defaulting to 2; fewer than five fields gives state 15. A
        // non-numeric type, expiry or version field makes this method throw NumberFormatException.
        String[] values = license.split( "§" );
        if( values != null && values.length >= 5 ) {
            // Starts as STATE_OK99; each later check may overwrite the state, and the checks run
            // in a fixed order with the first failure returning at once.
            info.setState( LicenseInfo.STATE_OK99 );
            info.setLicenseType( Integer.valueOf( values[0] ) );
            info.setName( values[1] );
            info.setLicenseKey( values[2] );
            info.setExpiryDate( new Date( Long.valueOf( values[3] ).longValue() ) );
            info.setScope( values[4] );
            int majorVersion = values.length > 5 ? Integer.parseInt( values[5] ) : 2;
            info.setVersion( majorVersion );

            // licenses for an older major version get a different state
            if( majorVersion < PDFCLicenseRequest.getMajorVersion( PDFC.getVersion( false, false ) ) ) {
                // Older major version: types below 2 are downgraded to STATE_OK82 and checked
                // further, types 2 and 3 keep STATE_OK99, and types above 3 stop here with state
                // 61.
                if( info.getLicenseType() < 2 ) {
                    info.setState( LicenseInfo.STATE_OK82 );
                } else if( info.getLicenseType() > 3 ) {
                    info.setState( 61 );
                    return info;
                }
            }

            // check the expiry date
            if( info.getExpiryDate().before( new Date( System.currentTimeMillis() ) ) ) {
                // An expiry already passed gives state 66 and skips the machine check.
                info.setState( 66 );
                return info;
            }

            // check cutoff date from LicenseChecker.getCutoffDate()
            Date cutoff = getCutoffDate();
            // As written getCutoffDate returns null, so this block is skipped; when a cutoff
            // exists, a class load at or after it gives state -12.
            if( cutoff != null ) {
                if( !loadTime.before( cutoff ) ) {
                    info.setState( -12 );
                    return info;
                }
            }

            // Only licenses that pass every earlier check reach the machine check, which sets
            // state 15 on a mismatch and leaves the state unchanged on a match.
            validateLicense( info );
        } else {
            info.setState( 15 );
        }
        return info;
    }

    /**
     * Returns the date from which on licenses are no longer accepted.
     *
     * @return the Date for the cutoff, or null if there is none
     */
    public Date getCutoffDate() {
        // Returning null disables the cutoff check in decodeLicense.
        return null;
    }

    /**
     * Checks an parsed LicenseInfo object.
     *
     * @param info the LicenseInfo to validate
     * @return true, if the license is valid
     */
    public boolean validateLicense( LicenseInfo info ) {
        // Any Throwable from the comparison, such as one from a null scope, is treated as a
        // mismatch.
        try {
            if( this.matchesThisMachine( info ) ) {
                return true;
            }
            info.setState( 15 );
            return false;
        } catch( Throwable e ) {
            info.setState( 15 );
        }
        return false;
    }

    /**
     * Returns the unique file based key that can be used for a license
     * on one machine. It uses MAC address and number of available processors
     *
     * @return the MAC address based key
     * @throws SocketException from underlying API
     */
    public String[] getMacAddressKeys() throws SocketException {
        // Computed once per instance; later calls return the same array even if interfaces change.
        if( this.hardwareKeys != null ) {
            return hardwareKeys;
        }
        ArrayList<String> keys = new ArrayList<String>();
        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
        NetworkInterface iface;
        while( enumeration.hasMoreElements() ) {
            iface = enumeration.nextElement();
            // Virtual and loopback interfaces are left out, as are those without an address, those
            // whose first five bytes are zero and one fixed six-byte prefix.
            if( !iface.isVirtual() && !iface.isLoopback() ) {
                byte[] hwAdressBytes = iface.getHardwareAddress();
                if( hwAdressBytes == null || hwAdressBytes.length == 0 ) {
                    // do not use a interface without hardware address
                    continue;
                }
                if( hwAdressBytes.length > 4 && hwAdressBytes[0] == 0 && hwAdressBytes[1] == 0 && hwAdressBytes[2] == 0
                    && hwAdressBytes[3] == 0 && hwAdressBytes[4] == 0 ) {
                    // do not use zeros as hardware adress
                    continue;
                }
                if( hwAdressBytes.length > 5 && hwAdressBytes[0] == 2 && hwAdressBytes[1] == 0 && hwAdressBytes[2] == 84
                    && hwAdressBytes[3] == 85 && hwAdressBytes[4] == 78 && hwAdressBytes[5] == 1 ) {
                    // do not use "TUN" as hardware adress
                    continue;
                }

                StringBuilder macAddress = new StringBuilder();
                // Bytes are written as signed decimals joined by colons, so bytes 0x1A and 0xFF
                // give "26:-1"; with eight processors the key becomes "26:-1_8".
                for( byte b : hwAdressBytes ) {
                    macAddress.append( b );
                    macAddress.append( ':' );
                }

                // remove last  ":"
                if( macAddress.length() > 0 ) {
                    macAddress.setLength( macAddress.length() - 1 );
                }

                // hand over both MAC and processor count to license
                // java treats hyperthreading cores as multiple processors
                String macAddr = macAddress.toString() + '_' + Runtime.getRuntime().availableProcessors();
                if( !keys.contains( macAddr ) ) { // duplicates are removed
                    keys.add( macAddr );
                }
            }
        }

        this.hardwareKeys = keys.toArray( new String[keys.size()] );
        return this.hardwareKeys;
    }

    private void fillHardwareKey( PDFCLicenseRequest lr ) throws SocketException {
        lr.setHardwareKey( getHardwareKey() );
    }

    /**
     * Reads the contents from an inputstream, leaving the stream opened.
     *
     * @param in the stream
     * @return the contents
     * @throws IOException in case of IO errors.
     */
    private static byte[] readBytes( final InputStream in ) throws IOException {
        // try to get length
        ByteArrayOutputStream tmp = new ByteArrayOutputStream( in.available() );

        // available() is only a size hint; copyStream reads until end of stream regardless.
        copyStream( in, tmp );

        return tmp.toByteArray();
    }

    /**
     * copies all bytes from in to out but does not close the streams
     *
     * @param in  the stream to read from
     * @param out the stream to write to
     * @throws IOException in case of IO errors.
     */
    private static void copyStream( final InputStream in, final OutputStream out ) throws IOException {
        final byte[] buffer = new byte[4096];
        int len;
        // read returns -1 at end of stream, ending the loop; the buffer is never empty, so a zero
        // return cannot occur.
        while( (len = in.read( buffer )) > 0 ) {
            out.write( buffer, 0, len );
        }
    }

    /**
     * Requests a trial activation from the license server.
     *
     * @throws Exception Thrown if any error occurs during transmission
     * @return response
     */
    public static PDFCLicenseResponse requestTrialActivation() throws Exception {
        // Sends the fixed activation key TRIAL_ACTIVATION through the singleton.
        return instance.sendLicenseRequest( "TRIAL_ACTIVATION" );
    }

    /**
     * Send a request to activate a license in the online store.
     *
     * @param activationKey The activation key (sold in the webshop) to request
     * @throws Exception Thrown if any error occurs during transmission
     * @return response
     */
    public PDFCLicenseResponse sendLicenseRequest( String activationKey ) throws Exception {

        PDFCLicenseRequest licenseRequest = new PDFCLicenseRequest();

        String version = PDFC.getVersion(true, false);
        // If the version string does not begin with the digits of its major number, it is replaced
        // by that number plus ".x DEVELOPMENT", e.g. major 5 gives "5.x DEVELOPMENT".
        int major = PDFCLicenseRequest.getMajorVersion( version );
        // adjust the version if not set correct on development versions
        if(!version.startsWith( Integer.toString( major ))) {
            version = Integer.toString( major ) + ".x DEVELOPMENT";
            major = PDFCLicenseRequest.getMajorVersion( version );
        }
        licenseRequest.setVersion(version);
        // The activation key leaves this method only in encrypted form, alongside the hardware
        // key.
        licenseRequest.setEncryptedActivationKey(RsaUtils.rsaPublicEncrypt(activationKey));
        fillHardwareKey( licenseRequest );

        // send request
        URL url = new URL( licenseHost );
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        // The body is the request object as JSON wrapped by EncodedString.encode; the response is
        // expected in the same wrapped form and is unwrapped with decode before parsing into a
        // PDFCLicenseResponse.
        connection.setRequestProperty( "Content-Type", "application/pdfc-json; charset=utf-8" );
        connection.setDoOutput( true );
        OutputStreamWriter out = new OutputStreamWriter( connection.getOutputStream() );
        Json json = new Json();
        StringWriter writer = new StringWriter();
        json.toJson( licenseRequest, writer );
        out.write( new EncodedString( writer.toString() ).encode() );
        out.flush();

        // parse response
        InputStream in = connection.getInputStream();

        // The whole response is read into memory and decoded as UTF-8.
        String data = new String( readBytes( in ), "utf-8" );
        PDFCLicenseResponse resp = json.fromJson( new StringReader( new EncodedString( data ).decode() ),
                                                  PDFCLicenseResponse.class );
        in.close();
        out.close();

        return resp;
    }

    /**
     * Sends a LicenseRequest using the given key.
     *
     * @param key key to be checked
     * @return the response PDFCLicenseResponse with all relevant activation data
     * @throws Exception exception throws from underlying method sendLicenseRequest
     */
    public static PDFCLicenseResponse activateLicense( String key ) throws Exception {
        // Same as requestTrialActivation but with a caller-supplied key; any transport or parse
        // failure propagates.
        return instance.sendLicenseRequest( key );
    }
}
