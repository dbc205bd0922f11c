package com.inet.report.config.validation.server;

import com.inet.report.biff.LocaleUtils;
import com.inet.report.config.d.b.property.Property;

/**
 * A {@link Validator} which validates if a text fits a locale pattern.
 */
public class TextValidator implements Validator<String> {

    @Override
    public String validate( Property<String> property ) {
        // Both the check and the message come from LocaleUtils, and its result is returned
        // unchanged.
        return LocaleUtils.validateLocaleName( property.getValue() );
    }

}
