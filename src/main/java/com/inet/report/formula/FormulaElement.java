package com.inet.report.formula;

import java.io.Serializable;

/**
 * This is standard vocabulary of the formula package of Reportengine. It is "var a = b + 2 *
 * foobar", or so.
 */
public interface FormulaElement extends Serializable {

    /**
     * Sets the result
     *
     * @param result The result.
     */
    void setResult(FormulaNode result);

    /**
     * Returns the result of the Field
     *
     * @return formula node
     */
    FormulaNode getResult();

    /**
     * Returns the flags (private/constant..)
     *
     * @return The flags.
     */
    int getFlags();

    /**
     * Set the flags for this field.
     *
     * @param flags The new flags.
     */
    void setFlags(int flags);

    /**
     * Returns true if the field is optimized.
     *
     * @return If this formula is optimized.
     */
    boolean isOptimized();

    /**
     * Optimizes this element.
     */
    void optimize();

    /**
     * Sets the name
     *
     * @param name The name of the field.
     */
    void setName2(String name);

    /**
     * Returns the name of the formula.
     *
     * @return The name.
     */
    String getName();

    /**
     * Returns the fully qualified name.
     *
     * @return The identifier.
     */
    String getIdentifier();

    /**
     * Returns the parent variable table.
     *
     * @return the parent variable table.
     */
    VariableTable getParent();

    /**
     * Resets the Formula.
     */
    void reset();

}
