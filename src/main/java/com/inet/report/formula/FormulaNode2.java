/*
 * Declares the operations on a formula node: parsing, resolving, optimizing and evaluating it to
 * an object or an int, compiling it to SQL for a given dialect, querying constness, emptiness and
 * argument count, and setting caching, strictness, a debugger and a label.
 */
package com.inet.report.formula;

import com.inet.report.ReportException2;
import com.inet.report.SqlDialect;
import com.inet.report.formula.debug.FormulaDebugListener;

public interface FormulaNode2 {
    void parse() throws ReportException2;

    Object eval() throws ReportException2;

    int evalInt(boolean defaultValue) throws ReportException2;

    void resolve() throws ReportException2;

    boolean isVolatile();

    void setCaching(boolean caching);

    void setStrict(boolean strict);

    CompileResult compile(SqlDialect dialect, boolean forceParentheses, boolean returnArray, FieldFilter fieldFilter)
            throws ReportException2;

    void optimize() throws ReportException2;

    boolean isConstant();

    boolean isEmpty() throws ReportException2;

    int getArgCount() throws ReportException2;

    void setDebugger(FormulaDebugListener debugListener);

    void setLabel(String name);
}
