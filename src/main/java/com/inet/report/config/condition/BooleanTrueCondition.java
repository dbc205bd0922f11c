package com.inet.report.config.condition;

import com.inet.report.config.d.b.property.Property;

/**
 * {@link Condition} implementation that check's for boolean property that the value is <b>true</b>.
 *
 */
public class BooleanTrueCondition implements Condition
    {

    /**
     * The value is read again on every check, so the result follows the property's current value.
     */
    private Property<Boolean> property;

    /**
     * Create a boolean true condition
     *
     * @param property boolean property used in condition, check for true value
     */
    public BooleanTrueCondition( Property<Boolean> property )
        {
        this.property = property;
        }

    /**
     * Only for serialization.
     */
    private BooleanTrueCondition()
        {
        // don't use for construction
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check()
        {
        // A null value throws NullPointerException and does not count as false.
        return property.getValue().booleanValue();
        }

    /**
     * @return the property
     */
    public Property<Boolean> getProperty()
        {
        return this.property;
        }
    }
