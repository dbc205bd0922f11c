/*
 * Checks that a configured path names a file holding an RSA private key in PKCS#8 encoding,
 * returning a localized error message, or null when the value is acceptable. The same flow as for
 * certificate files applies. A directory is rejected, an existing file is parsed through
 * CertificateKeyReader with only a key stream, a nonexistent path passes, and a null or blank
 * value gets the empty-value message.
 */
package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A {@link Validator} which validates if the field is a valid private key file path.
 */
public class PrivateKeyFileValidator implements Validator<String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String validate( Property<String> property ) {
        String input = property.getValue();
        if( input != null && input.trim().length() != 0 ) {
            String fname = input.trim();
            File file = new File( fname );
            if( file.isDirectory() ) {
                return LicenseMessages.getInstance().getMessage( "config.error.shouldNotBeADirectory", Messages.getLocale(), fname );
            }
            if( file.isFile() ) {
                try {
                    // getPrivateKey reads the whole stream into memory and closes it afterwards.
                    CertificateKeyReader cr = new CertificateKeyReader( null, new FileInputStream( file ) );
                    if( cr.getPrivateKey() != null ) {
                        return null;
                    }
                    return LicenseMessages.getInstance().getMessage( "error.validator.privatekey.notAValidPrivateKey",
                            Messages.getLocale(), fname );
                } catch( IOException e ) {
                    // Covers read failures; bytes that are not a valid PKCS#8 RSA key raise
                    // GeneralSecurityException and get the next message instead.
                    return LicenseMessages.getInstance().getMessage( "error.validator.privatekey.notReadable", Messages.getLocale(),
                            fname );
                } catch( GeneralSecurityException e ) {
                    return LicenseMessages.getInstance().getMessage( "error.validator.privatekey.notAValidPrivateKey",
                            Messages.getLocale(), fname );
                }
            }
            return null;
        }
        // Reached for null or whitespace-only input.
        return LicenseMessages.getInstance().getMessage( "error.validator.empty", Messages.getLocale(), input );
    }

}
