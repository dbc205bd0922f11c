package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;

/**
 * Integer property whose default is 2 if the context is visible and 0 otherwise.
 */
public class DefaultModeProperty extends IntegerProperty {

    /**
     * Create the property for {@link ConfigProperty#cacheType}.
     */
    public DefaultModeProperty() {
        super(ConfigProperty.cacheType);
    }

    @Override
    public Number getDefaultNumber() {
        // This writes the default onto the shared cacheType option before parsing it, so every
        // reader of that option sees the last computed default. The context must be set first.
        ConfigProperty.cacheType.setDefault(getContext().isVisible() ? "2" : "0");
        return super.getDefaultNumber();
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultNumber();
    }

}
