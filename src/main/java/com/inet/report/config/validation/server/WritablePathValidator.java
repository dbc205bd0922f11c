package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A {@link Validator} which validates if the field is a valid path to something which can be written.
 */
public class WritablePathValidator implements Validator<String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String validate( Property<String> property ) {
        String input = property.getValue();
        // A null or blank value is accepted.
        if( input != null && input.trim().length() != 0 ) {
            String fname = input.trim();
            File file = new File( fname );
            if( file.isDirectory() ) {
                return LicenseMessages.getInstance().getMessage( "config.error.shouldNotBeADirectory", Messages.getLocale(), fname );
            }
            if( file.isFile() ) {
                // An existing file must be writable by this process.
                if( !Files.isWritable( Paths.get( file.toURI() ) ) ) {
                    return LicenseMessages.getInstance().getMessage( "config.error.fileNotWriteable", Messages.getLocale(), fname );
                }
            } else {
                // For non existing files check if any of the parents is a file. If so the file can not be created.
                File parent = file.getParentFile();
                // A missing file is accepted unless some ancestor exists as a regular file, as in
                // "a.txt/out.log" with a.txt a file. Missing parent directories are not reported.
                while( parent != null ) {
                    if( parent.exists() && parent.isFile() ) {
                        return LicenseMessages.getInstance().getMessage( "config.error.notAValidPath", Messages.getLocale(),
                                parent.getAbsolutePath() );
                    }
                    parent = parent.getParentFile();
                }
            }
            return null;
        }
        return null;
    }

}
