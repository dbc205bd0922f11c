package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

import java.io.File;

/**
 * A {@link Validator} which validates if the field is a valid directory.
 * <p>
 * If 'multiple' is set it will split the complete value by the separator characters ',' and ';' and each part will be
 * validated if it is an existing directory. The output is a comma separated list containing all found non directory
 * entries.
 * </p>
 */
public class DirectoryValidator implements Validator<String> {

    /**
     * Both flags default to false, so the no-argument form checks a single directory and accepts
     * an empty value.
     */
    private boolean multiple   = false;
    private boolean reportEmpty = false;

    /**
     * Creates a validator for a single directory.
     */
    public DirectoryValidator() {
    }

    /**
     * @param multiple if set, the oroperty value is treated as a list of directories separated by ',' or ';'
     */
    public DirectoryValidator( boolean multiple ) {
        this( multiple, false );
    }

    /**
     * @param reportEmpty error if property value is empty
     * @param multiple if set, the oroperty value is treated as a list of directories separated by ',' or ';'
     */
    public DirectoryValidator( boolean multiple, boolean reportEmpty ) {
        this.multiple = multiple;
        this.reportEmpty = reportEmpty;
    }

    @Override
    public String validate( Property<String> property ) {
        String dirStr = property.getValue();

        if( multiple ) {
            StringBuilder errorDirs = new StringBuilder();
            // Entries are split on ',' or ';' and trimmed, and empty entries are skipped. So
            // "a;;b" checks only a and b, and a list of only separators passes. reportEmpty has no
            // effect in this mode.
            String[] dirs = dirStr.split( "[,;]" );
            for( String dir : dirs ) {
                String d = dir.trim();
                if( !d.isEmpty() && !new File( d ).isDirectory() ) {
                    if( errorDirs.length() > 0 ) {
                        errorDirs.append( ", " );
                    }
                    errorDirs.append( d );
                }
            }
            if( errorDirs.length() > 0 ) {
                return LicenseMessages.getInstance().getMessage( "config.error.directorynotfound", Messages.getLocale(),
                        errorDirs.toString() );
            }

        } else {
            // In single mode the value is not trimmed. Without reportEmpty an empty value passes.
            if( dirStr.isEmpty() ) {
                if( reportEmpty ) {
                    // Resolving a relative name and taking its parent gives the current working
                    // directory, which the message names.
                    File testDir = new File( "gibtesnicht" ).getAbsoluteFile().getParentFile();
                    String testDirStr = testDir == null ? "" : testDir.getAbsolutePath();
                    return LicenseMessages.getInstance().getMessage( "config.error.emptyDirectory", Messages.getLocale(), testDirStr );
                }
            } else if( !new File( dirStr ).isDirectory() ) {
                return LicenseMessages.getInstance().getMessage( "config.error.directorynotfound", Messages.getLocale(), dirStr );
            }
        }
        return null;
    }

}
