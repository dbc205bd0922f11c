package com.inet.report.config.condition;

import com.inet.report.config.d.b.property.Property;

/**
 * {@link Condition} implementation that check's for a numeric property that is greater than a certain value.
 *
 */
public class GreaterThanCondition implements Condition
    {

    private Property<Number> property;
    /**
     * A strict lower bound: the property value must be above it, and being equal is not enough.
     */
    private int value;

    /**
     * Create a greater than condition
     *
     * @param property numeric property used in condition
     * @param value the value to compared
     */
    public GreaterThanCondition( Property<Number> property, int value )
        {
        this.property = property;
        this.value = value;
        }

    /**
     * Only for serialization.
     */
    private GreaterThanCondition()
        {
        // don't use for construction
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check()
        {
        // intValue() drops any fraction before comparing. With value 5, a property value of 5.9
        // becomes 5 and fails, while 6.0 passes. A null value throws NullPointerException.
        return property.getValue().intValue() > value;
        }

    /**
     * @return the property
     */
    public Property<Number> getProperty()
        {
        return this.property;
        }
    }
