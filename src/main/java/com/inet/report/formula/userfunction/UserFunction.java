package com.inet.report.formula.userfunction;

import com.inet.report.ReportException2;
import com.inet.report.Stateful;
import com.inet.report.formula.FormulaElement;

import java.util.List;

/**
 * A function that contains a formula and an list of parameter. Each parameter has a identifier, return type and optional
 * an default value to make the parameter optional.
 *
 */
public interface UserFunction extends FormulaElement, Stateful
{
    /**
     * Verify and creates the result syntax form the identifier
     *
     * @throws ReportException2 throws an exception if the identifier (formula) is not correct
     */
    void verify() throws ReportException2;

    /**
     * Get the return type of this function.
     *
     * @return the return type of this function.
     */
    int getValueType();

    /**
     * Get a description of this function
     *
     * @return a description of this function, may be null
     */
    String getDescription();

    /**
     * Set the description for this function.
     *
     * @param desc the description for this function. May be null.
     */
    void setDescription( String desc );

    /**
     * Gets the signature of this formula.
     *
     * @return the signature of this formula.
     */
    List<? extends ParameterInfo> getParameters();

    /**
     * Returns a new function, added to the same registry under the given name, that carries over
     * this function's formula text, parse result, variables and parameters.
     */
    UserFunction copy( String name );

    /**
     * Takes this function out of its registry; the implementation also exits it, which clears its
     * parse result.
     */
    void remove();

    /**
     * Changes the name of this function; the executor is updated from the old name to the new one.
     */
    void rename( String name );

    /**
     * @return the stored formula text of the function
     */
    @Override
    public String getIdentifier();

    /**
     * The implementation stores the value as the formula text, not as the name, and discards the
     * parsed result.
     */
    @Override
    public void setName2( String value );

    @Override
    public String getName();

    /**
     * Returns the function type; 1002 marks a function whose formula must use at least one formula
     * variable.
     */
    @Override
    public int getFlags();

    @Override
    public void setFlags( int fun );

    /**
     * Information about the parameter of the function.
     */
    public static interface ParameterInfo
    {

        /**
         * Gets the name of the parameter.
         *
         * @return the name of the parameter.
         */
        public String getName();

        /**
         * Get the type of this function parameter.
         *
         * @return the type of this function parameter.
         */
        public int getValueType();

        /**
         * True if this parameter of this function is optinal, and not required to be filled in a formular.
         *
         * @return true if this parameter of this function is optinal, and not required to be filled in a formular.
         */
        public boolean isOptional();
    }
}
