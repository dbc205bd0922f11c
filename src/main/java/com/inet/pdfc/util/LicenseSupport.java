package com.inet.pdfc.util;

import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.generator.PDFParserTask;
import com.inet.pdfc.i18n.Msg;
import com.inet.shared.utils.Version;

import java.io.IOException;
import java.util.Map;

public class LicenseSupport
{
    /**
     * Requests a trial license key, checks and stores it and prints the result to the console.
     * @param keyMsg message key for the success output, gets the expiration date as parameter
     * @param isRemote passed to the license check
     * @param isFull passed to the license check
     * @param isInstance passed to the license check
     */
    public static void activateLicense( String keyMsg, boolean isRemote, boolean isFull, boolean isInstance )
    {
        try
        {
            String licenseString = PDFCLicenseChecker.requestTrialKeyAndWait( true );
            LicenseModel model = PDFCLicenseChecker.createModelFromEncryptedLicenseKey( licenseString );
            // The key is checked before it is stored. An IOException from any step skips the
            // remaining steps, and only its message is printed.
            PDFParserTask.checkLicense( model, isRemote, isFull, isInstance );
            boolean ok = PDFCLicenseChecker.storeLicense( licenseString );

            System.out.println( Msg.getMsg( keyMsg, model.getExpirationDate() ) );
            // A failed store still prints the success message first; the scope hint is added after
            // it.
            if( !ok )
            {
                System.out.println( Msg.getMsg( "License.WrongScope.Body" ) );
            }
        }
        catch( IOException e )
        {
            System.out.println( e.getMessage() );
        }
    }
    
    /**
     * @param map with license properties
     * @return license major version from the license map or from the current version
     */
    public static int getMajorVersion( Map<String, String> map )
    {
        String str = map.get( "version" );
        // Without a "version" entry, the major version of the running product is used.
        return str != null ? new Version( map.get( "version" ) ).getMajor() : VersionData.getMajor();
    }
    
    /**
     * @param licenseProperties license properties
     * @return true if the license is a trial
     */
    public static boolean isTrial( Map<String, String> licenseProperties )
    {
        // Only the exact lowercase value "true" counts; a missing key gives false.
        return "true".equals( licenseProperties.get( "trial" ) );
    }
    
    /**
     * @param map with license properties
     * @return true if the license has no expiration date
     */
    public static boolean hasNoExpiration( Map<String, String> map )
    {
        // Any present value counts as an expiration, even one that cannot be parsed.
        return map.get( "expires" ) == null;
    }
}
