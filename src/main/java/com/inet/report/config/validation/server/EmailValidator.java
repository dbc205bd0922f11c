package com.inet.report.config.validation.server;

import com.inet.report.config.d.b.property.Property;

import javax.mail.internet.InternetAddress;

/**
 * A {@link Validator} which validates an email adress.
 */
public class EmailValidator implements Validator<String> {

    @Override
    public String validate( Property<String> property ) {
        try {
            String emailAdress = property.getValue();

            // An empty address is accepted before any parsing.
            if( emailAdress.isEmpty() ) {
                // empty is allowed
                return null;
            }

            new InternetAddress( emailAdress );
        } catch( Throwable t ) {
            // If the mail classes are missing, the constructor call fails while loading them. The
            // check is then skipped instead of failing.
            if( t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError ) {
                // no mail module: no check possible
                return null;
            }
            // Otherwise the parser's own message is returned as the error text, not a
            // LicenseMessages text.
            return t.getMessage();
        }

        return null;
    }

}
