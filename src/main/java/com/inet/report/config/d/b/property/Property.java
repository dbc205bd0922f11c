package com.inet.report.config.d.b.property;

import com.inet.report.config.model.Category;
import com.inet.report.config.model.PropertySet;
import com.inet.report.config.condition.Condition;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.properties.NullSafeStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents a configurable property.
 *
 * @param <T> type of the value
 */
public abstract class Property<T extends Serializable> implements Serializable, Cloneable {

    /**
     * Visibility bit flags: VIEW 1, EDIT 2, ADMIN 4. The combined modes are ORs, so VIEW_EDIT =
     * 1|2 = 3 and ALL = 1|2|4 = 7.
     */
    public static final int MODE_VIEW = 1;

    public static final int MODE_EDIT = 2;

    public static final int MODE_ADMIN = 4;

    public static final int MODE_VIEW_EDIT = 3;

    public static final int MODE_ALL = 7;

    private ConfigProperty option;

    private String label;

    private String tooltip;

    private Category context;

    /**
     * Insertion order is kept; PropertyPair reads its parts by index 0 and 1.
     */
    private List<Property<?>> children = new ArrayList<Property<?>>(0);

    private List<com.inet.report.config.validation.rules.Validator<T>> converters =
            new ArrayList<com.inet.report.config.validation.rules.Validator<T>>(0);

    /**
     * Set only by addChild; adding the child elsewhere overwrites it without removing the child
     * from this list.
     */
    private Property<?> parent;

    private PropertySet group;

    /**
     * Null means unset, and getValue then returns computeDefault.
     */
    private T value;

    private int visibility = MODE_VIEW_EDIT;

    private boolean required;

    private Condition validator;

    private Condition secondaryValidator;

    private Condition tertiaryValidator;

    private boolean editable;

    /**
     * Transient, so after Java deserialization this list and changeListeners are null until a
     * setter assigns them again.
     */
    private transient List<com.inet.report.config.validation.server.Validator<T>> listeners =
            new ArrayList<com.inet.report.config.validation.server.Validator<T>>(0);

    private transient List<com.inet.report.config.validation.server.Validator<T>> changeListeners =
            new ArrayList<com.inet.report.config.validation.server.Validator<T>>(0);

    /**
     * Create a property without option.
     */
    protected Property() {
        // empty
    }

    /**
     * Create a default property with the key
     * 
     * @param key the option of this property
     */
    public Property(ConfigProperty key) {
        option = key;
    }

    /**
     * Get the key of this property
     * 
     * @return the key
     */
    public String getKey() {
        // Null when there is no option.
        return option == null ? null : option.getKey();
    }

    public ConfigProperty getOption() {
        return option;
    }

    public void setOption(ConfigProperty option) {
        this.option = option;
    }

    public void setGroup(PropertySet set) {
        group = set;
    }

    public PropertySet getGroup() {
        return group;
    }

    public void addChild(Property<?> child) {
        // contains uses equals, so a new property of the same class, option, group, children and
        // converters is rejected even as a distinct object. For example, adding new
        // StringProperty(p) twice throws.
        if (children.contains(child)) {
            throw new IllegalArgumentException("Property " + child + " already added!");
        }
        // Conditions are set up only for keyed children that have no tertiary validator yet. The
        // context passed may still be null here.
        if (child.getKey() != null) {
            if (child.getTertiaryValidator() == null) {
                NullSafeStrings.validateUniqueKeys(child, context);
            }
        }
        // With no context of our own, the child keeps whatever context it had.
        if (context != null) {
            child.setContext(context);
        }
        children.add(child);
        // The child is listed first and then gets its parent.
        child.parent = this;
    }

    public List<Property<?>> getChildren() {
        return children;
    }

    public List<com.inet.report.config.validation.server.Validator<T>> getListeners() {
        return listeners;
    }

    public void setListeners(List<com.inet.report.config.validation.server.Validator<T>> listeners) {
        this.listeners = listeners;
    }

    public List<com.inet.report.config.validation.server.Validator<T>> getChangeListeners() {
        return changeListeners;
    }

    public void setChangeListeners(List<com.inet.report.config.validation.server.Validator<T>> changeListeners) {
        this.changeListeners = changeListeners;
    }

    /**
     * Adds to the change listeners only, not to getListeners.
     */
    public void addChangeListener(com.inet.report.config.validation.server.Validator<T> e) {
        changeListeners.add(e);
    }

    /**
     * Get the label for this property.
     * 
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set the label for this property.
     * 
     * @param label the label to set.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Get the tooltip for this property.
     * 
     * @return the tooltip
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Set the tooltip for this property.
     * 
     * @param tooltip the tooltip to set
     */
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * @return the converters
     */
    public List<com.inet.report.config.validation.rules.Validator<T>> getConverters() {
        return converters;
    }

    /**
     * @param converters the converters to set
     */
    public void setConverters(List<com.inet.report.config.validation.rules.Validator<T>> converters) {
        this.converters = converters;
    }

    public void addConverter(com.inet.report.config.validation.rules.Validator<T> converter) {
        converters.add(converter);
    }

    /**
     * Sets the condition that enables this property, see {@link #setValidator(Condition)}.
     */
    public void add(Condition condition) {
        setValidator(condition);
    }

    /**
     * Adds a client validator, see {@link #addConverter}.
     */
    public void add(com.inet.report.config.validation.rules.Validator<T> converter) {
        addConverter(converter);
    }

    /**
     * Adds a server validator whose messages are shown while editing, see {@link #addChangeListener}.
     */
    public void add(com.inet.report.config.validation.server.Validator<T> validator) {
        addChangeListener(validator);
    }

    /**
     * Uses the same four fields as equals; value, label, visibility and validators are left out.
     * Adding children or converters changes the hash, so a property stored in a hash-based
     * collection must not be changed there.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (children == null ? 0 : children.hashCode());
        result = prime * result + (converters == null ? 0 : converters.hashCode());
        result = prime * result + (option == null ? 0 : option.hashCode());
        result = prime * result + (group == null ? 0 : group.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a superclass instance with the
        // same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Property<?> other = (Property<?>)obj;
        if (children == null) {
            if (other.children != null) {
                return false;
            }
        } else if (!children.equals(other.children)) {
            return false;
        }
        if (converters == null) {
            if (other.converters != null) {
                return false;
            }
        } else if (!converters.equals(other.converters)) {
            return false;
        }
        if (option == null) {
            if (other.option != null) {
                return false;
            }
        } else if (!option.equals(other.option)) {
            return false;
        }
        if (group == null) {
            if (other.group != null) {
                return false;
            }
        } else if (!group.equals(other.group)) {
            return false;
        }
        return true;
    }

    /**
     * @return the condition of this property.
     */
    public Condition getValidator() {
        return validator;
    }

    /**
     * @param validator the condition of this property.
     */
    public void setValidator(Condition validator) {
        this.validator = validator;
    }

    /**
     * @param secondaryValidator the secondary condition of this property.
     */
    public void setSecondaryValidator(Condition secondaryValidator) {
        this.secondaryValidator = secondaryValidator;
    }
    /**
     * @return the secondary condition of this property.
     */
    public Condition getSecondaryValidator() {
        return secondaryValidator;
    }

    /**
     * @return the tertiary condition of this property.
     */
    public Condition getTertiaryValidator() {
        return tertiaryValidator;
    }

    /**
     * @param tertiaryValidator the tertiary condition of this property.
     */
    public void setTertiaryValidator(Condition tertiaryValidator) {
        this.tertiaryValidator = tertiaryValidator;
    }

    /**
     * Get the value of this property. If not set it will return the default value
     * 
     * @return the value
     */
    public T getValue() {
        // The default is recomputed on every call and not cached, so setValue(null) returns the
        // property to its default.
        if (value == null) {
            return computeDefault();
        }
        return value;
    }

    /**
     * @param value the value as string
     */
    public abstract void setValueAsString(String value) throws PropertyException;

    /**
     * @return the value of this property as a String.
     */
    public abstract String getValueAsString();

    /**
     * Set the value of this property.
     * 
     * @param value the value
     */
    public final void setValue(T value) {
        // Stores the value without conversion or listener notification. It is final, so subclasses
        // convert in setValueAsString.
        this.value = value;
    }

    /**
     * @return the default value for this property.
     */
    public abstract T computeDefault();

    /**
     * Set the category of this property and of all its children.
     * 
     * @param context the category
     */
    public void setContext(Category context) {
        // Applied to the whole subtree, replacing any context the children had.
        this.context = context;
        for (Property<?> child : getChildren()) {
            child.setContext(context);
        }
    }

    /**
     * Set the visibility of this property.&nbsp;This should be set to one of the values MODE_VIEW,
     * MODE_EDIT, MODE_ADMIN, MODE_VIEW_EDIT or MODE_ALL.&nbsp;These constants are defined in this
     * class. MODE_VIEW_EDIT is the default.
     * 
     * @param visibility the visibility
     */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * @return the visibility
     */
    public int getVisibility() {
        return visibility;
    }

    /**
     * @return if this Property is required
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Set flag of this property required.
     * 
     * @param required flag
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * @return if this Property is editable.
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @param editable flag
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Get the Category this property has been assigned to.
     * 
     * @return the Category.
     */
    public Category getContext() {
        return context;
    }

    /**
     * @return the parent for this property.
     */
    public Property<?> getParent() {
        return parent;
    }

    /**
     * @return if at least one child-property is required or has a required child.
     */
    public boolean hasRequiredChild() {
        for (Property<?> child : children) {
            // Searches depth-first and stops at the first required property.
            if (child.isRequired() || child.hasRequiredChild()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the options for this property.
     * 
     * @return {@link String}[]
     */
    @Nullable
    public String[] getOptions() {
        // The base class has no options; callers must handle null.
        return null;
    }
}
