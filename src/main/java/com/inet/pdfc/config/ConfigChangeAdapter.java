/*
 * Turns the string-named property callback into the PDFCProperty one by name lookup, so subclasses
 * handle only enum properties; names without a matching constant are dropped silently.
 */
package com.inet.pdfc.config;

/**
 * Adapter for DefaultConfiguration.ConfigChangeListener that maps property names to
 * PDFCProperty and ignores names that do not exist in this version of PDFC.
 *
 */
public abstract class ConfigChangeAdapter implements DefaultConfiguration.ConfigChangeListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPropertyUpdate(String propertyName, Object val) {
        try {
            onPropertyUpdate( PDFCProperty.valueOf( propertyName ), val );
        } catch  (IllegalArgumentException e) {
            // ignore this would be invalid properties that no longer exist.
        }
    }
}
