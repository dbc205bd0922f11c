/*
 * Checks that each comma-separated entry is an existing directory, an existing file ending in
 * .jar, .zip, .dll or .exe, or a parseable URL with one of those endings. Entries are trimmed and
 * collected in a HashSet, so duplicates are checked and reported once. The reported order follows
 * the set's iteration order, not the input order. A null value passes.
 */
package com.inet.report.config.validation.server;

import com.inet.report.config.d.b.property.Property;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.error.Messages;

/**
 * A {@link Validator} which validates if the field contains valid directories or jar files.
 */
public class LibDirectoriesValidator implements Validator<String> {

    @Override
    public String validate( Property<String> property ) {
        HashSet<String> libDirs = new HashSet<String>();
        String libs = property.getValue();
        if( libs == null ) {
            return null;
        }

        StringBuilder errorLibs = new StringBuilder();
        // Only ',' separates entries here, so a ';' stays part of an entry.
        for( String dir : libs.split( "," ) ) {
            String d = dir.trim();
            if( d.length() > 0 ) {
                libDirs.add( d );
            }
        }

        for( String libDir : libDirs ) {
            File f = new File( libDir );
            // The suffix tests are case-sensitive: an existing "LIB.JAR" is reported.
            if( f.isFile() ) {
                if( !libDir.endsWith( ".jar" ) && !libDir.endsWith( ".zip" ) && !libDir.endsWith( ".dll" )
                        && !libDir.endsWith( ".exe" ) ) {
                    // this is not a library file
                    appendEntry( errorLibs, libDir );
                }
            } else if( !f.isDirectory() ) {
                if( libDir.endsWith( ".jar" ) || libDir.endsWith( ".zip" ) || libDir.endsWith( ".dll" )
                        || libDir.endsWith( ".exe" ) ) {
                    // maybe it is a Java URL
                    try {
                        new URL( libDir );
                    } catch( MalformedURLException e ) {
                        // nope: report the error
                        appendEntry( errorLibs, libDir );
                    }
                } else {
                    // this is not a directory or jar file
                    appendEntry( errorLibs, libDir );
                }
            }
        }
        if( errorLibs.length() > 0 ) {
            return LicenseMessages.getInstance().getMessage( "error.validator.libDirectories.notfound", Messages.getLocale(),
                    errorLibs.toString() );
        }
        return null;
    }

    /**
     * Joins reported entries with ", ".
     */
    private void appendEntry( StringBuilder errorLibs, String libDir ) {
        if( errorLibs.length() > 0 ) {
            errorLibs.append( ", " );
        }
        errorLibs.append( libDir );
    }

}
