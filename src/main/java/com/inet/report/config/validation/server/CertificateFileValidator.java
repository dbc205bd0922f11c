/*
 * Checks that a configured path names a readable X.509 certificate file, returning a localized
 * error message, or null when the value is acceptable. The trimmed path is rejected if it is a
 * directory. If it is an existing regular file, it is parsed through CertificateKeyReader, and
 * read errors and parse errors each get their own message. A path that does not exist at all
 * passes, while a null or blank value yields the empty-value message.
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
 * A {@link Validator} which validates if the field is a valid certificate file path.
 */
public class CertificateFileValidator implements Validator<String> {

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
                    // Only the certificate stream is given; the key stream stays null because
                    // getPrivateKey is not needed here.
                    CertificateKeyReader cr = new CertificateKeyReader( new FileInputStream( file ), null );
                    // CertificateFactory normally throws on malformed data, so the null branch is
                    // a fallback.
                    if( cr.getCertificate() != null ) {
                        return null;
                    }
                    return LicenseMessages.getInstance().getMessage( "error.validator.certificate.notAValidCertificate",
                            Messages.getLocale(), fname );
                } catch( IOException e ) {
                    return LicenseMessages.getInstance().getMessage( "error.validator.certificate.notReadable", Messages.getLocale(),
                            fname );
                } catch( GeneralSecurityException e ) {
                    return LicenseMessages.getInstance().getMessage( "error.validator.certificate.notAValidCertificate",
                            Messages.getLocale(), fname );
                }
            }
            // Reached when the path is neither a directory nor a file, so a nonexistent path is
            // accepted.
            return null;
        }
        // Reached for null or whitespace-only input.
        return LicenseMessages.getInstance().getMessage( "error.validator.empty", Messages.getLocale(), input );
    }

}
