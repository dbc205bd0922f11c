package com.inet.report;

import com.inet.report.SqlDialect;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.numeric.BigNumber;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a Value with a range. You can set the left and right Value. If one value is not set, the value is
 * <code>null</code>. If startInclusive is set to true, the range starts with the given startValue. If endInclusive is
 * set to true, the range ends with the given endValue.
 * <p>
 * This class is used as Argument and ParameterField for Parameter/Formulas
 */
public class RangeValue implements FormulaNode, Serializable
{

    /**
     * 86,400,000 ms, used to move a SQL end date one day forward.
     */
    private static final long MILLIS_PER_DAY = 1000L * 60 * 60 * 24;

    public Object startValue;

    public Object endValue;

    // unit for date
    private String unit = "d";

    /**
     * Both bounds default to inclusive. Constructors without inclusive flags keep these defaults.
     */
    private boolean startInclusive = true;

    private boolean endInclusive = true;

    /**
     * Set to false if the startValue should not be inclusive. Default value is <code>true</code>.
     *
     * @return true if startValue should be inclusive. Default value is <code>true</code>
     */
    @SuppressWarnings("javadoc")
    public final boolean isStartInclusive()
    {
        return startInclusive;
    }


    /**
     * Sets the property for the startValue. If set to false the startValue is not inclusive.
     *
     * @param startInclusive if the startValue is inclusive
     */
    @SuppressWarnings("javadoc")
    public final void setStartInclusive( final boolean startInclusive )
    {
        this.startInclusive = startInclusive;
    }

    /**
     * Set to false if the endValue should not be inclusive. Default value is <code>true</code>.
     *
     * @return true if endValue should be inclusive. Default value is <code>true</code>
     */
    @SuppressWarnings("javadoc")
    public final boolean isEndInclusive()
    {
        return endInclusive;
    }


    /**
     * Sets the property for the endValue. If set to false the endValue is not inclusive.
     *
     * @param endInclusive if the endValue is inclusive
     */
    @SuppressWarnings("javadoc")
    public final void setEndInclusive( final boolean endInclusive )
    {

        this.endInclusive = endInclusive;
    }

    /**
     * Turns a marker string in endValue into a half-open range around startValue. This only
     * applies when startValue is not a String, so a string range keeps such an end as a value.
     * Example: (5, ">") becomes "up to 5 inclusive" with no start, and (5, "]") becomes "from 5
     * exclusive" with no end. Only the constructors call this; the setters do not.
     */
    private void normalizeBounds()
    {
        if( endValue instanceof String && !(startValue instanceof String) )
        {
            // string from parameter that is a string
            if( ((String)endValue).equals( ">" ) )
            {
                // ">" makes startValue the inclusive upper bound and drops the lower bound.
                endValue = startValue;
                endInclusive = true;
                startValue = null;
            }
            else if( ((String)endValue).equals( "[" ) )
            {
                // "[" makes startValue the exclusive upper bound and drops the lower bound.
                endValue = startValue;
                endInclusive = false;
                startValue = null;
            }
            else if( ((String)endValue).equals( "<" ) )
            {
                // "<" keeps startValue as an inclusive lower bound and drops the end.
                endValue = null;
                startInclusive = true;
            }
            else if( ((String)endValue).equals( "]" ) )
            {
                // "]" keeps startValue as an exclusive lower bound and drops the end.
                endValue = null;
                startInclusive = false;
            }
        }
    }

    /**
     * Create a range with set inclusives.
     *
     * @param startValue minimal value
     * @param endValue maximal value
     * @param startInclusive if startValue is part of the range
     * @param endInclusive if endValue is part of the range
     */
    public RangeValue( Object startValue, Object endValue, boolean startInclusive, boolean endInclusive )
    {
        this.startInclusive = startInclusive;
        this.endInclusive = endInclusive;
        this.startValue = startValue;
        this.endValue = endValue;
        // Runs after all fields are set, because it reads and overwrites both bounds and the
        // inclusive flags.
        normalizeBounds();
    }


    public RangeValue( Object lb, Object ub, String unit, boolean startInclusive, boolean endInclusive )
    {
        this.startInclusive = startInclusive;
        this.endInclusive = endInclusive;
        this.startValue = lb;
        this.endValue = ub;
        this.unit = unit;
        normalizeBounds();
    }

    /**
     * Constructor
     *
     * @param lb minimal (lower bound)
     * @param ub maximum (upper bound)
     */
    public RangeValue( Object lb, Object ub )
    {
        this.startValue = lb;
        this.endValue = ub;
        normalizeBounds();
    }

    /**
     * Constructor
     *
     * @param lb minimum (lower bound)
     * @param ub maximum (upper bound)
     * @param unit string for date (d,m,y,h...)
     */
    public RangeValue( Object lb, Object ub, Object unit )
    {
        this.startValue = lb;
        this.endValue = ub;
        // A non-String unit fails this cast with ClassCastException; null is accepted.
        this.unit = (String)unit;
        normalizeBounds();
    }

    /**
     * Set the lowerbound
     *
     * @param lb lowerbound
     */
    @SuppressWarnings("javadoc")
    public void setStartValue( Object lb )
    {
        this.startValue = lb;
    }

    /**
     * Get the low range
     *
     * @return lower bound
     */
    @SuppressWarnings("javadoc")
    public Object getStartValue()
    {
        return startValue;
    }

    /**
     * Set the upperbound
     *
     * @param ub upperbound
     */
    @SuppressWarnings("javadoc")
    public void setEndValue( Object ub )
    {
        this.endValue = ub;
    }

    /**
     * Get the upper range
     *
     * @return upper bound
     */
    @SuppressWarnings("javadoc")
    public Object getEndValue()
    {
        return endValue;
    }

    /**
     * Set unit
     *
     * @param unit unit of date
     */
    @SuppressWarnings("javadoc")
    public void setUnit( String unit )
    {
        this.unit = unit;
    }

    /**
     * Get unit
     *
     * @return unit of date
     */
    @SuppressWarnings("javadoc")
    public String getUnit()
    {
        return unit;
    }


    /**
     * The evaluate method is used to get the value in the moment the node is accessed for reading. Normally because of
     * an object or class variable, the value stored on the node is constant. But in case of functions with many of
     * several instances of the same function within one formula pro formulas may overwrite the value. Therefore it is
     * necessary to evaluate the value on the fly. The context is used to get the data for the current invocation of the
     * formulas.
     *
     * @param context the context (sometimes called stack) for evaluation of the current invocation.
     * @return the value of the expression in the given context.
     */
    @Override
    public Object evaluate( EvalContext context )
    {
        // A range is a constant. Evaluating it returns this same instance, so every caller shares
        // it.
        return this;
    }

    /**
     * Returns the result type of this range, derived from the types of its bound values.
     *
     * @param context the current context
     * @return the result type
     * @throws ReportException2 if a bound is missing or the types do not match
     */
    @Override
    public int getResultType( EvalContext context ) throws ReportException2
    {
        // A null bound is an error only on an inclusive side; an exclusive side may stay open.
        if( this.startValue == null && isStartInclusive() )
        {
            throw ReportExceptions.create( ErrorCode.MissingStartValue );
        }
        if( this.endValue == null && isEndInclusive() )
        {
            throw ReportExceptions.create( ErrorCode.MissingEndValue );
        }
        // Bounds of different classes are accepted only when one of them is a java.util.Date or a
        // subclass of it.
        if( this.startValue != null && this.endValue != null && this.startValue.getClass() != this.endValue.getClass() )
        {
            if( !(this.startValue instanceof Date) && !(this.endValue instanceof Date) )
            {
                throw ReportExceptions.create( ErrorCode.DifferentTypes );
            }
        }

        // Order matters. Big numbers are tested before plain Number. java.sql.Date and Time are
        // tested before the final Date/Timestamp branch, because all of them are java.util.Date
        // subclasses and would otherwise land there. With mixed bound types, the first matching
        // branch decides the result.
        if( BigNumber.isBigNumber( this.startValue ) || BigNumber.isBigNumber( this.endValue ) )
        {
            return 135;
        }
        else if( this.startValue instanceof Number || this.endValue instanceof Number )
        {
            return 134;
        }
        else if( this.startValue instanceof String || this.endValue instanceof String )
        {
            return 139;
        }
        else if( this.startValue instanceof Boolean || this.endValue instanceof Boolean )
        {
            // Boolean bounds reach this point only after the number and string checks, and are
            // always rejected.
            throw ReportExceptions.create( ErrorCode.BooleanRangeForbidden );
        }
        else if( this.startValue instanceof java.sql.Date || this.endValue instanceof java.sql.Date )
        {
            return 137;
        }
        else if( this.startValue instanceof Time || this.endValue instanceof Time )
        {
            return 138;
        }
        else if( this.startValue instanceof Timestamp || this.endValue instanceof Timestamp || this.startValue instanceof Date || this.endValue instanceof Date )
        {
            return 143;
        }
        else
        {
            throw ReportExceptions.create( ErrorCode.RangeValueTypeUnknown );
        }
    }

    /**
     * Defines if the arguments need a pre-evaluation for calculation or if it can be stored in a local variable. By
     * default all arguments are pre-evaluated.
     *
     * @param context the evaluate context
     * @param evalTime The evaluate method has to be executed only if the given one equals the result of
     *            {@link #getEvalTime(EvalContext)}. The given parameter have to match the constants of this calls.
     */
    @Override
    public void setEvalTime( EvalContext context, int evalTime )
    {
        // not needed for static data
    }

    /**
     * Get the Eval time to detect which point of time refer to his expression.
     *
     * @param context the evaluate context
     * @return the time when to expression needs to be executed
     */
    @SuppressWarnings("javadoc")
    @Override
    public int getEvalTime( EvalContext context )
    {
        return 0;
    }

    /**
     * Returns the text "start to end", with the bounds formatted by their type. String bounds are surrounded by quotes.
     *
     * @return str textual representation of this expression.
     */
    @Override
    public String toString()
    {
        // Inclusive sides get a plain space, exclusive ones an underscore. An exclusive start with
        // an inclusive end gives "1 _to 5".
        String andAnd = (isStartInclusive() ? " " : " _") + "to" + (isEndInclusive() ? " " : "_ ");
        if( this.startValue instanceof String && this.endValue instanceof String )
        {
            return quoteString( (String)this.startValue ) + andAnd + quoteString( (String)this.endValue );
        }
        if( this.startValue instanceof java.util.Date || this.endValue instanceof java.util.Date )
        {
            DateFormat df = null;
            // A date format is used only when both bounds share the same SQL type. Mixed, null or
            // plain java.util.Date bounds fall through to their own toString.
            if( this.startValue instanceof java.sql.Date && this.endValue instanceof java.sql.Date )
            {
                df = SimpleDateFormat.getDateInstance( SimpleDateFormat.SHORT );
            }
            else if( this.startValue instanceof Time && this.endValue instanceof Time )
            {
                df = SimpleDateFormat.getTimeInstance( SimpleDateFormat.MEDIUM );
            }
            else if( this.startValue instanceof Timestamp && this.endValue instanceof Timestamp )
            {
                df = SimpleDateFormat.getDateTimeInstance( SimpleDateFormat.SHORT, SimpleDateFormat.SHORT );
            }
            if( df != null )
            {
                return df.format( (java.util.Date)this.startValue ) + andAnd + df.format( (java.util.Date)this.endValue );
            }
        }
        return this.startValue + andAnd + this.endValue;
    }

    /**
     * Surrounds a string with quotes and escapes any quotes contained with the input value.
     */
    private String quoteString( String text )
    {
        // Doubles each single quote: it's becomes 'it''s'. The i++ inside the substring call steps
        // past the inserted quote, so it is not doubled again.
        for( int i = 0; i < text.length(); i++ )
        {
            if( text.charAt( i ) == '\'' )
            {
                text = text.substring( 0, i ) + "'" + text.substring( i++ );
            }
        }
        return "'" + text + "'";
    }

    /**
     * Sends a format string for the node. Default implementation for this method is to return the result of the evaluate
     * method. Operators and Formulas will implement this.
     *
     * @param context the evaluate context
     * @param format SQL format
     * @return the value of the expression in the given context
     */
    @Override
    public String toFormulaString( EvalContext context, SqlDialect format, boolean toDisplay, boolean sqlExpression ) throws ReportException2
    {
        Object ub = this.endValue;

        // Only java.sql.Date ends move one day forward; an end of 0 ms becomes 86,400,000 ms. Time
        // and Timestamp ends are left as they are.
        if( this.endValue instanceof java.sql.Date )
        {
            // the end date is shifted by one day
            ub = new java.sql.Date( ((java.util.Date)this.endValue).getTime() + MILLIS_PER_DAY );
        }
        // Produces the two operands joined by AND. A null bound is passed to formatValue
        // unchanged.
        return FormulaConstant.formatValue( startValue, context, format ) + " AND "
            + FormulaConstant.formatValue( ub, context, format );
    }

    /**
     * Returns this node, a range needs no optimization.
     *
     * @param context the actual context
     * @return the optimized node
     * @throws ReportException2 if something went wrong
     */
    @Override
    public FormulaNode optimize( EvalContext context ) throws ReportException2
    {
        return this;
    }

    /**
     * Called to bind this node to his definitions. There is only one more time as loading.
     *
     * @param context the context
     */
    @Override
    public void bind( EvalContext context )
    {
        //nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof RangeValue) )
        {
            return false;
        }
        RangeValue other = (RangeValue)obj;
        // Compares both bounds, both inclusive flags and the unit. Null equals only null.
        if( (this.endValue != null) ? !this.endValue.equals( other.endValue ) : other.endValue != null )
        {
            return false;
        }
        if( (this.startValue != null) ? !this.startValue.equals( other.startValue ) : other.startValue != null )
        {
            return false;
        }
        boolean flag = this.endInclusive == other.endInclusive;
        if( !flag || this.startInclusive != other.startInclusive || ((this.unit == null) ? (other.unit != null) : !this.unit.equals( other.unit )) )
        {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        int result = (this.startValue != null) ? this.startValue.hashCode() : 0;
        result = 31 * result + ((this.endValue != null) ? this.endValue.hashCode() : 0);
        result = 31 * result + (this.startInclusive ? 1 : 0);
        result = 31 * result + (this.endInclusive ? 1 : 0);
        result = 31 * result + ((this.unit != null) ? this.unit.hashCode() : 0);
        return result;
    }

}
