/*
 * Accepts a value when ResourceBundle.getBundle can find a bundle with that base name through
 * ClassLoaderManager's class loader; null or blank values pass unchecked.
 */
package com.inet.report.config.validation.server;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A {@link Validator} which validates if the text is a valid resource bundle name.
 */
public class ResourceBundleValidator implements Validator<String> {

    @Override
    public String validate( Property<String> property ) {
        String value = property.getValue();
        if( value != null && value.trim().length() != 0 ) {
            try {
                // Looks the bundle up for the JVM default locale, while Messages.getLocale only
                // chooses the language of the error text. Any Throwable, such as
                // MissingResourceException, becomes the not-found message.
                ResourceBundle.getBundle( value, Locale.getDefault(), ClassLoaderManager.getClassLoader() );
            } catch( Throwable t ) {
                return LicenseMessages.getInstance().getMessage( "error.validator.resourcebundle.notfound", Messages.getLocale(),
                        value );
            }
        }

        return null;
    }

}
