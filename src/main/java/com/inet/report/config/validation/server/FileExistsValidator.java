package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

import java.io.File;

/**
 * A {@link Validator} which validates if the field is an existing file.
 */
public class FileExistsValidator implements Validator<String> {

    @Override
    public String validate( Property<String> property ) {
        String fname = property.getValue();

        // an empty value is accepted
        if( !fname.isEmpty() && !new File( fname ).isFile() ) {
            // A directory fails as well, since only a regular file passes. The message does not
            // name the file.
            return LicenseMessages.getInstance().getMessage( "config.error.filenotfound", Messages.getLocale() );
        }

        return null;
    }
}
