package com.inet.report.config.condition;

import com.inet.report.config.d.b.property.Property;

import java.io.Serializable;

/**
 * {@link Condition} implementation that check's for a {@link Property} that the value equal to a some value.
 *
 */
public class EqualsCondition<T extends Serializable> implements Condition
    {
    private Property<T> property;
    /**
     * May be null. Then only a null property value matches.
     */
    private T expected;

    /**
     * Create an equals {@link Condition}
     *
     * @param property property used in condition, check for the correct value
     * @param expected compare value
     */
    public EqualsCondition( Property<T> property, T expected )
        {
        this.property = property;
        this.expected = expected;
        }

    /**
     * Only for serialization.
     */
    private EqualsCondition()
        {
        // don't use for construction
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check()
        {
        // The identity test also covers the case where both are null, which equals() could not
        // handle with a null receiver.
        if( property.getValue() == expected )
            {
            return true;
            }
        // From here on the two are not identical. A null property value against a non-null
        // expected value gives false.
        if( property.getValue() != null )
            {
            // The value's own equals() decides, so the types must match: Integer 1 and Long 1 are
            // not equal.
            return property.getValue().equals( expected );
            }
        return false;
        }
    }
