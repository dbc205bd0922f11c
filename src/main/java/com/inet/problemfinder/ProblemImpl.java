package com.inet.problemfinder;

import com.inet.j.rule.ProblemRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * A Problem represents an analysed report element with an problem to the rule.
 *
 * @see ProblemRule#findProblems(com.inet.report.ReportEngine)
 *
 *
 */
public class ProblemImpl implements Problem
{
    private boolean hasActions;

    private List<AbstractAction> actions = new ArrayList<AbstractAction>( 2 );

    private String message;

    private String sourceType;

    private ProblemRule rule;

    private Severity severity;

    private Object source;

    /**
     * A Problem for an Analyse Rule with possible actions to fix it.
     *
     * @param source The original source element
     * @param severity the severity
     * @param rule the rule that finds this problem.
     * @param message the message
     * @param sourceType the human-readable type of the source
     * @param actions the actions that can fix this problem
     */
    public ProblemImpl( Object source, Severity severity, ProblemRule rule, String message, String sourceType, AbstractAction... actions )
    {

        // A null or empty array sets this to false.
        hasActions = actions != null && actions.length > 0;

        if( hasActions )
        {
            // Copies the given actions into this object's own list, so later writes to the array
            // do not change it.
            this.actions.addAll( Arrays.asList( actions ) );
        }

        this.message = message;
        this.sourceType = sourceType;
        this.rule = rule;
        this.severity = severity;
        this.source = source;

    }

    /** {@inheritDoc} */
    @Override
    public boolean hasActions()
    {
        return hasActions;
    }

    /** {@inheritDoc} */
    @Override
    public List<AbstractAction> getActions()
    {
        // Returns the internal list, so callers can add or remove actions.
        return actions;
    }

    /** {@inheritDoc} */
    @Override
    public String getMessage()
    {
        return message;
    }

    /** {@inheritDoc} */
    @Override
    public ProblemRule getRule()
    {
        return rule;
    }

    /** {@inheritDoc} */
    @Override
    public Severity getSeverity()
    {
        return severity;
    }

    /**
     * <p>
     * Getter for the field <code>source</code>.
     * </p>
     *
     * @return a {@link java.lang.Object} object.
     */
    @Override
    public Object getSource()
    {
        return source;
    }

    /** {@inheritDoc} */
    @Override
    public String getSourceType()
    {
        return sourceType;
    }

    /**
     * <p>
     * toString.
     * </p>
     *
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String toString()
    {
        // Severity prints in lowercase, giving e.g. "ProblemFinder-error: <message> (source is
        // <source>)".
        return "ProblemFinder-" + severity + ": " + message + " (source is " + source + ")";
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method compares the severity of two problems. If the priority ist equal, the rule will be compared. Then the message will be compared
     */
    @Override
    public int compareByPriority( Problem o )
    {
        // Severity, rule and message must be non-null on both problems, or the comparison throws.
        if( !getSeverity().equals( o.getSeverity() ) )
        {
            return getSeverity().compareTo( o.getSeverity() );
        }
        if( !getRule().equals( o.getRule() ) )
        {
            // Unequal rules are ordered by their fully qualified class name.
            return getRule().getClass().getName().compareTo( o.getRule().getClass().getName() );
        }
        return getMessage().compareTo( o.getMessage() );
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo( Problem o )
    {
        // Natural order is priority order, so a sorted list shows errors first.
        return compareByPriority( o );
    }

}
