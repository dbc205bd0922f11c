package com.inet.report.config.d.b.property;

import com.inet.report.config.condition.Condition;

import java.io.Serializable;

/**
 * A single choice-Item.
 * 
 * @param <T> type of the possible values.
 */
public class ChoiceItem<T> implements Serializable {

    /**
     * Required choices make MultiValueProperty.hasRequiredChild return true.
     */
    private boolean required;

    private String text;

    private T value;

    private Condition validator;

    private String label;

    /**
     * Create a choice-Item with text and value.
     * 
     * @param text which should be shown.
     * @param value which is returned when selected.
     */
    public ChoiceItem(String text, T value) {
        // All constructors chain to the four-argument form; omitted validators are null and
        // omitted flags are false.
        this(text, value, null, false);
    }

    /**
     * Create a choice-Item with text and value and a flag whether this choiceItem is required.
     * 
     * @param text which should be shown.
     * @param value which is returned when selected.
     * @param required flag if it is required
     */
    public ChoiceItem(String text, T value, boolean required) {
        this(text, value, null, required);
    }

    /**
     * Create a choice-Item with text, value and validate-condition.
     * 
     * @param text which should be shown.
     * @param value which is returned when selected.
     * @param validator to validate this ChoiceItems value.
     */
    public ChoiceItem(String text, T value, Condition validator) {
        this(text, value, validator, false);
    }

    /**
     * Create a choice-Item with text, value and validate-condition.
     * 
     * @param text which should be shown.
     * @param value which is returned when selected.
     * @param validator to validate this ChoiceItems value.
     * @param required flag if it is required
     */
    public ChoiceItem(String text, T value, Condition validator, boolean required) {
        this.text = text;
        this.value = value;
        this.validator = validator;
        this.required = required;
    }

    /**
     * Leaves every field null and required false.
     */
    @SuppressWarnings("unused")
    private ChoiceItem() {
        // empty
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the label, or the text if no label is set
     */
    public String getLabel() {
        // Without an explicit label the text is shown, so the label only overrides the text for
        // display.
        if (label == null) {
            return text;
        }
        return label;
    }

    /**
     * @return the value
     */
    public T getValue() {
        return value;
    }

    /**
     * @return the validator
     */
    public Condition getValidator() {
        return validator;
    }

    /**
     * @return if this choice is required
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Lists and combo boxes that call toString show the label, or the text when no label is set.
     */
    @Override
    public String toString() {
        return getLabel();
    }

}
