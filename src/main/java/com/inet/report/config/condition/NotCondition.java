package com.inet.report.config.condition;

/**
 * {@link Condition} implementation that inverts the condition from an other {@link Condition}.
 * 
 */
public class NotCondition implements Condition
    {

    /**
     * Must not be null, because check() calls it without testing.
     */
    private Condition condition;

    /**
     * Create a new condition
     * 
     * @param condition to invert
     */
    public NotCondition( Condition condition )
        {
        this.condition = condition;
        }

    /**
     * Only for serialization.
     */
    private NotCondition()
        {
        // don't use for construction
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check()
        {
        // The result is computed again on each call, so it follows changes in whatever the wrapped
        // condition reads.
        return !condition.check();
        }

    }
