package com.inet.report.config.d.b.property;

import java.io.Serializable;

/**
 * A Property-Label whose key is the label text.
 *
 * @param <T> type of the value
 */
public abstract class LabeledProperty<T extends Serializable> extends Property<T> {

    /**
     * Separate from Property's label; it serves as the key.
     */
    private String label;

    /**
     * Create a new label.
     * 
     * @param label the label text
     */
    public LabeledProperty(String label) {
        super(null);
        this.label = label;
    }

    @Override
    public String getKey() {
        // A non-null label text gives this property a key, so addChild runs the condition setup
        // for it.
        return label;
    }

    @Override
    public T computeDefault() {
        // Labels have no default, so getValue is null until a value is set.
        return null;
    }

}
