package com.inet.report.config.d.b.property;

/**
 * A Property-Label with a String value.
 */
public class StringLabelProperty extends LabeledProperty<String> {

    /**
     * Create a new label.
     * 
     * @param label the label text
     */
    public StringLabelProperty(String label) {
        super(label);
    }

    @SuppressWarnings("unused")
    private StringLabelProperty() {
        super(null);
    }

    @Override
    public void setLabel(String label) {
        // The label is ignored when the label text, used as the key, is null.
        if (getKey() != null) {
            super.setLabel(label);
        }
    }

    @Override
    public void setValueAsString(String value) {
        setValue(value);
    }

    @Override
    public String getValueAsString() {
        // Null unless a value was set, because the default is null.
        return getValue();
    }

}
