/*
 * Declares the per-evaluation state a formula run works against, on top of the report data
 * inherited from ReportContext: the three variable scopes plus a locals table, the call frame,
 * call stack and depth, return handling, the result, and flags for debugging, tracing, silence and
 * volatility. VariableReference reads getLocals for its local scope and getScopes for the other
 * three.
 */
package com.inet.report.formula;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.SectionContainer;
import com.inet.report.SummaryField;
import com.inet.report.formula.node.DateTimeFunctions;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.formula.node.LoopStatement;

import java.io.Serializable;
import java.util.Map;

public interface EvalContext extends ReportContext, Serializable {
    /**
     * getScopes, evaluateFormula and setValue have the same signatures as in FormulaEngine3, so a
     * class implementing both interfaces serves each of them with one method.
     */
    FunctionScopes getScopes();

    SummaryField evaluateFormula(FieldFormula formula, SourceRange range) throws ReportException2;

    boolean isActive();

    void setCallFrame(FormulaElement callFrame);

    PropertyFormula getDataContext();

    LoopStatement getFunctionTable();

    void setFunctionTable(LoopStatement startElement);

    FormulaNode getRootValue();

    void setRootValue(FormulaNode rootValue);

    ReportField getResult();

    Object getResultValue();

    DateTimeFunctions getCallStack();

    void setValue(FormulaNode value);

    boolean isDebug();

    boolean isCallable(FormulaElement expression);

    /**
     * execute and handleError take the same node, range, node type and context, and handleError
     * adds a Throwable.
     */
    Object execute(FormulaNode expression, SourceRange range, int nodeType, EvalContext eval)
            throws ReportException2;

    void handleError(FormulaNode node, SourceRange error, int nodeType, EvalContext eval, Throwable exception)
            throws ReportException2;

    void setMaxDepth(int depth);

    void pushPosition(SourceRange element) throws FormulaException;

    void setErrorCode(int code);

    void setPosition(boolean generateTrace, SourceRange range) throws FormulaException;

    Object getSavedValue(boolean clear);

    void setReturnValue(Object arg);

    boolean isReturning();

    int getDepth();

    VariableTable getLocals();

    int getCallCount();

    void reset();

    boolean isFinished();

    FormulaNode createResult(PropertyFormula formula) throws ReportException2;

    boolean isVolatile();

    boolean isSilent();

    String getFunctionName();

    boolean isTracing();

    SectionContainer getFunctionInfo();

    Map<Class<?>, Object> getTypeCache();

    FieldFilter getValueType();

    /**
     * Returns whether prompt values go into generated SQL as parameters rather than as literal lists.
     *
     * @return true for parameters
     */
    boolean usePromptParameters();
}
