/*
 * Checks that every class name in a comma- or semicolon-separated list can be loaded through
 * ClassLoaderManager, and joins all failures into one localized message. A null or blank value is
 * accepted without loading anything.
 */
package com.inet.report.config.validation.server;

import com.inet.classloader.ClassLoaderManager;
import com.inet.lib.layout2.TextUtils;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

/**
 * A {@link Validator} which validates if the field contains a valid class name.
 */
public class ClassNameValidator implements Validator<String> {

    @Override
    public String validate( Property<String> property ) {
        String value = property.getValue();
        if( value == null || value.trim().isEmpty() ) {
            return null;
        }

        int count = 0;
        StringBuilder sb = new StringBuilder();

        // For example, "a.B; c.D" splits into "a.B" and " c.D", and each part is trimmed before
        // loading.
        String[] parts = value.split( "[,;]" );
        if( parts != null ) {
            for( String part : parts ) {
                String className = part.trim();
                try {
                    // A missing class adds only its name, while any other Throwable adds the name
                    // followed by the described exception.
                    ClassLoaderManager.classForName( className );
                } catch( ClassNotFoundException cnf ) {
                    if( sb.length() > 0 ) {
                        sb.append( ", " );
                    }
                    sb.append( className );
                    count++;
                } catch( Throwable t ) {
                    // the class could not be loaded, report it with the cause
                    if( sb.length() > 0 ) {
                        sb.append( ", " );
                    }
                    sb.append( className + ": " + TextUtils.describeException( t ) );
                    count++;
                }
            }
        }

        // The count picks the message key; two failures such as "x, y" use the plural key.
        if( count > 0 ) {
            return LicenseMessages.getInstance().getMessage(
                    count == 1 ? "error.validator.class.notfound" : "error.validator.class.notfound.plural", Messages.getLocale(),
                    sb.toString() );
        }

        return null;
    }

}
