/*
 * Gives access to three variable tables: plain variables, globals and shared variables.
 */
package com.inet.report.formula;

public interface FunctionScopes {
    VariableTable getVariables();

    VariableTable getGlobals();

    VariableTable getSharedVariables();
}
