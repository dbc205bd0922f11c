package com.inet.report.config.condition;

import com.inet.report.config.d.b.property.Property;

/**
 * {@link Condition} checks if two strings are equals.
 * 
 */
public class StringEqualsCondition implements Condition
    {
    /**
     * Compared by its string form, so a property of any type can be matched against a string.
     */
    private Property<?> property;

    /**
     * May be null, which matches only a property whose string form is null.
     */
    private String value;

    /**
     * Only for serialization.
     */
    private StringEqualsCondition()
        {
        // don't use for construction
        }

    /**
     * Create a new {@link Condition} with a property and a value.
     *
     * @param property the condition property
     * @param value the comparison string
     */
    public StringEqualsCondition( Property<?> property, String value )
        {
        this.property = property;
        this.value = value;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check()
        {
        String propertyValue = property.getValueAsString();
        // The comparison is case-sensitive: "True" does not equal "true". Null matches only null.
        return propertyValue == null ? value == null : propertyValue.equals( value );
        }
    }
