package com.inet.report.formula.debug;

import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.formula.FormulaElement;

/**
 * The state of a suspended formula evaluation as the debugger hands it to its {@link DebugCallback}.
 */
public interface DebugContext {

    /**
     * How the debugger runs on.
     */
    enum ExecutionMode {
        /** run to the next breakpoint */
        RUN,
        /** stop at the next call */
        STEP,
        /** stop at the next line */
        LINE,
        /** abort the evaluation */
        INTERRUPT,
        /** run and mark every evaluated formula, also those evaluated before */
        RUN_DESIGN
    }

    /**
     * @return the length of the current position in the source
     */
    int getSourceLength();

    /**
     * Evaluates the current call again without the debugger.
     * @return the value
     * @throws ReportException2 if the evaluation fails
     */
    Object evaluateCallback() throws ReportException2;

    /**
     * @return the current line
     */
    int getLine();

    /**
     * @return the start of the current position in the source
     */
    int getStartIndex();

    /**
     * @return the end of the current position in the source
     */
    int getEndIndex();

    /**
     * @return the formula being evaluated
     */
    FormulaElement getCurrentFormula();

    /**
     * @param mode how the debugger runs on
     */
    void setMode( ExecutionMode mode );

    /**
     * @return the report
     */
    ReportEngine getReport();
}
