package com.inet.report.formula.debug;

import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaElement;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;

/**
 * Interface for listeners to track the execution of formula.
 */
public interface FormulaDebugListener
{
    /**
     * Marker object that can be returned by {@link #onCall(FormulaNode, SourceRange, int, EvalContext)}.
     */
    Object SENTINEL = new Object();

    /**
     * Called before a node is executed.
     * 
     * @param node the node that will be executed.
     * @param range the source range for the node to execute.
     * @param line the line from outside the FormulaNode. If the line is not known use -1.
     * @param env the environment.
     * @return null if the node should be executed; otherwise {@link #SENTINEL} or a result
     */
    Object onCall( FormulaNode node, SourceRange range, int line, EvalContext env );

    /**
     * With this callback the debugger handles the result of an evaluation.
     * 
     * @param value The return value of formula.eval()
     * @param formula The formula that was executed.
     * @param context The context in which the formula was executed.
     * @return The value that eval() will return
     */
    Object onValue( Object value, FormulaElement formula, EvalContext context );

    /**
     * Called when the execution of a node fails.
     * 
     * @param node the node that was executed.
     * @param range the source range for the node.
     * @param line the line from outside the FormulaNode. If the line is not known use -1.
     * @param env the environment.
     * @param e the cause.
     * @throws ReportException2 if the error is passed on
     */
    void onError( FormulaNode node, SourceRange range, int line, EvalContext env, Throwable e )
            throws ReportException2;

    /**
     * Called for a formula before it is evaluated.
     * 
     * @param formula the formula that will be evaluated
     * @param env the environment for the node to execute
     */
    void onFieldReady( FormulaElement formula, EvalContext env );

    /**
     * @param formula the field to check
     * @return true if this field is watched
     */
    boolean isWatched( FormulaElement formula );
    
    /**
     * This can interrupt long running calls.
     * @return true, if the calling call should be stopped
     */
    boolean isCancelled();
}
