package com.inet.report.config.condition;

/**
 * {@link Condition} implementation with ANDs all internal {@link Condition}s.
 * 
 */
public class AndCondition implements Condition
    {

    /**
     * Checked left to right on every check(). Null means no conditions. The elements must not be
     * null, because check() calls them without testing for null.
     */
    private Condition[] conditions;

    /**
     * Create a new condition with the delivered conditionals as internal conditions.
     * 
     * @param conditions an array with all {@link Condition}s that should ANDed
     */
    public AndCondition( Condition... conditions )
        {
        // The array is stored as given, not copied. A caller that passes an explicit array and
        // later changes it also changes what is ANDed.
        this.conditions = conditions;
        }

    /**
     * Only for serialization.
     */
    private AndCondition()
        {
        // don't use for construction
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check()
        {
        // A null array counts as met. A null varargs argument can produce one.
        if( conditions == null )
            {
            return true;
            }
        // An empty array skips the loop and also counts as met, so an AndCondition with no
        // arguments is always true.
        for( int i = 0; i < conditions.length; i++ )
            {
            // Evaluation stops at the first condition that fails. Conditions after it are not
            // checked, so their side effects and exceptions do not happen.
            if( !conditions[i].check() )
                {
                return false;
                }
            }
        return true;
        }

    }
