package com.inet.report.formula.debug;

import com.inet.report.formula.FormulaElement;

/**
 * The breakpoints of the formula debugger.
 */
public interface DebugState {

    /**
     * @param formula a formula
     * @return whether it has a breakpoint
     */
    boolean hasBreakpoints( FormulaElement formula );

    /**
     * @param formula a formula
     * @param line a line of it
     * @return whether the line has a breakpoint
     */
    boolean isBreakpoint( FormulaElement formula, int line );

    /**
     * @return whether the debugger stops on errors
     */
    boolean isBreakOnError();
}
