/*
 * Evaluates one node of a formula-language loop. The node is one of three kinds: a counted FOR
 * over a loop variable, a WHILE, or a DO in one of four test-before or test-after variants.
 * Callers fill the node through the setters, and bind, setEvalTime, getResultType and optimize2
 * walk its child nodes. evaluate runs the loop against an EvalContext and returns Boolean.TRUE on
 * every path that completes. The FOR counter lives in the loop variable holder and is read back
 * after every pass, and an early leave is signalled through the exitRequested flag, which evaluate
 * checks after each body run and clears before returning.
 */
package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.SqlDialect;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the children for all three loop kinds in one node; evaluate reads only the fields that
 * belong to the node's loopType.
 */
public class LoopStatement extends BaseFormulaNode implements Serializable
{

    /**
     * Type of this loop
     */
    private final LoopType loopType;

    /**
     * Read by WHILE and DO loops only; evaluate stops looping when it yields null.
     */
    private FormulaNode condition; // loop-testing node

    // 0: DO WHILE ... LOOP / 1: DO UNTIL ... LOOP / 2: DO ... LOOP WHILE / 3: DO ... LOOP UNTIL
    private int doVariant = -1;

    /**
     * Set when the loop has to be left.
     */
    private boolean exitRequested;

    /**
     * Evaluated once per pass for every loop kind; setBody marks a CompoundNode body strict as it
     * is stored.
     */
    private FormulaNode body; // loop body

    // for-index detail ----------------------------------------------------

    private FormulaNode init; // for param -- start value

    /**
     * Bound of the FOR loop; evaluate takes its intValue, so 3.7 gives a bound of 3.
     */
    private FormulaNode test; // for param -- end value

    /**
     * Optional step; when null the FOR loop counts by 1, and a step of zero or less selects the
     * descending branch.
     */
    private FormulaNode increment; // for param -- step

    /**
     * Holds the FOR counter; evaluate writes each next value into it and reads it back after every
     * body run.
     */
    private FormulaVariableHolder loopVariable; // for param -- loop variable

    /**
     * Returned and replaced by getLocation and setLocation, and pushed on the context before each
     * body run in most branches.
     */
    private SourceRange formula; // position in the formula -- needed for error messages

    /**
     * Types of loop statement
     */
    public static enum LoopType
    {
        /**
         * an "Do {...} While|Until condition" statement.
         */
        DO,

        /**
         * a "While condition Do ... Loop" statement.
         */
        WHILE,

        /**
         * a "For Range Do ... Loop" statement.
         */
        FOR
    }

    /**
     * @param type loop type of for, do and while
     * @param source position of loop in whole formula
     */
    public LoopStatement( LoopType type, SourceRange source )
    {
        super( source );
        this.loopType = type;
        this.exitRequested = false;
    }

    /**
     * Runs the loop.
     * @return always Boolean.TRUE
     */
    @Override
    public Object evaluate( EvalContext context ) throws ReportException2
    {
        context.setFunctionTable( this ); // set this node for return or exit evaluation

        context.setRootValue( this.body ); // set the body as root value

        // Each branch returns Boolean.TRUE, so the loop is evaluated only for its effects on the
        // context and variables.
        switch( this.loopType )
        {
            case FOR:
                {
                    // A start value that is not a Number leaves varIndex at 0.
                    Object first = DateTimeFunctions.evaluate( this.init, DateTimeFunctions.currentSource( this.init, getLocation() ),
                            6, context );
                    double varIndex = 0;
                    if( first instanceof Number )
                        varIndex = ( (Number)first ).doubleValue();

                    // The bound defaults to 1 when test does not yield a Number; a Number is
                    // truncated by intValue and then compared as a double.
                    double maxIndex = 1;
                    Object last = DateTimeFunctions.evaluate( this.test, DateTimeFunctions.currentSource( this.test, getLocation() ),
                            6, context );
                    if( last instanceof Number )
                        maxIndex = ( (Number)last ).intValue();

                    double incrementValue = 1;
                    // Without an increment node the step stays 1; a non-Number step result also
                    // keeps 1.
                    if( this.increment != null )
                    {
                        Object step = DateTimeFunctions.evaluate( this.increment, DateTimeFunctions.currentSource( this.increment, getLocation() ),
                                6, context );
                        if( step instanceof Number )
                            incrementValue = ( (Number)step ).doubleValue();
                    }

                    // Assign the start value to the loop variable.
                    double startValue = ((Number)new AssignmentExpression(
                        this.loopVariable,
                        new FormulaConstant( Double.valueOf( varIndex ), 6, this.formula ),
                        this.formula ).evaluate( context )).doubleValue();

                    // A positive step counts up while the value is <= the bound; zero or a
                    // negative step counts down while it is >= the bound. Example: start 1, bound
                    // 3, step 1 runs the body with 1, 2 and 3, then writes 4 and stops.
                    if( incrementValue > 0 )
                    {
                        double current;
                        // The next loopValue is computed from the variable as read back after the
                        // body, plus the step, not from the previous loopValue, so an assignment
                        // to the loop variable inside the body shifts or ends the loop.
                        for( double loopValue = startValue; loopValue <= maxIndex; loopValue = current + incrementValue )
                        {
                            // a new evaluation position for each run of the loop
                            context.pushPosition( this.formula );
                            DateTimeFunctions.evaluate( this.body, DateTimeFunctions.currentSource( this.body, getLocation() ),
                                    6, context );
                            // Checked after the body has run; the flag is cleared before returning
                            // so a later evaluation of this node starts with it false.
                            if( this.exitRequested )
                            {
                                this.exitRequested = false;
                                return Boolean.TRUE;
                            }

                            // The loop variable must hold a Number here, otherwise this cast
                            // fails.
                            current = ((Number)this.loopVariable.getValue( context )).doubleValue();

                            //round it because of floating point errors
                            Double rounded = new Double( Math.round( new Double( current + incrementValue ).doubleValue() * 1000000000000.0 ) / 1000000000000.0 );

                            // The sum was rounded to 12 decimal places just above, so 0.1 + 0.2,
                            // which is 0.30000000000000004 in doubles, is stored as 0.3 and
                            // repeated fractional steps can still land exactly on the bound.
                            FormulaConstant addOperandNewIteration = new FormulaConstant( rounded, //
                                    6, this.formula );
                            ((Number)new AssignmentExpression(
                                this.loopVariable,
                                addOperandNewIteration,
                                this.formula ).evaluate( context )).doubleValue();
                        }
                    }
                    else
                    {
                        double current;
                        // Example with step -2: start 5 and bound 1 run the body with 5, 3 and 1,
                        // then write -1 and stop; with step 0 and start >= bound the loop repeats
                        // until the exit flag is set or the body changes the variable.
                        for( double loopValue = startValue; loopValue >= maxIndex; loopValue = current + incrementValue )
                        {
                            DateTimeFunctions.evaluate( this.body, DateTimeFunctions.currentSource( this.body, getLocation() ),
                                    6, context );
                            if( this.exitRequested )
                            {
                                this.exitRequested = false;
                                return Boolean.TRUE;
                            }

                            current = ((Number)this.loopVariable.getValue( context )).doubleValue();

                            FormulaConstant addOperandNewIteration = new FormulaConstant( new Double( current + incrementValue ), //
                                    6, this.formula );
                            ((Number)new AssignmentExpression(
                                this.loopVariable,
                                addOperandNewIteration,
                                this.formula ).evaluate( context )).doubleValue();
                        }
                    }
                }
                return Boolean.TRUE;
            case WHILE:
                {
                    Object value;
                    // The condition is tested before every pass; a null result ends the loop, and
                    // any other result must be a Boolean or the cast fails.
                    while( (value = DateTimeFunctions.evaluate( this.condition, DateTimeFunctions.currentSource( this.condition, getLocation() ),
                            6, context )) != null && ((Boolean)value).booleanValue() )
                    {
                        context.pushPosition( this.formula );
                        DateTimeFunctions.evaluate( this.body, DateTimeFunctions.currentSource( this.body, getLocation() ),
                                6, context );
                        if( this.exitRequested )
                        {
                            this.exitRequested = false;
                            return Boolean.TRUE;
                        }
                    }
                }
                return Boolean.TRUE;
            case DO:
                // With doVariant still at its default of -1, or any value outside 0 to 3, no case
                // matches and the body never runs.
                switch( this.doVariant )
                {
                    // Variants 0 and 1 test first, so the body may run zero times; variant 0
                    // repeats while the condition is true.
                    case 0:
                        {
                            Object value;
                            while( (value = DateTimeFunctions.evaluate( this.condition, DateTimeFunctions.currentSource( this.condition,
                                    getLocation() ), 6, context )) != null && ((Boolean)value).booleanValue() )
                            {
                                context.pushPosition( this.formula );
                                DateTimeFunctions.evaluate( this.body, DateTimeFunctions.currentSource( this.body, getLocation() ),
                                        6, context );
                                if( this.exitRequested )
                                {
                                    this.exitRequested = false;
                                    return Boolean.TRUE;
                                }
                            }
                            break;
                        }
                    // Repeats while the condition is false, stopping on true or on a null result.
                    case 1:
                        {
                            Object value;
                            while( (value = DateTimeFunctions.evaluate( this.condition, DateTimeFunctions.currentSource( this.condition,
                                    getLocation() ), 6, context )) != null && ((Boolean)value).booleanValue() == false )
                            {
                                context.pushPosition( this.formula );
                                DateTimeFunctions.evaluate( this.body, DateTimeFunctions.currentSource( this.body, getLocation() ),
                                        6, context );
                                if( this.exitRequested )
                                {
                                    this.exitRequested = false;
                                    return Boolean.TRUE;
                                }
                            }
                            break;
                        }
                    // Variants 2 and 3 run the body once before the first test; variant 2 repeats
                    // while the condition is true.
                    case 2:
                        {
                            Object value;
                            do
                            {
                                context.pushPosition( this.formula );
                                DateTimeFunctions.evaluate( this.body, DateTimeFunctions.currentSource( this.body, getLocation() ),
                                        6, context );
                                if( this.exitRequested )
                                {
                                    this.exitRequested = false;
                                    return Boolean.TRUE;
                                }
                            }
                            while( (value = DateTimeFunctions.evaluate( this.condition, DateTimeFunctions.currentSource( this.condition,
                                    getLocation() ), 6, context )) != null && ((Boolean)value).booleanValue() );
                            break;
                        }
                    // Repeats while the condition is false; a null condition result ends it as
                    // well.
                    case 3:
                        {
                            Object value;
                            do
                            {
                                context.pushPosition( this.formula );
                                DateTimeFunctions.evaluate( this.body, DateTimeFunctions.currentSource( this.body, getLocation() ),
                                        6, context );
                                if( this.exitRequested )
                                {
                                    this.exitRequested = false;
                                    return Boolean.TRUE;
                                }
                            }
                            while( (value = DateTimeFunctions.evaluate( this.condition, DateTimeFunctions.currentSource( this.condition,
                                    getLocation() ), 6, context )) != null && ((Boolean)value).booleanValue() == false );
                            break;
                        }
                }
                return Boolean.TRUE;
        }
        return Boolean.TRUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResultType( EvalContext context ) throws ReportException2
    {
        // set Result Type of loop variable
        // as same as Initial loop var value
        if( this.loopVariable != null && this.loopVariable.getResultType( context ) == 0 )
        {
            // When the loop variable's result type is 0, it takes the init node's type before any
            // of the loop-kind checks below.
            this.loopVariable.assignType( this.init.getResultType( context ), context );
        }

        // Despite their names, step and end receive the result types of test and increment; start
        // ends up as the node's own result type.
        int start = -1, step = -1, end = -1;
        switch( this.loopType )
        {
            case FOR:
                // Without an init node the method returns start's initial -1.
                if( this.init == null )
                    return start;

                start = this.init.getResultType( context );
                if( start == -1 )
                    return -1;

                if( this.loopVariable.getResultType( context ) <= 0 )
                    this.loopVariable.assignType( start, context );

                // A missing or untyped test, increment or body makes the whole FOR untyped; unlike
                // evaluate, this check requires an increment node.
                if( this.test == null || (step = this.test.getResultType( context )) == -1 )
                    return -1;

                if( this.increment == null || (end = this.increment.getResultType( context )) == -1 )
                    return -1;

                if( this.body == null || this.body.getResultType( context ) == -1 )
                    return -1;
                // Once every child is typed, the loop reports result type 8 whatever the
                // children's types are.
                start = 8;

                // reject a body that looks like a mistyped assignment
                if( context.isSilent() && DateTimeFunctions.isFormulaOfKind( this.body ) )
                {
                    throw FormulaException.create( ErrorCode.AssignmentTypo, ((OperatorExpression)this.body).getLocation() );
                }
                break;
            case WHILE:
            case DO:
                if( this.condition == null || this.condition.getResultType( context ) == -1 )
                    return -1;

                // The condition must have result type 8; any other type raises
                // FunctionTypeRequired naming do/while and the condition node.
                if( this.condition.getResultType( context ) != 8 )
                    throw FormulaException.create( ErrorCode.FunctionTypeRequired, this.formula, "do/while", "Boolean expression", this.condition );

                if( this.body == null || this.body.getResultType( context ) == -1 )
                    return -1;
                start = 8;

                // reject a body that looks like a mistyped assignment
                if( context.isSilent() && DateTimeFunctions.isFormulaOfKind( this.body ) )
                {
                    throw FormulaException.create( ErrorCode.AssignmentTypo, ((OperatorExpression)this.body).getLocation() );
                }

                break;
            default:
                return -1;
        }
        return start;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEvalTime( EvalContext context, int evalTime ) throws ReportException2
    {
        // Passes the evaluation time to each child that is present; the loop variable is not
        // included.
        if( this.condition != null )
            this.condition.setEvalTime( context, evalTime );

        if( this.body != null )
            this.body.setEvalTime( context, evalTime );

        if( this.init != null )
            this.init.setEvalTime( context, evalTime );

        if( this.test != null )
            this.test.setEvalTime( context, evalTime );

        if( this.increment != null )
            this.increment.setEvalTime( context, evalTime );
    }

    @Override
    public int getEvalTime( EvalContext context ) throws ReportException2
    {
        // the latest evaluation time of all child nodes
        int bodyTime = 0, start = 0;
        // Each absent child counts as time 0.
        if( this.body != null )
            bodyTime = this.body.getEvalTime( context );

        // this depends on loop type
        switch( this.loopType )
        {
            // FOR reports the largest of the init, test, increment and body times, so times 0, 2,
            // 1 and 3 give 3.
            case FOR:
                int step = 0, end = 0, condition = 0;
                if( this.init != null )
                    step = this.init.getEvalTime( context );
                if( this.test != null )
                    condition = this.test.getEvalTime( context );
                if( this.increment != null )
                    end = this.increment.getEvalTime( context );

                start = Math.max( step, condition );
                start = Math.max( start, Math.max( end, bodyTime ) );
                break;
            case WHILE:
            case DO:
                int conditionTime = 0;
                if( this.condition != null )
                    conditionTime = this.condition.getEvalTime( context );

                // WHILE and DO use the larger of the condition and body times.
                return (conditionTime > bodyTime) ? conditionTime : bodyTime;
        }
        return start;
    }

    @Override
    public String toString()
    {
        // Debug form listing the children in a fixed order; an absent child is concatenated as the
        // text null.
        switch( this.loopType )
        {
            case FOR:
                return "FOR(" + this.init + "," + this.test + "," + this.increment + "," + this.body + ")";
            case WHILE:
                return "WHILE(" + this.condition + "," + this.body + ")";
            case DO:
                return "DO(" + this.condition + "," + this.body + ")";
        }
        return super.toString();
    }

    @Override
    public String toFormulaString( EvalContext context, SqlDialect driver, boolean schemaOnly, boolean insertDummy ) throws ReportException2
    {
        // A loop has no formula-text form, so this always throws the conversion error built for
        // the node's location.
        throw DateTimeFunctions.conversionErrorAt( getLocation() );
    }

    @Override
    BaseFormulaNode copy()
    {
        // The copy is given the same child and loop-variable references as this node, so both
        // nodes point at the same children.
        LoopStatement node = new LoopStatement( this.loopType, getLocation() );
        node.condition = this.condition;
        node.doVariant = this.doVariant;
        node.exitRequested = this.exitRequested;
        node.init = this.init;
        node.body = this.body;
        node.increment = this.increment;
        node.test = this.test;
        node.loopVariable = this.loopVariable;
        return node;
    }

    @Override
    FormulaNode optimize2( EvalContext context ) throws ReportException2
    {
        // Each child is replaced by its optimized form; FOR needs init, test and increment all
        // non-null here, and WHILE and DO need a condition.
        switch( this.loopType )
        {
            case FOR:
                this.init = this.init.optimize( context );
                this.test = this.test.optimize( context );
                this.increment = this.increment.optimize( context );
                // Gives the loop variable the init node's type if it has no positive type yet,
                // matching getResultType.
                if( this.loopVariable.getResultType( context ) <= 0 )
                    this.loopVariable.assignType( this.init.getResultType( context ), context );
                break;
            case WHILE:
                setCondition( this.condition.optimize( context ) );
                break;
            case DO:
                setCondition( this.condition.optimize( context ) );
                break;
        }
        // The body is optimized for every loop kind, and this same node is returned rather than a
        // replacement.
        this.body = this.body.optimize( context );
        return this;
    }

    @Override
    public void bind( EvalContext context ) throws ReportException2
    {
        // Binds the same children as setEvalTime, skipping null ones; the loop variable is not
        // bound here.
        if( this.condition != null )
            this.condition.bind( context );
        if( this.body != null )
            this.body.bind( context );
        if( this.init != null )
            this.init.bind( context );
        if( this.test != null )
            this.test.bind( context );
        if( this.increment != null )
            this.increment.bind( context );
    }

    /**
     * Set condition Node of this loop
     * 
     * @param node to be condition
     */
    public void setCondition( FormulaNode node )
    {
        this.condition = node;
    }

    /**
     * Set body Node of this loop
     * 
     * @param node to be body
     */
    public void setBody( FormulaNode node )
    {
        this.body = node;
        // A CompoundNode body is switched to strict mode at the moment it is stored.
        if( node instanceof CompoundNode )
            ((CompoundNode)node).setStrict( true );
    }

    /**
     * Set init Node of this loop
     * 
     * @param node to be init
     */
    public void setInit( FormulaNode node )
    {
        this.init = node;
    }

    /**
     * Set test Node of this loop
     * 
     * @param node to be test
     */
    public void setTest( FormulaNode node )
    {
        this.test = node;
    }

    /**
     * Set increment Node of this loop
     * 
     * @param node to be increment
     */
    public void setIncrement( FormulaNode node )
    {
        this.increment = node;
    }

    /**
     * Set loopVariable of this for loop
     * 
     * @param loopVariable of this for loop
     */
    public void setLoopVariable( FormulaVariableHolder loopVariable )
    {
        this.loopVariable = loopVariable;
    }

    /**
     * Set exit of this loop
     * 
     * @param flag to be exit
     */
    public void setExitRequested( boolean flag )
    {
        // evaluate checks this flag after each pass and resets it to false when it leaves the loop
        // because of it.
        this.exitRequested = flag;
    }

    /**
     * Set doVariant of this do loop
     * 
     * @param variant of this do loop
     */
    public void setDoVariant( int variant )
    {
        // evaluate acts only on values 0 to 3, in the order given by the field comment.
        this.doVariant = variant;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SourceRange getLocation()
    {
        // This is the same range that evaluate pushes on the context before each body run.
        return this.formula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocation( SourceRange location )
    {
        this.formula = location;
    }

    /**
     * Get typeString of this for loop
     * 
     * @return String of loop type
     */
    public String getTypeString()
    {
        switch( this.loopType )
        {
            case FOR:
                return "FOR";
            case WHILE:
                return "WHILE";
            case DO:
                // Any doVariant other than 0, 1 or 2, including the default -1, is named DO ...
                // LOOP UNTIL, although evaluate runs no body for values outside 0 to 3.
                switch( this.doVariant )
                {
                    case 0:
                        return "DO WHILE ... LOOP";
                    case 1:
                        return "DO UNTIL ... LOOP";
                    case 2:
                        return "DO ... LOOP WHILE";
                    default:
                        return "DO ... LOOP UNTIL";
                }
        }
        return "FOR";
    }

    /**
     * @return the different children of this node
     */
    @Override
    public FormulaTreeNode[] getChildren()
    {
        // Children are collected in the order condition, body, init, test, increment, loop
        // variable.
        List<FormulaTreeNode> children = new ArrayList<FormulaTreeNode>();
        addChild( this.condition, children );
        addChild( this.body, children );
        addChild( this.init, children );
        addChild( this.test, children );
        addChild( this.increment, children );
        addChild( this.loopVariable, children );
        // An empty list yields null instead of an empty array.
        return children.size() > 0 ? children.toArray( new FormulaTreeNode[children.size()] ) : null;
    }

}
