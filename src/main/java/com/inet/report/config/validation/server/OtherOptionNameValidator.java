package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.Category;
import com.inet.report.config.d.b.property.Property;

import java.io.Serializable;

/**
 * A {@link Validator} which validates if the field contains a valid name for the 'others' category of the server configuration.
 * It checks that there is an entry name and it contains only allowed characters like in Java identifiers plus dots.
 */
public class OtherOptionNameValidator<T extends Serializable> implements Validator<T> {

    private static final long serialVersionUID = 1750244652952609687L;

    @Override
    public String validate( Property<T> property ) {
        T value = property.getValue();
        // A null value skips the whole check, including the name check.
        if( value == null ) {
            return null;
        }
        // The property key, not its value, is the name being validated.
        String alias = property.getKey();
        if( alias == null || alias.isEmpty() ) {
            return LicenseMessages.getInstance().getMsg( "config.otheroption.add.emptyname" );
        }

        // Names longer than 80 characters are rejected.
        if( alias.length() > 80 ) {
            return LicenseMessages.getInstance().getMsg( "config.otheroption.add.toolong" );
        }

        for( int i = 0; i < alias.length(); i++ ) {
            char c = alias.charAt( i );
            // The first character must be a Java identifier start and later ones identifier parts
            // or '.'. So "a.b_1" passes, while "1a" and "a-b" fail. && binds tighter than ||.
            if( i == 0 && !Character.isJavaIdentifierStart( c ) || i != 0
                    && ( !Character.isJavaIdentifierPart( c ) && c != '.' ) ) {
                Category propertyCategory = property.getContext();
                String categoryLabel = propertyCategory == null ? "" : propertyCategory.getLabel();
                // The position is 1-based: for "a-b" the '-' is reported at 2.
                return LicenseMessages.getInstance().getMsg( "config.otheroption.add.illegal_chars", alias, i + 1,
                        Character.toString( c ), categoryLabel );
            }
        }
        return null;
    }
}
