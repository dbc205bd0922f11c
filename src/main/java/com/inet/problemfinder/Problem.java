package com.inet.problemfinder;

import com.inet.j.rule.ProblemRule;

import java.util.List;

import javax.swing.AbstractAction;

/**
 * The basic interface for a Problem.
 *
 *
 */
public interface Problem extends Comparable<Problem>
{
    /**
     * This enum represents the Origin of this Problem.
     * <p>
     * DATATABLE, DATABASE
     *
     *
     */
    public enum ProblemOrigin
    {
            DATATABLE, DATABASE
    }

    /**
     * This enum represents the Severity (or the degree of seriousness )of this Problem.
     * <p>
     * ERROR - The Problem has an Erorr Status. WARNING - The Problem has an Warning Status. INFO - The Problem has an Info Status.
     *
     *
     */
    public enum Severity
    {
            /**
             * Declaration order is the sort order: compareTo uses the ordinal, so ERROR sorts
             * before WARNING before INFO. Reordering these changes how problems are sorted.
             */
            ERROR, WARNING, INFO;

        /** {@inheritDoc} */
        @Override
        public String toString()
        {
            // Gives the lowercase constant name, e.g. "error" for ERROR, as used in
            // ProblemImpl.toString.
            return name().toLowerCase();
        }
    }

    /**
     * Should return true when there are actions which can be triggered to solve an Probelm.
     *
     * @return false when there are no Actions
     */
    boolean hasActions();

    /**
     * return the list with the actions.
     *
     * @return a list with the action
     */
    List<AbstractAction> getActions();

    /**
     * Returns the Severity of this Problem
     *
     * @return the severity
     */
    Severity getSeverity();

    /**
     * Returns the useful Message of this Problem.
     *
     * @return String
     */
    String getMessage();

    /**
     * Returns the Rule under which this Problem was found.
     *
     * @return The ProblemRule causing the problem
     */
    ProblemRule getRule();

    /**
     * The original source of this Problem
     *
     * @return Object
     */
    Object getSource();

    /**
     * The Type of the source as localized String.
     *
     * @return String
     */
    String getSourceType();

    /**
     * This method compares the severity of two problems. If the priority ist equal, the rule will be compared. Then the message will be compared
     *
     * @param o a {@link com.inet.problemfinder.Problem} object.
     * @return a int.
     */
    int compareByPriority( Problem o );

}
