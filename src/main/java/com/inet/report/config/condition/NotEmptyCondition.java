package com.inet.report.config.condition;

import com.inet.report.config.d.b.property.Property;

/**
 * {@link Condition} checks if a property has value that is not empty.
 */
public class NotEmptyCondition implements Condition
    {
    /**
     * Read twice per check, once for the null test and once for isEmpty().
     */
    private Property<String> property;

    /**
     * Only for serialization.
     */
    private NotEmptyCondition()
        {
        // don't use for construction
        }

    /**
     * Create a new {@link Condition} with a property.
     *
     * @param property the condition property
     */
    public NotEmptyCondition( Property<String> property )
        {
        this.property = property;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check()
        {
        // Only null and "" fail. Whitespace such as " " has length 1 and counts as not empty.
        return property.getValue() != null && property.getValue().isEmpty() == false;
        }
    }
