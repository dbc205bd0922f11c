/*
 * Holds a formula variable's current value along with its type code, name, scope and an optional
 * array-size expression. The constructor accepts only certain type codes once bits 0x100 and 0x80
 * are masked out. init resets the value to a per-type default, wraps it for range types, and for
 * arrays builds an array whose length comes from evaluating arraySize. assignValue sets the flag
 * reported by wasSet, and init clears it. Shared scope gives an eval time of 2 and blocks SQL
 * rendering.
 */
package com.inet.report.formula.node;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportException2;
import com.inet.report.SqlDialect;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A runtime variable - like a slot for values
 */
public class Variable extends BaseFormulaNode implements FormulaVariableHolder, Serializable
{
    /**
     * This is not final: init adds 256 to codes below 256 for arrays, and assignType replaces it.
     */
    private int valueType;

    private final String name;

    private Object value;

    private boolean array;

    /**
     * The expression giving the array length. It is set through assignFormula and evaluated on
     * each init.
     */
    private FormulaNode arraySize;

    private final int scope;

    /**
     * Set to true only by reset; nothing in this class clears it.
     */
    private boolean referenced = false;

    /**
     * Of these scope codes, only SCOPE_SHARED changes behaviour in this class.
     */
    public static final int SCOPE_LOCAL = 0;

    public static final int SCOPE_FIELD = 1;

    public static final int SCOPE_SHARED = 2;

    public static final int SCOPE_ARRAY = 3;

    /**
     * Formulas that depend on this variable.
     */
    private ArrayList<PropertyFormula> dependents = new ArrayList<PropertyFormula>();

    /**
     * True after assignValue and false after init.
     */
    private boolean valueSet;

    /**
     * Create a new node
     *
     * @param valueType the value type
     * @param name the name used to identify this variable
     * @param array true if this is an array of values
     * @param scope the scope of this variable.
     */
    public Variable(int valueType, String name, boolean array, int scope)
    {
        super( null );
        this.array = array;
        this.valueType = valueType;
        this.name = name;
        this.scope = scope;
        // Example: 0x106 masks to 6 and is accepted. 0x105 masks to 5, which is not listed, so an
        // IllegalArgumentException is thrown.
        int t = this.valueType & ~0x100 & ~0x80;
        switch( t )
        {
            case 0:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
            case 16384:
                break;
            default:
                throw new IllegalArgumentException( "The value type " + t + " cannot be used for variables" );
        }
    }

    @Override
    public Object evaluate( EvalContext context ) throws ReportException2
    {
        // For a non-empty array, a copy is returned, so changes to the result do not touch the
        // stored array. For an empty one, the first pass calls init to rebuild it from arraySize
        // and retries once; if it is still empty, a new empty array is returned. A non-array value
        // is wrapped in a one-element array.
        if( array && value != null )
        {
            if( value instanceof Object[] )
            {
                for( boolean all = true;; all = !all )
                {
                    if( ((Object[])value).length > 0 )
                    {
                        Object[] ret = new Object[((Object[])value).length];
                        System.arraycopy( value, 0, ret, 0, ret.length );
                        return ret;
                    }
                    if( all )
                    {
                        init( context );
                        continue;
                    }
                    else
                    {
                        return new Object[]{};
                    }
                }
            }
            else
            {
                return new Object[]{value};
            }
        }
        return value;
    }

    @Override
    public int getResultType( EvalContext context )
    {
        return valueType;
    }

    @Override
    public void init( EvalContext context ) throws ReportException2
    {
        valueSet = false;
        // The default is chosen from the masked type code; codes not listed get null.
        switch( valueType & ~0x100 & ~0x80 )
        {
            case 0:
                value = "";
                break;
            case 6:
                value = ConstantNode.NUMBER_ZERO_FALSE;
                break;
            case 7:
                value = ConstantNode.NUMBER_ZERO_TRUE;
                break;
            case 8:
                value = Boolean.FALSE;
                break;
            case 9:
                value = ConstantNode.DATE_ZERO;
                break;
            case 10:
                value = ConstantNode.TIME_ZERO;
                break;
            case 11:
                value = "";
                break;
            case 15:
                value = ConstantNode.TIMESTAMP_ZERO;
                break;
            // array values are initialized later - the mixed types are set to null.
            default:
                value = null;
                break;
        }
        // For range types, the default becomes a BinaryFormula that uses the same value at both
        // ends.
        if( FormulaEngine2.isRangeType( valueType ) )
        {
            value = new BinaryFormula( value, value, true, true, new SourceRange( 0, 0, 0, 0 ) );
        }
        // The size is 0 when there is no expression or it yields null; a non-Number result fails
        // the cast. Every slot holds the same default object. Type code 6 becomes 262; a later
        // init masks 262 back to 6 and adds nothing more.
        if( array )
        {
            int size = 0;
            if( arraySize != null )
            {
                Number sizeValue = (Number)arraySize.evaluate( context );
                if( sizeValue != null )
                {
                    size = sizeValue.intValue();
                }
            }
            Object[] arrayValue = new Object[size];
            for( int i = 0; i < size; i++ )
            {
                arrayValue[i] = value;
            }
            value = arrayValue;
            if( valueType < 256 )//do not change mixed type
            {
                valueType += 256;
            }
        }
    }
    
    @Override
    public void setEvalTime( EvalContext context, int nodeEvalTime ) throws ReportException2
    {
        if( arraySize != null )
        {
            arraySize.setEvalTime( context, nodeEvalTime );
        }
    }
    
    @Override
    public int getEvalTime( EvalContext context ) throws ReportException2
    {
        // Shared variables report eval time 2; every other scope reports 0.
        if( scope == SCOPE_SHARED )
        {
            return 2;
        }
        return 0;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public String toFormulaString( EvalContext context, SqlDialect dialect, boolean isConditional, boolean isDatabase ) throws ReportException2
    {
        // Any nonzero eval time, which here means shared scope, cannot be rendered. Otherwise the
        // current value is rendered as a constant of the current type.
        if( getEvalTime( context ) != 0 )
        {
            throw new ReportException2( "Use of variables is not executable on the database.", -150 );
        }
        return new FormulaConstant( value, valueType, getLocation() ).toFormulaString( context, dialect, isConditional, isDatabase );
    }

    @Override
    FormulaNode optimize2( EvalContext context ) throws ReportException2
    {
        return this;
    }

    @Override
    BaseFormulaNode copy()
    {
        // Returns the same instance, so copied trees share this variable's value and state.
        return this;
    }

    @Override
    public void bind( EvalContext context ) throws ReportException2
    {
        if( arraySize == null )
            return;
        arraySize.bind( context );
    }

    @Override
    public void assignType( int valueType, EvalContext evalContext )
    {
        // init runs only when the type actually changes. Any error from init, such as evaluating
        // the array size, is dropped, and the new type stays set.
        int old = this.valueType;
        this.valueType = valueType;
        if( old == valueType )
        {
            // nothing to do
        }
        else
        {
            try
            {
                init( evalContext );
            }
            catch( ReportException2 e )
            {
                // ignored
            }
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Stores the value as given, with no type check or conversion.
     */
    @Override
    public void assignValue( Object val, EvalContext context )
    {
        valueSet = true;
        value = val;
    }

    @Override
    public Object getValue( EvalContext context )
    {
        return value;
    }

    /**
     * is this an array typ variable
     *
     * @return true if it is an array
     */
    public boolean isArray()
    {
        return array;
    }

    @Override
    public void assignFormula( FormulaNode formula, EvalContext evalContext )
    {
        arraySize = formula;
    }

    @Override
    public FormulaNode getFormula( EvalContext context )
    {
        return arraySize;
    }

    /**
     * get the scope of this variable
     *
     * @return the scope
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * get the dependents of this variable
     *
     * @return the list of dependents of the variable
     */
    public ArrayList<PropertyFormula> getDependents()
    {
        return dependents;
    }

    /**
     * is this variable referenced
     *
     * @return true if referenced
     */
    public boolean isReferenced()
    {
        return referenced;
    }

    /**
     * Check if a value was assigned to this variable.
     *
     * @return true if the assignment was evaluated
     */
    public boolean wasSet()
    {
        return valueSet;
    }

    @Override
    public FormulaTreeNode[] getChildren()
    {
        return null;
    }
    

    @Override
    public void reset( EvalContext context )
    {
        // Only marks the variable as referenced; the value is left unchanged.
        referenced = true;
    }
}
