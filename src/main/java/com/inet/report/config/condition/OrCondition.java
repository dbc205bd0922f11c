package com.inet.report.config.condition;

/**
 * {@link Condition} implementation with ORs all internal {@link Condition}s.
 * 
 */
public class OrCondition implements Condition
    {

    /**
     * Checked left to right. Null or empty means no conditions, and that counts as met.
     */
    private Condition[] conditions;

    /**
     * Create a new condition with the delivered conditionals as internal conditions.
     * 
     * @param conditions an array with all {@link Condition}s that should ORed
     */
    public OrCondition( Condition... conditions )
        {
        // Stored by reference and not copied, so later changes to a passed array change the
        // result.
        this.conditions = conditions;
        }

    /**
     * only for serialization
     */
    private OrCondition()
        {
        // don't use for construction
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check()
        {
        // No conditions gives true, not false. An empty OrCondition therefore behaves like an
        // empty AndCondition.
        if( conditions == null || conditions.length == 0 )
            {
            return true;
            }
        for( int i = 0; i < conditions.length; i++ )
            {
            // Evaluation stops at the first condition that is met. The remaining conditions are
            // not evaluated.
            if( conditions[i].check() )
                {
                return true;
                }
            }
        // Reached only when the array is non-empty and every condition returned false.
        return false;
        }

    }
