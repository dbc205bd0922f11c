/*
 * Implements a formula-tree node for three kinds of assignment, each chosen by its constructor: a
 * plain value to a variable, a re-dimension of an array variable, and a write to one array
 * element. getResultType reconciles the variable's type code with the expression's type code. An
 * untyped variable adopts the expression's type, and the reconciled code is stored in the type
 * field, which evaluate later passes to DateTimeFunctions.evaluate. optimize2 forces that check
 * once, unless it already ran or the context is returning, and then optimizes the child nodes.
 * evaluate checks each value against the variable's type code through validateType, writes it
 * through the shared FormulaVariableHolder, and keeps the last value in a field that copy carries
 * over.
 */
package com.inet.report.formula.node;

import com.inet.report.RangeValue;
import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.SqlDialect;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

/**
 * Assigns a value to a formula variable, re-dimensions an array variable or assigns a value to an array element.
 */
public class AssignmentExpression extends BaseFormulaNode implements Serializable {

    /**
     * Reference to the Variable for this assignment
     */
    private FormulaVariableHolder variable;

    /**
     * The Value that should be assigned to the variable
     */
    private FormulaNode expression;

    /**
     * the result type of the expression, Integer.MIN_VALUE as long as it is not known
     */
    private int type = Integer.MIN_VALUE;

    /**
     * boolean flag, indicating if the preserve keyword occurred.
     */
    private boolean preserve;

    /**
     * this flag indicates that the result type is already known, it is set as soon as getResultType() was called,
     * from this on, the type doesnt change while evaluation time.
     */
    private boolean typeChecked = false;

    /**
     * Optional Array Index
     */
    private FormulaNode index;

    /**
     * the value of the last evaluation of this assignment
     */
    private Object value;

    /**
     * Selects the branch taken by evaluate, getResultType and toString. The plain constructor
     * leaves it at WERT, and the other two constructors overwrite it after delegating.
     */
    private AssignType kind = AssignType.WERT;

    /**
     * Kept separately from the location passed to the superclass, so getLocation and setLocation
     * read and change this copy. It is also the position reported in the errors raised by
     * evaluate.
     */
    private SourceRange position;

    /**
     * Ctor to assign a singular Value to the Variable
     * 
     * @param variable the Variable
     * @param value the {@link FormulaNode} expression
     * @param position the location which is required to support {@link #getLocation()}
     */
    public AssignmentExpression( FormulaVariableHolder variable, FormulaNode value, SourceRange position )
    {
        super( position );
        this.variable = variable;
        this.expression = value;
        this.position = position;
    }

    /**
     * Ctor to re-dimension an array variable
     * 
     * @param variable the Variable
     * @param value the {@link FormulaNode} expression for the new size
     * @param preserve if the existing elements should be kept
     * @param position the location which is required to support {@link #getLocation()}
     */
    public AssignmentExpression( FormulaVariableHolder variable, FormulaNode value, boolean preserve,
            SourceRange position )
    {
        // Delegates first so that variable, expression and position are set, then switches the
        // kind. Here the expression yields the new array length rather than a value.
        this( variable, value, position );
        this.kind = AssignType.REDIM;
        this.preserve = preserve;
    }

    /**
     * Ctor to assign an array ellement to this Variable
     * 
     * @param variable the Variable
     * @param value the {@link FormulaNode} expression
     * @param index the {@link FormulaNode} evaluation for the index expression
     * @param position the location which is required to support {@link #getLocation()}
     */
    public AssignmentExpression( FormulaVariableHolder variable, FormulaNode value, FormulaNode index,
            SourceRange position )
    {
        // Here expression gives the element value and index gives the one-based element position,
        // which evaluate converts to a zero-based slot.
        this( variable, value, position );
        this.kind = AssignType.ARRAY;
        this.index = index;
    }

    /**
     * initializes the Variable datatype from the expression if the variable has no type yet
     * 
     * @param context functionsContext used for evaluation
     * @return true if the datatype of the variable was assigned
     * @throws ReportException2 if the type of the expression can't be determined
     */
    private boolean initializeVariable( EvalContext context ) throws ReportException2
    {
        // Without a variable or an active context nothing is initialized, so callers see false and
        // the variable keeps its existing type.
        if( variable == null || context == null || !context.isActive() )
        {
            return false;
        }
        int t = variable.getResultType( context );
        // Only a type code of -1 or 0 counts as untyped here. The variable then takes the
        // expression's result type, e.g. a variable reporting 0 with an expression of type 11 gets
        // type 11.
        if( t == -1 || t == 0 )
        {
            variable.assignType( expression.getResultType( context ), context );
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Checks if the value fits to the given type.
     * 
     * @param type the expected type
     * @param value the value to check
     * @param context the context used for evaluation
     * @return true if the value fits
     * @throws ReportException2 if the value doesn't fit the type of the variable
     */
    private boolean validateType( int type, Object value, EvalContext context ) throws ReportException2
    {

        // A null value matches every type code, so a null is always accepted.
        if( value == null )
        {
            return true;
        }
        // If the variable was untyped and has just received the expression's type, the value is
        // accepted without further checks.
        if( initializeVariable( context ) )
        {
            return true;
        }
        // Range-array values are an Object[] of RangeValue. Each start and end is checked against
        // the variable's own type code minus 384, and a single failing bound makes the whole array
        // fail.
        if( FormulaEngine2.isRangeArrayType( type ) )
        {
            boolean b = true;
            for( int iArray = 0; iArray < ( (Object[])value ).length; iArray++ )
            {
                int t = variable.getResultType( context ) - 384;
                b &= validateType( t, ( (RangeValue)( (Object[])value )[iArray] ).getStartValue(), context )
                        && validateType( t, ( (RangeValue)( (Object[])value )[iArray] ).getEndValue(), context );
            }
            if( b )
            {
                return true;
            }
            DateTimeFunctions.throwTypeMismatchVariable( variable.getResultType( context ), value, this );
            return false;
        }

        if( FormulaEngine2.isArrayType( type ) )
        {
            boolean b = true;
            // A single value given for an array type is wrapped into a one-element array, so the
            // loop below checks it as an element.
            if( !( value instanceof Object[] ) )
            {
                Object tmp = value;
                value = new Object[] { tmp };
            }
            for( int iArray = 0; iArray < ( (Object[])value ).length; iArray++ )
            {
                // Each element is checked against the variable's type code minus 256, e.g. a
                // variable of type 263 checks its elements against type 7.
                int t = variable.getResultType( context ) - 256;
                b &= validateType( t, ( (Object[])value )[iArray], context );
            }
            if( b )
            {
                return true;
            }
            DateTimeFunctions.throwTypeMismatchVariable( variable.getResultType( context ), value, this );
            return false;
        }

        // Range values may arrive as one RangeValue or as an Object[] of them. Either way, both
        // bounds are checked against the variable's type code minus 128.
        if( FormulaEngine2.isRangeType( type ) )
        {
            boolean b = true;
            int t = variable.getResultType( context ) - 128;
            if( value instanceof Object[] )
            {
                for( int iArray = 0; iArray < ( (Object[])value ).length; iArray++ )
                {
                    b &= validateType( t, ( (RangeValue)( (Object[])value )[iArray] ).getStartValue(), context )
                            && validateType( t, ( (RangeValue)( (Object[])value )[iArray] ).getEndValue(), context );
                }
            }
            else
            {
                b &= validateType( t, ( (RangeValue)value ).getStartValue(), context )
                        && validateType( t, ( (RangeValue)value ).getEndValue(), context );
            }
            if( b )
            {
                return true;
            }
            DateTimeFunctions.throwTypeMismatchVariable( variable.getResultType( context ), value, this );
            return false;
        }

        // Scalar codes map to accepted Java classes: 6 takes a non-wide Number, 7 any Number, 8
        // Boolean, 9 java.sql.Date, 10 java.sql.Time, 11 String, and 15 any java.util.Date, which
        // includes both java.sql subclasses. Any other code, or a value of the wrong class,
        // reaches the mismatch call below.
        switch( type )
        {
            case 6:
                if( value instanceof Number && !com.inet.report.formula.numeric.BigNumber.isWideNumber( value ) )
                {
                    return true;
                }
                break;
            case 7:
                if( value instanceof Number )
                {
                    return true;
                }
                break;
            case 8:
                if( value instanceof Boolean )
                {
                    return true;
                }
                break;
            case 9:
                if( value instanceof Date )
                {
                    return true;
                }
                break;
            case 10:
                if( value instanceof Time )
                {
                    return true;
                }
                break;
            case 11:
                if( value instanceof String )
                {
                    return true;
                }
                break;
            case 15:
                if( value instanceof java.util.Date )
                {
                    return true;
                }
                break;
            default:
                break;
        }
        // Reached for a scalar mismatch or an unlisted type code. It reports the variable's type
        // code together with the rejected value, and the false return is what evaluate acts on if
        // the call returns normally.
        DateTimeFunctions.throwTypeMismatchVariable( variable.getResultType( context ), value, this );
        return false;
    }

    /**
     * {@inheritDoc}
     * @see BaseFormulaNode#evaluate(EvalContext)
     */
    @Override
    public Object evaluate( final EvalContext context ) throws ReportException2
    {
        int depth = context.getDepth();

        // The null checks for variable and expression run only at context depth 2; at other depths
        // a missing part is not reported here.
        if( depth == 2 )
        {
            if( variable == null )
            {
                throw LocalizedFormulaError.create2(
                        ErrorCode.NullValueOccurred,
                        DateTimeFunctions.currentSource( variable, position ) );
            }
            if( expression == null )
            {
                throw LocalizedFormulaError.create2(
                        ErrorCode.NullValueOccurred,
                        DateTimeFunctions.currentSource( expression, position ) );
            }
        }

        // Gives an untyped variable the expression's type before any branch reads the variable's
        // type or value.
        initializeVariable( context );

        switch( kind )
        {
            case WERT:
                // The stored type field, set by getResultType, is passed along with the
                // expression. The result is kept in the value field and is also returned.
                value = DateTimeFunctions.evaluate( expression, position, type, context );
                // Validation uses the variable's current type code, not the expression's. For
                // example, a Number from a type-6 expression assigned to a type-7 variable passes,
                // because type 7 accepts any Number.
                boolean b = validateType( variable.getResultType( context ), value, context );
                if( b )
                {
                    variable.assignValue( value, context );
                    return value;
                }
                // falls through to REDIM
            case REDIM:
                // The current array length is read before the new size is evaluated, so the
                // variable's value must already be an Object[] at this point.
                int from = ( (Object[])variable.getValue( context ) ).length;
                // The expression must produce a Number, and intValue truncates fractional sizes,
                // e.g. 3.7 gives 3.
                int to = ( (Number)DateTimeFunctions.evaluate( expression, position, type, context ) ).intValue();
                if( to < 0 )
                {
                    throw new NumberFormatException( "array dimension negative" + to );
                }
                // The variable receives a new array rather than a resized one. Without preserve,
                // every slot of that array starts null.
                Object[] result = new Object[to];
                if( preserve )
                {
                    // Preserve keeps the first min(from, to) elements. For example, growing from 3
                    // to 5 copies 3 elements and leaves 2 null, while shrinking from 5 to 2 copies
                    // 2.
                    int min = Math.min( from, to );
                    if( min > 0 )
                    {
                        System.arraycopy( variable.getValue( context ), 0, result, 0, min );
                    }
                }
                else
                {
                    // Without preserve, the size expression is swapped in as the variable's
                    // formula only for init, and the previous formula is put back so later inits
                    // use it. The new empty array is assigned afterwards either way.
                    FormulaNode formula = variable.getFormula( context );
                    variable.assignFormula( expression, context );
                    variable.init( context );
                    variable.assignFormula( formula, context );
                }
                variable.assignValue( result, context );
                return result;
            case ARRAY:
                value = DateTimeFunctions.evaluate( expression, position, type, context );
                // An array result with no index replaces the whole array value instead of writing
                // a single element.
                if( value instanceof Object[] && index == null )
                {
                    variable.assignValue( value, context );
                }
                else
                {
                    if( index == null )
                    {
                        throw FormulaException.create( ErrorCode.ArrayIndexReq, position );
                    }
                    // Formula indexes are one-based, so index 1 writes slot 0. An index of 0 or
                    // below gives a negative slot, which raises the out-of-bounds error with the
                    // formula's own index.
                    int arrayIndex = ( (Number)index.evaluate( context ) ).intValue() - 1;
                    if( arrayIndex >= 0 )
                    {
                        // When the index lies past the current end, the variable is re-initialized
                        // once and the bound is checked again. For example, index 4 into a
                        // 3-element array succeeds only if init yields at least 4 elements.
                        if( variable.getValue( context ) != null
                                && ( (Object[])variable.getValue( context ) ).length - 1 < arrayIndex )
                        {
                            // re-initialize the variable and check the bounds again
                            variable.init( context );
                            if( variable.getValue( context ) != null
                                    && ( (Object[])variable.getValue( context ) ).length - 1 < arrayIndex )
                            {
                                throw FormulaException.create( ErrorCode.ArrayIndexOOB, position, arrayIndex + 1 );
                            }
                        }
                        ( (Object[])variable.getValue( context ) )[arrayIndex] = value;
                    }
                    else
                    {
                        throw FormulaException.create( ErrorCode.ArrayIndexOOB, position, arrayIndex + 1 );
                    }
                }
                // Returns the assigned value, whether that is a single element or a whole array.
                return value;
            default:
                return null;
        }
    }

    /**
     * {@inheritDoc}
     * @see BaseFormulaNode#getResultType(EvalContext)
     */
    @Override
    public int getResultType( EvalContext fc ) throws ReportException2
    {
        // A variable is always required. An expression may be absent only if the type field
        // already holds a known code, which then stands in for the expression type.
        if( variable == null )
        {
            throw DateTimeFunctions.errorFor( ErrorCode.VariableRequired, this );
        }
        if( expression == null && type == Integer.MIN_VALUE )
        {
            throw DateTimeFunctions.errorFor( ErrorCode.ExpressionRequired, this );
        }
        // typeChecked is set before the checks below, so even a check that throws keeps optimize2
        // from forcing another one.
        initializeVariable( fc );
        typeChecked = true;
        int vType = variable.getResultType( fc );
        variable.reset( fc );
        int expType;
        if( expression != null )
        {
            expType = expression.getResultType( fc );
            // The expression type is cached in the type field, which evaluate passes on; the
            // branches below may raise it to the variable's type.
            type = expType;
        }
        else
        {
            expType = type;
        }
        switch( kind )
        {
            case WERT:
                // the variable has no fixed type yet
                if( vType == 0 || vType == -1 || vType == 16384 )
                {
                    // An untyped variable adopts the expression type, so this assignment fixes the
                    // variable's type for all later checks.
                    variable.assignType( expType, fc );
                    return expType;
                }
                if( vType == expType )
                {
                    return vType;
                }
                // Two scalar widenings are allowed: type 6 into a type-7 variable, and type 9 or
                // 10 into a type-15 variable. In both cases the stored type is raised to the
                // variable's type.
                if( vType == 7 && expType == 6 )
                {
                    type = 7;
                    return 7;
                }
                else if( vType == 15 && ( expType == 10 || expType == 9 ) )
                {
                    type = 15;
                    return 15;
                }
                else if( FormulaEngine2.isArrayType( vType ) && FormulaEngine2.isArrayType( expType ) )
                {
                    // Array codes are compared by their low byte. For example, a 262 expression
                    // assigned to a 263 variable gives 262 & 0xFF = 6 and 263 & 0xFF = 7, so the
                    // widening applies and 263 is stored.
                    if( ( vType & 0xFF ) == 7 && ( expType & 0xFF ) == 6 )
                    {
                        type = 263;
                        return 263;
                    }
                    else if( ( vType & 0xFF ) == ( expType & 0xFF ) )
                    {
                        type = vType;
                        return vType;
                    }
                }
                else if( ( FormulaEngine2.isArrayType( vType ) && ( vType - 256 ) == expType )
                        || ( ( vType - 256 ) == 7 && expType == 6 ) )
                {
                    // A single value is accepted by an array variable when it matches the element
                    // type, e.g. type 7 into 263, since 263 - 256 = 7. A type-6 value into 263 is
                    // also accepted.
                    type = vType;
                    return vType;
                }
                else if( FormulaEngine2.isRangeType( vType ) )
                {
                    // Equal range codes already returned above. Here a range expression whose base
                    // code, after subtracting 128, is 6 widens into a base of 7, and 9 or 10
                    // widens into 15.
                    if( ( vType - 128 ) == 7 && expType - 128 == 6 )
                    {
                        type = vType;
                        return vType;
                    }
                    else if( ( vType - 128 ) == 15 && ( expType - 128 == 9 || expType - 128 == 10 ) )
                    {
                        type = vType;
                        return vType;
                    }
                }
                // Every WERT pair not returned above ends here, with the variable's type named in
                // the message.
                throw DateTimeFunctions.errorWithArgs( ErrorCode.ArrayRangeTypeRequired,
                        expression,
                        FormulaEngine2.describeType( variable.getResultType( fc ) ) );
            case REDIM:
                // A re-dimension keeps the variable's own type, whatever the size expression's
                // type is.
                type = vType;
                return vType;
            case ARRAY:
                // The index must be type 6. For an array variable the expression must match the
                // element type exactly, with no widening, e.g. variable 263 needs expression type
                // 7.
                if( index != null && index.getResultType( fc ) != 6 )
                {
                    throw DateTimeFunctions.errorFor( ErrorCode.ArrayIndexMustBeNumeric, index );
                }
                if( FormulaEngine2.isArrayType( vType ) )
                {
                    if( expType != ( vType - 256 ) )
                    {
                        throw DateTimeFunctions.errorWithArgs( ErrorCode.ArrayValueRequired,
                                this,
                                FormulaEngine2.describeType( vType - 256 )
                                        + "is required." );
                    }
                    // Returns the element type, not the array type.
                    return expType;
                }
                // An indexed assignment to a non-array variable is rejected.
                throw DateTimeFunctions.errorFor( ErrorCode.IndexWithoutArray, expression );
        }
        // Only reached if kind held none of the three enum values.
        return -1;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#setEvalTime(EvalContext, int)
     */
    @Override
    public void setEvalTime( EvalContext fc, int mask ) throws ReportException2
    {
        // Only the expression receives the new evaluation time; the variable and the index are
        // left unchanged.
        if( expression != null )
        {
            expression.setEvalTime( fc, mask );
        }
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#getEvalTime(EvalContext)
     */
    @Override
    public int getEvalTime( EvalContext fc ) throws ReportException2
    {
        // The node is evaluated at the latest time of its parts, and missing parts count as 0,
        // e.g. times 1, 3 and 0 give 3.
        int varTime = 0;
        int expTime = 0;
        int indexTime = 0;
        if( variable != null )
        {
            varTime = variable.getEvalTime( fc );
        }
        if( expression != null )
        {
            expTime = expression.getEvalTime( fc );
        }
        if( index != null )
        {
            indexTime = index.getEvalTime( fc );
        }
        return Math.max( Math.max( varTime, expTime ), indexTime );
    }

    /**
     * Return the Formula
     * 
     * @return  Formula
     */
    @Override
    public String toString()
    {
        // Debug text. The REDIM form prints the preserve flag as true or false after the size
        // expression.
        switch( kind )
        {
            case WERT:
                return "(" + variable + " := " + expression + ")";
            case REDIM:
                return "(" + variable + " := " + "DIM " + expression + ":" + preserve + ")";
            case ARRAY:
                return "(" + variable + "[" + index + "] := " + expression + ")";
            default:
                return super.toString();
        }
    }

    /**
     * {@inheritDoc}
     * @see FormulaNode#toFormulaString(EvalContext, SqlDialect, boolean, boolean)
     */
    @Override
    public String toFormulaString( EvalContext fc, SqlDialect np, boolean local,boolean flagB ) throws ReportException2
    {
        // Conversion to formula text is not supported for assignments, so every call throws with
        // this node's location.
        throw DateTimeFunctions.conversionErrorAt( getLocation() );
    }

    /**
     * {@inheritDoc}
     * @see BaseFormulaNode#optimize2(EvalContext)
     */
    @Override
    FormulaNode optimize2( EvalContext fc ) throws ReportException2
    {
        // The full type check runs once, on the first optimization outside a returning context.
        // Later passes only make sure the variable has a type.
        if( !typeChecked && !fc.isReturning() )
        {
            // force typecheck
            getResultType( fc );
        }
        else
        {
            // initialize the variable type
            initializeVariable( fc );
        }

        // The expression must be non-null here, unlike in getResultType. The optimized nodes
        // replace the children in place, and this same node is returned.
        expression = expression.optimize( fc );
        if( index != null )
        {
            index = index.optimize( fc );
        }
        return this;
    }

    /**
     * {@inheritDoc}
     * @see BaseFormulaNode#copy()
     */
    @Override
    BaseFormulaNode copy()
    {
        // The four-argument constructor sets kind to ARRAY, so kind is copied afterwards along
        // with the other state. The variable holder and child nodes are the same objects as in the
        // original.
        AssignmentExpression ae = new AssignmentExpression( variable, expression, index, position );
        ae.preserve = preserve;
        ae.type = type;
        ae.kind = kind;
        ae.typeChecked = typeChecked;
        ae.value = value;
        return ae;
    }

    /**
     * {@inheritDoc}
     * @see BaseFormulaNode#bind(EvalContext)
     */
    @Override
    public void bind( EvalContext fc ) throws ReportException2
    {
        // Binds each part that is present: the variable first, then the expression, then the
        // index.
        if( variable != null )
        {
            variable.bind( fc );
        }
        if( expression != null )
        {
            expression.bind( fc );
        }
        if( index != null )
        {
            index.bind( fc );
        }
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.node.BaseFormulaNode#getLocation()
     */
    @Override
    public SourceRange getLocation()
    {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocation( SourceRange location )
    {
        this.position = location;
    }

    /**
     * @return The variable holder to which the value is to be assigned
     */
    public FormulaVariableHolder getVariable()
    {
        return variable;
    }

    /**
     * @return The expression which value should be assigned with
     */
    public FormulaNode getExpression()
    {
        return expression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaTreeNode[] getChildren()
    {
        // The variable is always listed first, even when null. The expression and index follow, in
        // that order, only when they are tree nodes.
        List<FormulaTreeNode> children = new ArrayList<>();
        children.add( variable );

        if( expression instanceof FormulaTreeNode )
        {
            children.add( (FormulaTreeNode)expression );
        }

        if( index instanceof FormulaTreeNode )
        {
            children.add( (FormulaTreeNode)index );
        }

        return children.toArray( new FormulaTreeNode[children.size()] );
    }

    /**
     * specifies the type of this assignemnt
     */
    private static enum AssignType
    {
        /**
         * WERT is the plain value assignment, REDIM the re-dimension and ARRAY the element write,
         * matching the three constructors.
         */
        WERT,
        REDIM,
        ARRAY;
    }

}
