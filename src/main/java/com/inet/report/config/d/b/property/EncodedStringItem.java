/*
 * Converts between the stored plain value and its string form using NullSafeStrings encrypt and
 * decrypt, skipping the cache database password in both directions.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.properties.NullSafeStrings;

/**
 * Stores a string value whose string form is encoded, except for the cache database password.
 */
public class EncodedStringItem extends StringProperty {

    protected EncodedStringItem() {
    }

    public EncodedStringItem(ConfigProperty configProperty) {
        super(configProperty);
    }

    @Override
    public String getValueAsString() {
        String result = (String)super.getValue();
        // Null and empty values skip encryption and are returned as they are.
        if (!getOption().equals(ConfigProperty.cacheDbPassword) && result != null && result.length() > 0) {
            return NullSafeStrings.encrypt(result);
        }
        return result;
    }

    @Override
    public void setValueAsString(String value) {
        if (!getOption().equals(ConfigProperty.cacheDbPassword)) {
            value = NullSafeStrings.decrypt(value);
        }
        super.setValueAsString(value);
    }
}
