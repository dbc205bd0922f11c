package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Property with separate lists of choice values and their labels. Both lists are stored by
 * reference, and nothing here checks that their lengths agree.
 */
public abstract class ChoiceItem2<T extends Serializable> extends Property<T> {

    /**
     * Null until setChoices is called.
     */
    private List<String> choices;

    private List<String> labels;

    protected ChoiceItem2() {
        super();
    }

    public ChoiceItem2(ConfigProperty configProperty) {
        super(configProperty);
    }

    /**
     * Applies the list of choices.
     *
     * @param choices the choices to set.
     */
    public void setChoices(List<String> choices) {
        this.choices = choices;
    }

    /**
     * @return the choices
     */
    public List<String> getChoices() {
        return choices;
    }

    /**
     * Applies the list of labels.
     *
     * @param labels the labels to set
     */
    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    /**
     * @return the labels
     */
    public List<String> getLabels() {
        return labels;
    }
}
