/*
 * A StringLabelProperty whose label text also serves as its key.
 */
package com.inet.report.config.d.b.property;

/**
 * A label.
 */
public class SimpleLabelProperty extends StringLabelProperty {

    public SimpleLabelProperty(String label) {
        super(label);
    }

    @SuppressWarnings("unused")
    private SimpleLabelProperty() {
        // A null label makes getKey return null.
        super(null);
    }

}
