package com.inet.report.config.d.b.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * Property which provides possible values. Is the super class of {@link TextProperty} and
 * {@link IntegerProperty}.
 */
public abstract class MultiValueProperty<T extends Serializable> extends Property<T> {

    /**
     * Offered choices, kept in insertion order. getChoices returns this live list.
     */
    private List<ChoiceItem<T>> choices = new ArrayList<>();

    /**
     * The selection is kept apart from the property value, and setting one does not change the
     * other.
     */
    private T selected;

    /**
     * Create a new property with the given key.
     * 
     * @param key the option of this property
     */
    public MultiValueProperty(ConfigProperty key) {
        super(key);
    }

    public void setSelected(T selected) {
        this.selected = selected;
    }

    public T getSelected() {
        return selected;
    }

    public List<ChoiceItem<T>> getChoices() {
        return choices;
    }

    public void addChoice(ChoiceItem<T> choice) {
        choices.add(choice);
    }

    /**
     * Same as {@link #addChoice(ChoiceItem)}.
     */
    public void add(ChoiceItem<T> choice) {
        addChoice(choice);
    }

    /**
     * True if any choice is required; only then are the child properties checked.
     */
    @Override
    public boolean hasRequiredChild() {
        for (ChoiceItem<T> choiceItem : choices) {
            if (choiceItem.isRequired()) {
                return true;
            }
        }
        return super.hasRequiredChild();
    }
}
