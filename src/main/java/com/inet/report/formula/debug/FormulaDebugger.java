/*
 * Bridges formula evaluation to an interactive debugger. The formula engine calls onFieldReady
 * when a formula starts, onCall for the nodes it evaluates, onError on failures and onValue with
 * the result. onFieldReady decides from the DebugState breakpoints, the execution mode and
 * break-on-error whether the formula is debugged at all. It also sets the shared current formula
 * and refreshes the FormulaReferences table. onCall records the current source position, pauses
 * through DebugCallback.onSuspend on breakpoints, single steps or new lines, and can substitute a
 * value from the callback or a stored reference. The inner EvaluationContext exposes that shared
 * position state to the callback and lets it change the mode or re-evaluate the current node.
 */
package com.inet.report.formula.debug;

import com.inet.report.ReportEnvironment;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaElement;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.debug.DebugContext.ExecutionMode;
import com.inet.report.formula.node.CompoundNode;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.FormulaVariable;
import com.inet.report.formula.node.ParameterList;
import com.inet.report.formula.node.Variable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Debuger for full featured formula debugging.
 * 
 */
public class FormulaDebugger implements FormulaDebugListener
{
    /**
     * Map key pairing a formula with a line; formulas compare by identity, so two distinct
     * FormulaElement objects give distinct keys even for the same line.
     */
    private static class LocationKey
    {
        private int line;

        private FormulaElement formula;

        public LocationKey( FormulaElement formula, int line )
        {
            this.formula = formula;
            this.line = line;
        }

        /**
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals( Object other )
        {
            if( other instanceof LocationKey )
            {
                LocationKey key = (LocationKey)other;
                return line == key.line && formula == key.formula;
            }
            return false;
        }

        /**
         * @see Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            // Consistent with equals; a null formula, as for an inline expression, contributes 0,
            // so such a key hashes to its line number alone.
            return line + Objects.hashCode( formula );
        }
    }

    private FormulaReferences references;

    /**
     * Start offset of the node last reported by onCall or onError; EvaluationContext adds
     * currentLength to it for the end index.
     */
    private int currentIndex;

    private int currentLength;

    // do not report to UI
    private boolean enabled = true;

    /**
     * Formula being evaluated, set in onFieldReady and onValue; null means an inline expression,
     * and getCurrentName then yields "inline" as the reference scope.
     */
    private FormulaElement currentFormula;

    /**
     * Receives every suspension, error, result and formula start; the constructor rejects null
     * because none of these calls are guarded.
     */
    private DebugCallback callback;

    /**
     * Node of the latest onCall or onError; EvaluationContext.evaluateCallback re-evaluates
     * exactly this node.
     */
    private FormulaNode currentFunction;

    /**
     * Current execution mode; the callback can change it through EvaluationContext.setMode while
     * suspended, and INTERRUPT makes the next debugged onCall throw.
     */
    private ExecutionMode mode = ExecutionMode.RUN;

    /**
     * Last reported exception, compared by identity so the same Throwable reaching onError again
     * from other nodes is not reported twice.
     */
    private Throwable lastError;

    /**
     * Remembers, per breakpoint location, the first node that reached it, so markVisited stops for
     * that node only and not for every other node on the same line.
     */
    private Map<LocationKey, FormulaNode> visitedMap = new HashMap<>(); // (formula, line)
                                                                        // ->
                                                                        // node

    private Set<FormulaNode> evaluatedFormulas = new HashSet<>();

    /**
     * Breakpoints and the break-on-error flag, queried on every callback.
     */
    private DebugState state;

    private FormulaEngine2 formulaFactory;

    private ReportEngine report;

    /**
     * Line of the last reported position, -1 until the first one; onCall compares it with the new
     * line to detect line changes in LINE mode.
     */
    private int currentLine = -1;

    /**
     * create new instance
     * 
     * @param state
     * @param callback the debug listener
     */
    public FormulaDebugger( ReportEngine report, FormulaReferences references, DebugState state, DebugCallback callback,
            ExecutionMode startupMode )
    {
        this.report = report;
        this.state = state;
        if( callback == null )
        {
            throw new IllegalArgumentException( "Listener parameter must not be null" );
        }
        this.callback = callback;

        this.references = references;
        // The factory is looked up once per debugger and later builds the temporary engine of
        // evaluateCallback.
        formulaFactory = ReportEnvironment.getFormulaFactory( report );
        this.mode = startupMode;
    }

    /**
     * @see FormulaDebugListener#onCall(FormulaNode, SourceRange, int, EvalContext)
     */
    @Override
    public Object onCall( FormulaNode function, SourceRange position, int mode, EvalContext ctx )
    {
        // Nothing happens when onFieldReady disabled debugging for this formula or the node has no
        // source position; the null result means no substitute value.
        if( enabled && position != null )
        {
            currentFunction = function;
            // The previous line is kept before it is overwritten, for the LINE-mode test below.
            int lastLine = currentLine;
            currentLine = position.getLine();
            currentIndex = position.getStartIndex();
            currentLength = position.getLength();

            // True only when this location is a breakpoint and this node is the one first recorded
            // there, so a breakpoint also stops on node kinds skipped below.
            boolean reportDesignInterrupped = markVisited( currentFormula, currentLine, function );

            // skip non callable functions
            if( !reportDesignInterrupped && ( ( function instanceof FormulaConstant ) || ( function instanceof CompoundNode )
                    || ( function instanceof FormulaVariable ) || ( function instanceof Variable ) ) )
            {
                // Constants, compound nodes and variable nodes produce neither a suspension nor a
                // substitution unless a breakpoint matched.
                return null; // no callback call
            }

            // parameter lists update the references
            if( function instanceof ParameterList )
            {
                // The parameter variables are rebound under the current formula's name, or
                // "inline", and the list itself never suspends.
                references.applyFormulaChanges( (ParameterList)function, getCurrentName(), ctx );
                return null;
            }

            Object response = null;
            // report new locations, single steps and new lines
            if( reportDesignInterrupped || this.mode == ExecutionMode.STEP
                    || ( this.mode == ExecutionMode.LINE && lastLine != currentLine ) )
            {
                response = callback.onSuspend( this.mode, new EvaluationContext( ctx, report ) );
            }
            // Checked after the suspend, so an INTERRUPT set by the callback during onSuspend
            // aborts evaluation at this very node.
            if( this.mode == ExecutionMode.INTERRUPT )
            {
                throw new FormulaInterruptedException();
            }
            // if result is already set, return it.
            if( response != null )
            {
                // A non-null callback response replaces the node's value and the reference lookup
                // is skipped.
                return response;
            }

            // is there a reference to the function?
            FormulaReferences.Reference ref = references.findReference( function, getCurrentName() );
            if( ref != null )
            {
                // A reference value replaces the evaluation; a null value is mapped to SENTINEL so
                // it is not confused with the null that means no substitute.
                Object value = ref.resolveValue( ctx );
                return value == null ? SENTINEL : value;
            }
        }
        return null;
    }

    /**
     * report an error
     * 
     * @see FormulaDebugListener#onError(FormulaNode, SourceRange, int, EvalContext, Throwable)
     */
    @Override
    public void onError( FormulaNode function, SourceRange position, int mode, EvalContext ctx, Throwable exception )
            throws ReportException2
    {
        // Reports only when debugging is enabled, break-on-error is on and the exception is not
        // the one reported last, so an error passing through several nodes is shown at the first
        // node that reports it.
        if( enabled && lastError != exception && state.isBreakOnError() )
        {
            lastError = exception;
            // parameter lists update the references
            if( function instanceof ParameterList )
            {
                // Parameter lists only refresh references, as in onCall; lastError is already set,
                // so the same exception is not reported again from later nodes.
                references.applyFormulaChanges( (ParameterList)function, getCurrentName(), ctx );
                return;
            }

            // The position fields are updated first so the EvaluationContext handed to the
            // callback points at the failing node.
            currentFunction = function;
            currentLine = position.getLine();
            currentIndex = position.getStartIndex();
            currentLength = position.getLength();
            callback.onError( new EvaluationContext( ctx, report ), exception );
        }
    }

    /**
     * check if we already found this location and this is a new formula.
     * 
     * @param start
     * @param line
     * @param function
     * @return true if this is the first time reaching this position in another
     *         formula, false if already visited or not restricted.
     */
    private boolean markVisited( FormulaElement start, int line, FormulaNode function )
    {
        // Only breakpoint locations are tracked. The first node reaching a location is stored;
        // later calls return true only for that same node, e.g. nodes A, B, A on one breakpoint
        // line give true, false, true.
        if( state.isBreakpoint( currentFormula, currentLine ) )
        {
            LocationKey key = new LocationKey( start, line );
            FormulaNode formula = visitedMap.get( key );

            // formula already stored, check if a new one
            if( formula == function )
            {
                return true; // use of the same function in the location we
                             // already know
            }

            // did we already visited this line?
            if( formula == null )
            {
                visitedMap.put( key, function );
                return true;
            }
        }

        return false;
    }

    /**
     * update Reference list on field start.
     */
    @Override
    public void onFieldReady( FormulaElement startedFormula, EvalContext ctx )
    {
        // Debugging is active only if the formula has breakpoints, the mode is not plain RUN or
        // break-on-error is on; otherwise enabled is cleared and onCall and onError do nothing.
        if( state.hasBreakpoints( startedFormula ) || mode != ExecutionMode.RUN || state.isBreakOnError() )
        {
            enabled = true;
            currentFormula = startedFormula;
            FormulaNode parsedFormula = null;
            if( startedFormula != null )
            {
                // A formula element supplies its parsed tree; an inline expression has no element,
                // so the tree is taken from the engine when the context is a FormulaEngine.
                parsedFormula = startedFormula.getResult();
            }
            else if( ctx instanceof FormulaEngine )
            {
                parsedFormula = ( (FormulaEngine)ctx ).getParsedFormula();
            }

            // References are collected once per parsed tree, except in RUN_DESIGN mode, where they
            // are collected again on every start.
            if( mode == ExecutionMode.RUN_DESIGN || !evaluatedFormulas.contains( parsedFormula ) )
            {
                // we need a new Reference list for this field
                try
                {
                    references.collectReferences( ctx, getCurrentName(), parsedFormula );
                }
                catch( ReportException2 e )
                {
                    // A collection failure is only logged, and the tree is still marked as
                    // evaluated below, so it is not retried on the next start.
                    if( ReportHelper.isError() )
                    {
                        ReportHelper.error( e );
                    }
                }
                evaluatedFormulas.add( parsedFormula );
            }

            // Outside RUN_DESIGN the current field values are copied into every used reference, so
            // the debugger shows and substitutes live values.
            if( mode != ExecutionMode.RUN_DESIGN )
            {
                // update reference values
                for( FormulaReferences.Reference r : references.getReferences() )
                {
                    if( !r.isUsed() )
                    {
                        continue;
                    }
                    // The prefix builds the name findField looks up, e.g. a formula reference
                    // total becomes "@total"; variables are skipped because they hold their own
                    // values, and database, group and special references get no prefix.
                    String prefix = "";
                    switch( r.getType() )
                    {
                        case variable:
                            continue;
                        case prompt:
                            prefix = "?";
                            break;
                        case summary:
                            prefix = "#";
                            break;
                        case formula:
                            prefix = "@";
                            break;
                        case sqlField:
                            prefix = "%";
                            break;
                        default:
                            break;
                    }
                    if( currentFormula != null && r.getName().equals( currentFormula.getName() ) )
                    {
                        // skip the current formula itself
                        continue;
                    }
                    try
                    {
                        String fieldName = prefix + r.getName();
                        ReportField field;
                        // Special fields are found through findSummaryField by their operation id
                        // rather than by a prefixed name.
                        if( r.getType() == FormulaReferences.ReferenceType.special )
                        {
                            field = ctx.findSummaryField( false, r.getSpecialId(), r.getName(), null, null, 0, 0 );
                        }
                        else
                        {
                            field = ctx.findField( false, fieldName, false );
                        }
                        Object value = ctx.getFieldValue( false, field );
                        r.storeValue( value, ctx );
                    }
                    catch( ReportException2 e )
                    {
                        // A field that cannot be resolved is logged and its reference keeps its
                        // previous value.
                        ReportHelper.error( e );
                    }
                }
            }

            // There is a new or containing field
            callback.onFormulaStarted( currentFormula );
        }
        else
        {
            // Stays off until a later onFieldReady meets the condition above.
            enabled = false;
        }
    }

    /**
     * Scope name for local variable keys; all inline expressions share the scope "inline".
     */
    private String getCurrentName()
    {
        return currentFormula != null ? currentFormula.getName() : "inline";
    }

    protected FormulaElement getCurrentFormula()
    {
        return currentFormula;
    }

    /**
     * report result
     */
    @Override
    public Object onValue( Object result, FormulaElement function, EvalContext ctx )
    {
        // Runs even when debugging is disabled: the result's data context becomes the current
        // formula, and whatever the callback returns is handed back to the engine.
        currentFormula = ctx.getDataContext();
        return callback.onResult( result );
    }

    /**
     * Returns true only when the field has no breakpoints, the mode is RUN and break-on-error is
     * off, which is the exact negation of the test onFieldReady uses to enable debugging.
     */
    @Override
    public boolean isWatched( FormulaElement field )
    {
        // nothing to debug for this field in run mode
        return !state.hasBreakpoints( field ) && mode == ExecutionMode.RUN && !state.isBreakOnError();
    }

    /**
     * Debug context
     *
     */
    private class EvaluationContext implements DebugContext
    {
        /**
         * The position getters read the debugger's fields at call time, so they follow later
         * onCall updates rather than a snapshot.
         */
        private EvalContext evaluator;

        private ReportEngine report;

        public EvaluationContext( EvalContext evaluator, ReportEngine report )
        {
            this.evaluator = evaluator;
            this.report = report;
        }

        @Override
        public int getSourceLength()
        {
            return currentLength;
        }

        @Override
        public Object evaluateCallback() throws ReportException2
        {
            // Re-evaluates the current node in a fresh engine built from this context's activity,
            // depth and result settings, with the data context's formula type or 0 for an inline
            // expression.
            if( currentFunction != null )
            {
                int type = 0;
                if( evaluator.getDataContext() != null )
                {
                    type = evaluator.getDataContext().getFormulaType();
                }
                FormulaEngine formula = formulaFactory.createFormula( "", evaluator.isActive(), type, evaluator.getDepth(),
                        evaluator.getResultValue(), evaluator.getResult() );

                // The temporary listener only substitutes reference values resolved against the
                // original evaluator and rethrows every error, so this evaluation never reaches
                // the callback.
                formula.setDebugger( new FormulaDebugListener()
                {

                    @Override
                    public void onFieldReady( FormulaElement startedFormula, EvalContext context )
                    {

                    }

                    @Override
                    public Object onCall( FormulaNode function, SourceRange position, int mode, EvalContext ctx )
                    {
                        FormulaReferences.Reference ref = references.findReference( function, getCurrentName() );
                        if( ref != null )
                        {
                            return ref.resolveValue( evaluator );
                        }
                        return null;
                    }

                    @Override
                    public void onError( FormulaNode function, SourceRange position, int mode, EvalContext ctx, Throwable t )
                            throws ReportException2
                    {
                        if( t instanceof ReportException2 )
                        {
                            throw (ReportException2)t;
                        }
                        // Other throwables are wrapped so the declared ReportException2 reaches
                        // the caller of evaluateCallback.
                        throw ReportExceptions.wrap( t );
                    }

                    @Override
                    public Object onValue( Object result, FormulaElement function, EvalContext ctx )
                    {
                        return null;
                    }

                    @Override
                    public boolean isWatched( FormulaElement field )
                    {
                        return false;
                    }

                    @Override
                    public boolean isCancelled()
                    {
                        return false;
                    }
                } );
                return currentFunction.evaluate( formula );
            }
            return null;
        }

        @Override
        public int getLine()
        {
            return currentLine;
        }

        @Override
        public int getStartIndex()
        {
            return currentIndex;
        }

        @Override
        public int getEndIndex()
        {
            // Start plus length, e.g. start 5 and length 3 give 8.
            return currentIndex + currentLength;
        }

        @Override
        public FormulaElement getCurrentFormula()
        {
            return currentFormula;
        }

        @Override
        public void setMode( ExecutionMode mode )
        {
            // Writes the outer debugger's mode, which steers how onCall proceeds once the callback
            // returns.
            FormulaDebugger.this.mode = mode;

        }

        @Override
        public ReportEngine getReport()
        {
            return report;
        }
    }

    @Override
    public boolean isCancelled()
    {
        return true;
    }
}
