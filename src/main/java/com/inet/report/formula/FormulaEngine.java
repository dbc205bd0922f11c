package com.inet.report.formula;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.SectionContainer;
import com.inet.report.SummaryField;
import com.inet.report.TotalPageCountException;
import com.inet.report.formula.debug.FormulaDebugListener;
import com.inet.report.formula.debug.FormulaInterruptedException;
import com.inet.report.formula.function.ProfileRegistry;
import com.inet.report.formula.function.ProfileValidator;
import com.inet.report.formula.functions.FunctionResolver;
import com.inet.report.formula.functions.ParserContext;
import com.inet.report.formula.functions.SyntaxParser;
import com.inet.report.formula.node.DateTimeFunctions;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.FormulaVariable;
import com.inet.report.formula.node.LoopStatement;
import com.inet.report.formula.node.UserFunctionCall;
import com.inet.report.formula.node.Variable;
import com.inet.report.formula.userfunction.UserFunction;
import com.inet.report.formula.userfunction.UserFunctionImpl;
import com.inet.report.SqlDialect;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

/**
 * Base implementation of the formula evaluation engine.
 */
public abstract class FormulaEngine implements FormulaNode2, EvalContext {

    /**
     * A reference to the field engine factory used during report/formula preparation.
     */
    private final FormulaEngine3        dialect;

    /**
     * The current formula text source.
     */
    private transient FormulaElement    formula;

    /**
     * The current formula source.
     */
    private transient PropertyFormula           formulaObject;

    /**
     * The current field references within the formula text.
     */
    private transient FieldFilter       dataAccess = new FieldFilter();

    /**
     * Tree representation of the formula expression
     */
    private transient FormulaNode       parsedFormula;

    /**
     * indicates whether the engine is in bound state
     */
    private boolean                     flag;

    /**
     * The evaluation time mode
     */
    private int                         mode;

    /**
     * Limits the loop iterations for a while statement
     */
    public static final int             DEFAULT_LOOP_LIMIT  = 100000;

    /**
     * Limits the recursive function calls depth
     */
    public static final int             DEFAULT_RECURSION_LIMIT  = 25;

    private static final long           serialVersionUID = 3070364327435303738L;

    /**
     * Maximum loop iterations
     */
    private int                         loopLimit     = DEFAULT_LOOP_LIMIT;

    /**
     * Internal state of the loop counter
     */
    private int                         loopState     = 0;

    /**
     * Maximum recursive function calls depth
     */
    private int                         recursionLimit  = DEFAULT_RECURSION_LIMIT;

    /**
     * Internal state of the current recursion depth
     */
    private int                         recursionState = 0;

    /**
     * Function table; set with setFunctionTable and dropped by clear().
     */
    private LoopStatement                  context;

    /**
     * Optimized tree
     */
    private FormulaNode                 optimizedFormula;

    /**
     * Whether a too late evaluation time is reported as error
     */
    private boolean                     checkEvalTime        = false;

    /**
     * Set by setStrict and reported by isSilent; nothing else in this class reads it.
     */
    private boolean                     evalFlag = false;

    /**
     * Null disables the checkpoints in execute, makes handleError rethrow, and makes every element
     * callable for optimize.
     */
    private FormulaDebugListener        debugger;

    private final DateTimeFunctions     commentEnd;

    /**
     * Local variables if no formula element is set
     */
    private transient VariableTable     blockScope;

    /**
     * The default value when formula syntax cannot be parsed.
     */
    private Object              defaultValue;

    /**
     * The report field given at construction.
     */
    private ReportField         TEXT;

    /**
     * Text parsed when no formula element is bound; replaced by setFormulaText.
     */
    private String              formulaText;

    /**
     * The depth used if no formula object is bound.
     */
    private int                         depth               = 0;

    private FunctionResolver      parseOptions          = null;

    /**
     * The function profile used for parsing.
     */
    private ProfileValidator          block        = ProfileRegistry.defaultProfile;

    /**
     * When set, getScopes returns it instead of the factory's scopes, and parse skips
     * dialect.setOwner.
     */
    private FunctionScopes            customOutput;

    /**
     * Indicates whether syntax parsing is just used to find errors or is really going to translate into a syntax tree.
     */
    private boolean                     validate             = true;

    /**
     * User function whose call is currently being reported to the debugger. While it is non-null,
     * nested user function calls go to onCall instead.
     */
    private UserFunctionImpl                function_;

    /**
     * Construct an engine.
     * 
     * @param engine the engine factory
     * @param context the functions given to the engine
     * @param syntax the function resolver used for parsing
     * @param typeDef the object used for default values on parsing errors.
     * @param type the report field returned by {@link #getResult()}
     */
    public FormulaEngine( FormulaEngine3 engine, DateTimeFunctions context, FunctionResolver syntax, Object typeDef, ReportField type ) {
        this.dialect = engine;
        this.commentEnd = context;
        this.parseOptions = syntax;
        this.defaultValue = typeDef;
        this.TEXT = type;
        // A null factory leaves the engine without a debugger.
        this.debugger = engine != null ? engine.getDebugger() : null;
    }

    /**
     * Get the cached syntax tree.
     * 
     * @return the cached syntax tree.
     */
    @Override
    public FormulaNode getRootValue() {
        return optimizedFormula;
    }

    /**
     * Get the bound formula object.
     * 
     * @return the bound formula or null.
     */
    @Override
    public PropertyFormula getDataContext() {
        return formulaObject;
    }

    /**
     * Get the function table.
     * 
     * @return The function table.
     */
    @Override
    public LoopStatement getFunctionTable() {
        return context;
    }

    /**
     * Save the current state of this engine. The state can be restored with {@link #setReturnValue(Object)}.
     * 
     * @param loopReset true to reset the loop limit and the loop counter
     * @return the saved state
     */
    @Override
    public Object getSavedValue( boolean loopReset ) {
        // The state is captured before the optional reset, so restoring it brings back the old
        // limit and counter, not the defaults.
        FormulaState state = new FormulaState( formulaObject, loopLimit, recursionLimit, loopState, isActive(), getDepth() );
        if( loopReset ) {
            loopLimit = DEFAULT_LOOP_LIMIT;
            loopState = 0;
        }
        return state;
    }

    /**
     * Get the functions given at construction.
     * 
     * @return the functions.
     */
    @Override
    public DateTimeFunctions getCallStack() {
        return commentEnd;
    }

    /**
     * Evaluates the specified formula field with the engine factory.
     * 
     * @param field the formula field to evaluate.
     * @param evaluationPosition a source evaluation position.
     * @return the evaluation result.
     * @throws ReportException2 on errors.
     */
    @Override
    public SummaryField evaluateFormula( FieldFormula field, SourceRange evaluationPosition ) throws ReportException2 {
        return dialect.evaluateFormula( field, evaluationPosition );
    }

    /**
     * Get the function scopes; the custom output scope if one is set.
     */
    @Override
    public FunctionScopes getScopes() {
        if( customOutput != null ) {
            return customOutput;
        }
        return dialect.getScopes();
    }

    /**
     * Debugger checkpoint in formula evaluation. Does nothing without a debugger.
     * 
     * @param syntax A parse tree representing the next formula part.
     * @param evaluationPosition a source evaluation position.
     * @param initials the current evaluation state.
     * @param context Data access.
     * @return the value returned by the debugger or null.
     * @throws ReportException2 on errors.
     */
    @Override
    public Object execute( FormulaNode syntax, SourceRange evaluationPosition, int initials, EvalContext context ) throws ReportException2 {
        if( debugger != null ) {
            if( function_ == null && syntax instanceof UserFunctionCall ) {
                function_ = ((UserFunctionCall)syntax).getFunction();
                debugger.onFieldReady( function_, context );
                Object result = null;
                Object value = null;
                try {
                    result = DateTimeFunctions.evaluate( syntax, evaluationPosition, initials, context );
                } finally {
                    value = debugger.onValue( result, function_, context );
                    function_ = null;
                }
                // A non-null value from the debugger replaces the computed result.
                return value != null ? value : result;
            } else {
                return debugger.onCall( syntax, evaluationPosition, initials, context );
            }
        } else {
            return null;
        }
    }

    /**
     * Error checkpoint in formula evaluation. Passes the error to the debugger if one is set, otherwise the error is
     * thrown.
     * 
     * @param syntax A parse tree representing the next formula part.
     * @param evaluationPosition a source evaluation position.
     * @param initials the current evaluation state.
     * @param context Data access.
     * @param e the exception that occurred.
     * @throws ReportException2 on errors.
     */
    @Override
    public void handleError( FormulaNode syntax, SourceRange evaluationPosition, int initials, EvalContext context, Throwable e ) throws ReportException2 {
        // With a debugger the error is handed over and not rethrown, so evaluation continues at
        // the caller.
        if( debugger != null ) {
            debugger.onError( syntax, evaluationPosition, initials, context, e );
            return;
        }
        // ReportException2, unchecked exceptions and Errors keep their type; only other checked
        // exceptions are wrapped.
        if( e instanceof ReportException2 ) {
            throw (ReportException2)e;
        }
        if( e instanceof RuntimeException ) {
            throw (RuntimeException)e;
        }
        if( e instanceof Error ) {
            throw (Error)e;
        }
        throw ReportExceptions.wrap( e );
    }

    /**
     * Restrain the loop iterations for a single formula.
     * 
     * @param evaluationPosition the current syntax position; can be null
     * @throws FormulaException in case of reaching the limit.
     */
    @Override
    public void pushPosition( SourceRange evaluationPosition ) throws FormulaException {
        // The counter grows on every call and is not reset here; only getSavedValue(true) and
        // restoring a saved state change it. With the default limit of 100000, the 100001st call
        // throws.
        loopState++;
        if( loopState > loopLimit ) {
            throw ValueComparator.createErrorAt( ErrorCode.LoopCounterExceeded, evaluationPosition, new Integer( loopLimit ) );
        }
    }

    /**
     * Set the maximum depth of recursive function calls.
     * 
     * @param maxDepth the maximum depth
     */
    @Override
    public void setErrorCode( int maxDepth ) {
        this.recursionLimit = maxDepth;
    }

    /**
     * Restrain the recursive function calls for a single formula.
     * 
     * @param startOrEnd true - function entered, false - function left
     * @param evaluationPosition the current syntax position; can be null
     * @throws FormulaException in case of reaching the limit.
     */
    @Override
    public void setPosition( boolean startOrEnd, SourceRange evaluationPosition ) throws FormulaException {
        // Entry and exit must be paired. The counter is raised before the check, so with the
        // default limit of 25 the 26th nested entry throws and the counter stays at 26.
        if( startOrEnd ) {
            recursionState++;
        } else {
            recursionState--;
        }
        if( recursionState > recursionLimit ) {
            throw ValueComparator.createErrorAt( ErrorCode.RecursionCounterExceeded, evaluationPosition, new Integer( recursionLimit ) );
        }
    }

    /**
     * Whether the engine is in bound state. With a formula element this is taken from its flags.
     * 
     * @return true if the engine is in bound state.
     */
    @Override
    public boolean isActive() {
        if( formulaObject != null ) {
            // Only the flags value 1002 counts as bound; the local flag is ignored while a Formula
            // is set.
            return (formulaObject.getFlags() == 1002);
        }
        return flag;
    }

    /**
     * Set the bound state of the engine.
     * 
     * @param mode the bound state
     */
    public void setBoundState( boolean mode ) {
        if( formulaObject != null ) {
            formulaObject.setFlags( mode ? 1002 : 1001 );
        }
        this.flag = mode;
    }

    /**
     * Whether the bound formula has a null behavior of 0; true if no formula is bound.
     * 
     * @return true if the formula returns a value.
     */
    @Override
    public boolean isReturning() {
        if( formulaObject != null ) {
            return formulaObject.getNullBehavior() == 0;
        } else {
            return true;
        }
    }

    /**
     * Whether a debugger is set.
     */
    @Override
    public boolean isDebug() {
        return debugger != null;
    }

    /**
     * Whether a too late evaluation time is reported as error.
     * 
     * @return true if the evaluation time is checked.
     */
    @Override
    public boolean isVolatile() {
        return checkEvalTime;
    }

    /**
     * Create the syntax tree of the given formula with the engine factory.
     * 
     * @param function_ The formula.
     * @return the parsed formula.
     */
    @Override
    public FormulaNode createResult( PropertyFormula function_ ) throws ReportException2 {
        dialect.createNode( function_, null, null );
        // Relies on createNode having stored the tree in the given formula.
        return function_.getResult();
    }

    /**
     * Pass the given value to the engine factory.
     * 
     * @param handle the value
     */
    @Override
    public void setValue( FormulaNode handle ) {
        dialect.setValue( handle );
    }

    /**
     * Restore the engine state saved by {@link #getSavedValue(boolean)}.
     * 
     * @param value the saved state
     */
    @Override
    public void setReturnValue( Object value ) {
        // Anything other than a FormulaState is ignored without error.
        if( value instanceof FormulaState ) {
            FormulaState state = (FormulaState)value;
            state.restore();
        }
    }

    /**
     * Set the cached syntax tree.
     * 
     * @param cache the syntax tree.
     */
    @Override
    public void setRootValue( FormulaNode cache ) {
        this.optimizedFormula = cache;
    }

    /**
     * Set the current formula text source.
     * 
     * @param element the current formula text source
     */
    @Override
    public void setCallFrame( FormulaElement element ) {
        this.formula = element;
        // A Formula element also becomes the data context. Any other element, or null, leaves the
        // previous formulaObject in place.
        if( element instanceof PropertyFormula ) {
            formulaObject = (PropertyFormula)element;
        }
    }

    /**
     * Set the function table.
     * 
     * @param table The function table.
     */
    @Override
    public void setFunctionTable( LoopStatement table ) {
        this.context = table;
    }

    /**
     * Set the debugger used during formula evaluations.
     * 
     * @param debugger the debugger or null.
     */
    @Override
    public void setDebugger( FormulaDebugListener debugger ) {
        this.debugger = debugger;
    }

    /**
     * Set whether a too late evaluation time is reported as error.
     * 
     * @param caching true to check the evaluation time.
     */
    @Override
    public void setCaching( boolean caching ) {
        this.checkEvalTime = caching;
    }

    /**
     * Set the maximum loop iterations to be included in evaluation.
     * 
     * @param mode A counter value.
     */
    @Override
    public void setMaxDepth( int mode ) {
        this.loopLimit = mode;
    }

    /**
     * State of the engine saved by {@link FormulaEngine#getSavedValue(boolean)}.
     */
    private class FormulaState {

        private transient PropertyFormula formulaObject;

        private int               loopLimit = DEFAULT_LOOP_LIMIT;

        private int               loopState = 0;

        private final boolean     active;

        private int               depth;

        private int               recursionLimit;

        private FormulaState( PropertyFormula formulaObject, int loopLimit, int recursionLimit, int loopState, boolean active, int depth ) {
            this.formulaObject = formulaObject;
            this.loopLimit = loopLimit;
            this.recursionLimit = recursionLimit;
            this.loopState = loopState;
            this.active = active;
            this.depth = depth;
        }

        private void restore() {
            // Goes through setCallFrame so that subclass overrides of it also run on restore.
            FormulaEngine.this.setCallFrame( formulaObject );
            FormulaEngine.this.formulaObject = formulaObject;
            // Written to the field directly, not through setBoundState, so the formula's flags are
            // not touched.
            FormulaEngine.this.flag = active;
            FormulaEngine.this.depth = depth;
            FormulaEngine.this.loopLimit = loopLimit;
            FormulaEngine.this.recursionLimit = recursionLimit;
            FormulaEngine.this.loopState = loopState;
        }
    }

    /**
     * Get the local variables; those of the formula element if one is set.
     * 
     * @return the local variables
     */
    @Override
    public VariableTable getLocals() {
        // A bound element owns its locals. The engine's own table is created lazily and is used
        // only when no element is bound.
        if( formula != null ) {
            return formula.getParent();
        }
        if( blockScope == null ) {
            blockScope = new VariableTable();
        }
        return blockScope;
    }

    /**
     * Clear the local variables.
     */
    @Override
    public void reset() {
        if( formula != null ) {
            formula.reset();
        } else if( blockScope != null ) {
            blockScope.clear();
        }
    }

    /**
     * Get the parsed formula; that of the formula element if one is set.
     * 
     * @return the parsed formula or null
     */
    public FormulaNode getParsedFormula() {
        if( formula != null ) {
            return formula.getResult();
        }
        return parsedFormula;
    }

    /**
     * Set the parsed formula; at the formula element if one is set.
     * 
     * @param parsedFormula the parsed formula or null
     */
    public void setParsedFormula( FormulaNode parsedFormula ) {
        if( formula != null ) {
            formula.setResult( parsedFormula );
        } else {
            this.parsedFormula = parsedFormula;
        }
    }

    /**
     * Evaluate the parsed formula.
     * 
     * @return the result of the evaluation.
     * @throws ReportException2 on errors.
     */
    @Override
    public final Object eval() throws ReportException2 {
        FormulaNode syntax = getParsedFormula();
        // While an active debugger is attached the scope is not refreshed, so variables keep the
        // values of earlier evaluations.
        if( debugger == null || debugger.isCancelled() ) {
            getLocals().refreshScope( this, 0 );
        }
        Object result = null;
        if( debugger != null ) {
            debugger.onFieldReady( formula, this );
        }
        try {
            // An empty tree evaluates to null, which the debugger may still replace.
            if( syntax != null ) {
                result = syntax.evaluate( this );
            }
            if( debugger != null ) {
                Object value = debugger.onValue( result, formula, this );
                if( value != null ) {
                    result = value;
                }
            }
            return result;
        } catch( Exception e ) {
            // Rethrown unchanged before any wrapping, printing or debugger notification.
            if( e instanceof TotalPageCountException ) {
                throw (TotalPageCountException)e;
            }

            ReportException2 error;
            // A NullPointerException gets its own error code; other exceptions that are not
            // formula errors get the general one.
            if( e instanceof NullPointerException ) {
                error = ValueComparator.createError( ErrorCode.FormulaErrorNullReference, e, syntax );
            } else if( e instanceof FormulaException ) {
                error = (FormulaException)e;
            } else {
                error = ValueComparator.createError( ErrorCode.FormulaError, e, syntax );
            }
            if( error instanceof FormulaException ) {
                ((FormulaException)error).setContextFromNode( formula );
            }
            // The debugger sees a null result here. An interrupted debug session returns a message
            // text instead of throwing.
            if( debugger != null ) {
                debugger.onValue( result, formula, this );
                if( e instanceof FormulaInterruptedException ) {
                    return Messages.getMsg( "FormulaInterrupted" );
                }
            }
            // print this error and detail stack trace
            ReportHelper.printStackTrace( error );
            throw error;
        }
    }

    /**
     * Determine the result type of the formula. If the engine is active the type of the result variable is returned.
     * 
     * @param trace whether traces are enabled
     * @return the result type
     * @throws ReportException2 on errors.
     */
    @Override
    public int evalInt( boolean trace ) throws ReportException2 {
        // turn on traces if necessary
        this.validate = trace;
        // The trace setting above stays in force after this method returns, and it is what
        // isTracing reports.
        FormulaNode syntax = getParsedFormula();
        if( syntax == null ) {
            return FormulaNode.STRING;
        } else {
            // The result variable is named after the user function, or "formula" for every other
            // element.
            String formulaName = getFunctionName() != null ? getFunctionName() : "formula";
            if( isActive() && getLocals().findByName( formulaName ) == null ) {
                // declare the result variable of the formula
                int anyType = FormulaNode.ANY_TYPE;
                if( this.formula instanceof UserFunctionImpl ) {
                    // For a user function its parameter limit is used as the variable's type
                    // instead of ANY_TYPE.
                    anyType = ((UserFunctionImpl)this.formula).getParamLimit();
                }
                getLocals().putVariable( new Variable( anyType, formulaName, false, 0 ) );
            }

            // Called in both modes. In bound mode its return value is ignored, and the type of the
            // result variable is returned instead.
            int type = syntax.getResultType( this );

            if( isActive() ) {
                Variable formulaVariable = getLocals().findByName( formulaName );
                if( formulaVariable == null ) {
                    // Reached when the result variable cannot be found after type resolution.
                    throw ReportExceptions.create( ErrorCode.RequireFormulaVar, formulaName );
                } else {
                    Variable blockVariable = formulaVariable;
                    int resultType = blockVariable.getResultType( (EvalContext)null );
                    return resultType;
                }
            } else {
                return type;
            }
        }
    }

    /**
     * Whether traces are enabled for the engine.
     * 
     * @return true when traces are enabled.
     */
    @Override
    public boolean isTracing() {
        return validate;
    }

    /**
     * Set and check the evaluation time of the parsed formula.
     * 
     * @throws ReportException2 if something goes wrong
     */
    @Override
    public void resolve() throws ReportException2 {
        FormulaNode syntax = getParsedFormula();
        if( syntax == null ) {
            return;
        }
        syntax.setEvalTime( this, mode );
        int deduced = FormulaEngine2.getConstantValue( syntax );
        int value = syntax.getEvalTime( this );
        // Mode 3 requires at least evaluation time 2: a computed time of 1 is raised to 2.
        if( mode == 3 && 2 > value ) {
            value = 2;
        }

        // A deduced value of -1 means there is no constraint. Otherwise, with checking enabled, a
        // deduced time earlier than the required one fails; for example, required 2 and deduced 1
        // throws WrongEvalTime.
        if( isVolatile() && deduced != -1 && deduced < value ) {
            Object[] args = new Object[]{ FormulaEngine2.describeEvaluateTime( value ), FormulaEngine2.describeEvaluateTime( deduced ) };
            throw ReportExceptions.create( ErrorCode.WrongEvalTime, args );
        }
    }

    /**
     * Parse the formula text if it is not parsed yet.
     * 
     * @throws ReportException2 on parse errors
     */
    @Override
    public void parse() throws ReportException2 {
        FormulaNode formulaSyntax = getParsedFormula();
        // Already parsed, so there is nothing to do. A new text is picked up only after the stored
        // tree has been cleared.
        if( formulaSyntax != null ) {
            return;
        }
        try {
            // The factory's owner is set only for a bound Formula without a custom output scope.
            if( formulaObject != null && customOutput == null ) {
                dialect.setOwner( formulaObject );
            }
            SyntaxParser parser = dialect.getTypeMap( isActive() );
            ParserContext parserContext = new ParserContext( this, parseOptions, block );
            // A bound element's identifier is parsed; otherwise the text from setFormulaText is
            // parsed.
            formulaSyntax = parser.parse( formula != null ? formula.getIdentifier() : formulaText, parserContext );
            setParsedFormula( formulaSyntax );
        } catch( FormulaException e ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( "Formula '" + (formula != null ? formula.getIdentifier() : "unbound formula") + "' with error is:" );
                ReportHelper.debug( formula != null ? formula.getIdentifier() : formulaText );
            }
            // The formula context is attached before the exception leaves this method.
            e.setContextFromNode( formula );
            throw e;
        }
    }

    /**
     * Get the default value.
     * 
     * @return the default value.
     */
    @Override
    public Object getResultValue() {
        return defaultValue;
    }

    /**
     * Get the report field given at construction.
     */
    @Override
    public ReportField getResult() {
        return TEXT;
    }

    /**
     * Get the evaluation time mode.
     */
    public int getEvalMode() {
        return mode;
    }
    
    /**
     * Set the evaluation time mode.
     * @param mode the mode
     */
    public void setEvalMode(int mode) {
      this.mode = mode;
    }

    /**
     * Set the function resolver used for parsing.
     * 
     * @param syntax the function resolver.
     */
    public void setParseOptions( FunctionResolver syntax ) {
        this.parseOptions = syntax;
    }

    /**
     * Supply the parser with the current formula
     * 
     * @param formulaText the formula text
     */
    public void setFormulaText( String formulaText ) {
        if( formula != null ) {
            formula.setName2( formulaText );
        }
        parsedFormula = null;
        this.formulaText = formulaText;
    }

    /**
     * Obtain the complete formula text to be used for the specified property.
     * 
     * @param sqlSchema the target SQL dialect, if the contents will be used for SQL queries or null.
     * @param useRawData - use raw data instead of formatted.
     * @param fieldDuplicates replace equivalent fields inside a formula string with the same name.
     * @param references the field references; a new one is created if null.
     * @return the formula text for persistence
     * @throws ReportException2 when the engine used for evaluation
     */
    @Override
    public CompileResult compile( SqlDialect sqlSchema, boolean useRawData, boolean fieldDuplicates, FieldFilter references ) throws ReportException2 {
        FormulaNode syntax = getParsedFormula();
        CompileResult compileResult = null;
        if( syntax != null ) {
            // Kept so that getValueType can return it after the call.
            this.dataAccess = references != null ? references : new FieldFilter();
            compileResult = new CompileResult( sqlSchema, syntax );
            // Without field-duplicate replacement the tree is kept for later use.
            if( !fieldDuplicates ) {
                try {
                    compileResult.setText( syntax.toFormulaString( this, sqlSchema, useRawData, fieldDuplicates ) );
                } catch( ReportException2 e ) {
                    compileResult.addError( e );
                }
            } else if( syntax instanceof FormulaVariable ) {
                compileResult = ((FormulaVariable)syntax).toTextParts( this, sqlSchema, useRawData, fieldDuplicates );
                // The tree is dropped only when conversion produced no errors, so the next access
                // parses the text again.
                if( !compileResult.hasErrors() ) {
                    setParsedFormula( (FormulaNode)null );
                }
            } else {
                // As above, the tree is dropped only once the text has been produced.
                try {
                    compileResult.setText( syntax.toFormulaString( this, sqlSchema, useRawData, fieldDuplicates ) );
                    setParsedFormula( (FormulaNode)null );
                } catch( ReportException2 e ) {
                    // Conversion errors are collected in the result instead of being thrown.
                    compileResult.addError( e );
                }
            }
        }
        // Null when nothing is parsed.
        return compileResult;
    }

    /**
     * Get count of global variables used
     * 
     * @return count
     */
    public abstract int getVariableCount();

    /**
     * Optimize the parsed formula. If the formula is not callable, only its result type is determined.
     * 
     * @throws ReportException2 on errors
     */
    @Override
    public void optimize() throws ReportException2 {
        // An element the debugger does not watch is not optimized. Only its result type is
        // resolved, and that also switches tracing on.
        if( !isCallable( getDataContext() ) ) {
            evalInt( true );
            return;
        }
        FormulaNode ast = getParsedFormula();
        if( ast != null ) {
            FormulaNode optimized;
            try {
                optimized = ast.optimize( this );
            } catch( FormulaException e ) {
                if( getDataContext() != null ) {
                    e.setContextFromNode( getDataContext() );
                }
                throw e;
            }
            // The optimized tree replaces the parsed one, so later evaluation and compile use it.
            setParsedFormula( optimized );
        }
        if( formula != null ) {
            formula.optimize();
        }
    }

    @Override
    public boolean isCallable( FormulaElement object ) {
        // Without a debugger every element is callable.
        return debugger == null || debugger.isWatched( object );
    }

    /**
     * Get the evaluation time of the parsed formula.
     * 
     * @return the evaluation time, 0 if there is no parsed formula.
     */
    @Override
    public int getArgCount() throws ReportException2 {
        try {
            FormulaNode syntax = getParsedFormula();
            if( syntax == null ) {
                return 0;
            }
            return syntax.getEvalTime( this );
        } catch( FormulaException e ) {
            if( formula != null ) {
                e.setContextFromNode( formula );
            }
            throw e;
        }
    }

    /**
     * Whether the current formula body is a constant.
     * 
     * @return true for constants.
     */
    @Override
    public boolean isConstant() {
        FormulaNode syntax = getParsedFormula();
        // One FormulaVariable wrapper is looked through; deeper nesting is not.
        if( syntax instanceof FormulaVariable ) {
            syntax = ((FormulaVariable)syntax).getFormula();
        }
        return syntax instanceof FormulaConstant;
    }

    /**
     * Whether the current formula body is empty.
     * 
     * @throws ReportException2 if something goes wrong
     */
    @Override
    public boolean isEmpty() throws ReportException2 {
        if( getParsedFormula() == null ) {
            // Parses on demand, so this can throw parse errors. The result is true only when
            // parsing yields no tree.
            parse();
        }
        return getParsedFormula() == null;
    }

    /**
     * Get the depth within the report were the engine is located in.
     * 
     * @return the engine level.
     */
    @Override
    public int getDepth() {
        if( formulaObject != null ) {
            // A bound formula's null behavior serves as the depth; the local depth applies only
            // when no formula is bound.
            return formulaObject.getNullBehavior();
        } else {
            return depth;
        }
    }

    /**
     * Set the depth used if no formula object is bound.
     * 
     * @param value the depth.
     */
    public void setEvalWhen( int value ) {
        this.depth = value;
    }

    /**
     * Bind the parsed formula to this engine if a formula element is set.
     * 
     * @throws ReportException2 on errors
     */

    public void notifyParsed() throws ReportException2 {
        // Binding happens only for a bound element; an unbound engine's tree is never bound here.
        if( formula != null ) {
            FormulaNode nodeFormatText = getParsedFormula();
            if( nodeFormatText != null ) {
                nodeFormatText.bind( this );
            }
        }
    }

    /**
     * Set a dedicated custom output scope.
     * 
     * @param scope a specialized scope
     */
    public void setCustomOutput( FunctionScopes scope ) {
        customOutput = scope;
    }

    @Override
    public String toString() {
        if( getParsedFormula() != null ) {
            return "FormulaEngine for parsed formula: " + getParsedFormula();
        } else {
            return "FormulaEngine for formula string: " + (formula != null ? formula.getIdentifier() : formulaText);
        }
    }

    /**
     * Drop the parsed and optimized trees and the function table.
     */
    protected void clear() {
        setParsedFormula( (FormulaNode)null );
        setRootValue( (FormulaNode)null );
        setFunctionTable( (LoopStatement)null );
        if( formulaObject != null ) {
            formulaObject.setOptimizedFlag( false );
        }
    }

    /**
     * Set the function profile by its name and clear the parsed state.
     * 
     * @param format the name of the profile.
     */
    @Override
    public void setLabel( String format ) {
        block = ProfileRegistry.forName( format );
        // Clearing forces the next parse to use the new profile.
        clear();
    }

    /**
     * Get the context of the engine factory.
     * 
     * @return the context
     */
    @Override
    public EvalContext getCalcOptions() {
        return dialect.getCalcOptions();
    }

    @Override
    public int getCallCount() {
        return formula instanceof UserFunction ? 602 : 601;
    }

    @Override
    public boolean isFinished() {
        return formula instanceof UserFunction;
    }

    @Override
    public String getFunctionName() {
        if( formula instanceof UserFunction ) {
            return formula.getName();
        } else {
            return null;
        }
    }

    @Override
    public SectionContainer getFunctionInfo() {
        if( formula instanceof SectionContainer ) {
            return (SectionContainer)formula;
        }
        return null;
    }

    @Override
    public void setStrict( boolean report ) {
        this.evalFlag = report;
    }

    @Override
    public boolean isSilent() {
        return evalFlag;
    }

    @Override
    public FieldFilter getValueType() {
        return dataAccess;
    }

    /**
     * The engine writes prompt values into generated SQL as literal lists.
     *
     * @return false
     */
    @Override
    public boolean usePromptParameters() {
        return false;
    }
}
