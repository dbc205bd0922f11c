package com.inet.report;

import com.inet.report.biff.ValueFormatter;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.viewer.ParamValue;

import java.io.PrintWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A prompt field instance represents a user parameter of the report.
 */
public class PromptField extends ReportField implements SectionContainer {

    private static final long serialVersionUID = 1532099917556712684L;

    /** the edit mask that marks a password prompt field */
    final static String PASSWORD_MASK = "password"; //$NON-NLS-1$

    /** set when a value has been assigned to this prompt. Purely transient; not to be persisted */
    transient boolean valueSet;

    /**
     * used internally to suppress applying the default values as the prompt's value
     */
    static boolean defaultsSuppressed;

    /** if set, this prompt's default values are provided dynamically by this provider */
    private FieldProvider valueProvider;

    /**
     * Either null or non-empty, never an empty list. It is also null whenever valueProvider is
     * set.
     */
    private ArrayList<TypedValue> defaultValues;

    /**
     * The name of the stored procedure parameter this prompt is bound to, if applicable.
     */
    String sprocParameterName;

    /**
     * The table source this prompt is bound to, if applicable.
     */
    TableSource tableSource;

    /**
     * The text the viewer shows for this prompt.
     */
    String promptText;

    /** If true the user can enter a list of values */
    boolean allowMultipleValues;

    /**
     * if set to "0" (Discrete Value) the user can only enter one or more values. If set to "1" (Range) the user can
     * enter one ore more range values.
     */
    int discreteOrRangeType;

    /** The discrete values or the range's bounds have to lie inside the bounds defined by the fields minValue and maxValue. */
    boolean useRange;

    /** Smallest allowed value. Only to be set if <code>useRange</code> is true. */
    Object minValue;

    /** Biggest allowed value. Only to be set if <code>useRange</code> is true. */
    Object maxValue;

    /**
     * Edit mask for the value
     *
     * @nullable
     */
    String editMask = ""; //$NON-NLS-1$

    boolean ranged;

    int valueLength;

    boolean defaultEnabled;

    boolean visible;

    /** If true the user can edit this prompt's value */
    private boolean editable = true;// by default all Prompts is editable

    private boolean descriptionOnly;

    /**
     * The link id of this prompt
     *
     * @nullable
     */
    Integer linkId;

    int linkCount;

    /** The prompt's value */
    Object value;

    /** The formula node related to this PromptField */
    private FormulaNode formula;

    /** if the PromptField is a discrete type */
    public static final int DISCRETE_VALUE = 0;

    /** if the PromptField is a range type */
    public static final int DISCRETE_RANGE = 1;

    /** if the PromptField is a multiple-value type */
    public static final int DISCRETE_MULTIPLE_VALUES = 2;

    /**
     * parse key (used internally while reading) for the type of the default value being read
     */
    private static final String DEFAULT_VALUE_TYPE = "defaultvaluetype";

    /**
     * parse key (used internally while reading) for the formula text of the default value being read
     */
    private static final String DEFAULT_VALUE_FORMULA_TEXT = "defaultvalueformulatext";

    /**
     * parse key (used internally while reading) for the formula syntax of the default value being read
     */
    private static final String DEFAULT_VALUE_FORMULA_SYNTAX = "defaultvalueformulasyntax";

    /**
     * parse key (used internally while reading) for the description of the default value being read
     */
    private static final String DEFAULT_VALUE_DESCRIPTION = "defaultvaluedescription";

    /** marks a default value that is given as a formula */
    private static final String FORMULA = "formula";

    /** inner use only */
    PromptField( ReportEngine2 reportDef ) {
        type = 16; // prompt field
        this.reportDef = reportDef;
        editable = true;
        defaultEnabled = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setName( String newName ) {
        // The name is trimmed first, so " a " and "a" count as the same name, and a name of only
        // spaces is refused.
        if( newName != null ) {
            newName = newName.trim();
        }
        if( newName == null || newName.length() == 0 ) {
            throw new IllegalArgumentException( "The name of a prompt field cannot be empty" );
        } else if( newName.equals( name ) ) {
            // nothing to do
            return;
        } else if( newName.equalsIgnoreCase( name ) ) {
            // case only difference: no need to check if we are the only user of that name
            try {
                // A change only in letter case keeps a name this field already owns, so no
                // uniqueness check is needed.
                rename( newName );
            } catch( ReportException2 e ) {
                // A refused rename surfaces as an IllegalArgumentException that keeps the cause.
                throw new IllegalArgumentException( "Name not allowed", e );
            }
            return;
        } else {
            // Without a report definition the rename is skipped entirely and the old name stays.
            if( reportDef == null ) {
                return;
            }
            // The new name must not be used by any other name in the report's database.
            boolean used = reportDef.getReportOptions().hasFieldNamed( 16, newName );
            if( used ) {
                throw ArgumentExceptions.nameAlreadyExists( "PromptField", newName, null ); //$NON-NLS-1$
            }
            try {
                rename( newName );
            } catch( ReportException2 e ) {
                throw new IllegalArgumentException( "Name not allowed", e );
            }
        }
    }

    /**
     * Returns the text to be displayed with the prompt field's value. This text is used by a report viewer to describe
     * the use of this parameter.
     *
     * @see #getName()
     * @see #getCurrentValue
     * @see #getDescriptions
     * @return The prompt text used to display instead of the prompt parameter's name.
     */
    public final String getPromptText() {
        return promptText;
    }

    /**
     * Set the text to be displayed with the prompt field's value.
     *
     * @param promptText The prompt text to set.
     * @see #getPromptText
     * @see #getName
     */
    public final void setPromptText( String promptText ) {
        this.promptText = promptText;
    }

    /**
     * Get the current value of this prompt.
     *
     * @return The current value of this prompt; can be <code>null</code>.
     * @see #isValueSet()
     */
    public final Object getCurrentValue() {
        return getValue();
    }

    /**
     * Checks that the value lies inside the range given by minValue and maxValue if the range is used.
     */
    @SuppressWarnings("fallthrough")
    void checkRange( Object objValue ) throws ReportException2 {
        // Nothing is checked while the range is off or both bounds are null. In that case any
        // value passes, including ranges and arrays.
        if( !useRange || (minValue == null && maxValue == null) ) {
            return;
        }

        // check for arrays
        if( objValue instanceof RangeValue ) {
            // check both values
            RangeValue range = (RangeValue)objValue;
            // Each end of a range is checked on its own against the same bounds.
            checkRange( range.getStartValue() );
            checkRange( range.getEndValue() );
            return;
        }
        // Arrays are checked element by element, so an empty array always passes.
        if( objValue instanceof Object[] ) {
            for( int i = 0; i < ((Object[])objValue).length; i++ ) {
                // check all values
                checkRange( ((Object[])objValue)[i] );
            }
            return;
        }

        switch( getBaseValueType() ) {
            case 11 : // string: the length has to lie inside the range
                if( objValue instanceof String ) {
                    // Bounds on a string prompt limit its length. With minValue 2 and maxValue 5,
                    // "abc" passes and "a" does not. A string that fails here falls through into
                    // the number case, is not a Number there, and so reaches the error below.
                    if( (minValue == null || ((String)objValue).length() >= ((Number)minValue).doubleValue()) && (maxValue == null || ((String)objValue).length() <= ((Number)maxValue).doubleValue()) ) {
                        return;
                    }
                }
                /* fall-through */
            case 6 :
            case 7 : // number and currency
                if( objValue instanceof Number ) {
                    if( (minValue == null || ((Number)objValue).doubleValue() >= ((Number)minValue).doubleValue())
                        && (maxValue == null || ((Number)objValue).doubleValue() <= ((Number)maxValue).doubleValue()) ) {
                        return;
                    }
                }
                break;
            // Boolean values pass without any check.
            case 8 : // boolean
                return;
            case 9 :
                /* fall-through */
            case 10 :
                /* fall-through */
            case 15 : // date, time and datetime
                if( objValue instanceof Date ) {
                    Date dateValue = (Date)objValue;
                    // A date fails only when it lies before minValue or after maxValue. A value
                    // equal to either bound passes, so both bounds are inclusive.
                    if( (minValue != null && !((Date)minValue).before( dateValue ) && !minValue.equals( dateValue ))
                        || (maxValue != null && !((Date)maxValue).after( dateValue ) && !maxValue.equals( dateValue )) ) {
                        break;
                    }
                    return;
                }
                break;
            // An unknown base type has no accepted value, so it always ends in the error below
            // once a bound is set.
            default :
                break;
        }
        // Every failing path ends here with the same error code; only the message depends on the
        // type.
        int id = ErrorCode.valueNoBetweenMinMax.getCode();
        String msg;
        switch( getBaseValueType() ) {
            case 6 :
            case 7 :
            case 9 :
            case 10 :
            case 11 :
            case 15 :
                msg = Messages.getMsg( "valueNoBetweenMinMax", new Object[]{minValue, maxValue, name} );
                break;
            case 8 :
                msg = "Range limitations for ranges with boolean type make no sense.";
                break;
            default :
                msg = "Unknown value type for prompt " + name;
                break;
        }
        throw new PromptRequestException( msg, id, ReportEngine.buildReportFields( reportDef ) );
    }

    /**
     * Set the current value of the prompt. The value must be valid for the prompt's type and meet the requested
     * attributes. It is allowed to set an array of values if the prompt's attribute "allowMultipleValues" is set.
     *
     * @param value The new value.
     * @see #isValueSet
     * @see #getCurrentValue
     */
    public final void assignValue( Object value ) throws ReportException2 {
        // null clears the value
        if( value == null ) {
            // Null is stored and still counts as set, so isValueSet() becomes true while
            // getValueCount() returns 0.
            this.value = value;
            valueSet = true;
            return;
        } else if( value instanceof ParamValue ) {
            // A ParamValue is not stored here. Its formatted text, prefixed with "formula:", goes
            // to the engine through setFormulaText, and valueSet is not touched.
            setFormulaText( FORMULA + ':' + ((ParamValue)value).formatValue() );
            return;
        }
        // With multiple values allowed, the value must be an Object[]. A single value, even a
        // RangeValue, is refused. An empty array is accepted.
        if( allowMultipleValues ) {
            Object[] arrayValue;
            if( !(value instanceof Object[]) ) {
                Object[] args = new Object[]{String.valueOf( allowMultipleValues )};
                throw ReportExceptions.create( ErrorCode.WrongMultipleDiscreteValue, args );
            } else {
                arrayValue = (Object[])value;
            }
            // Every element must match the value type. DISCRETE_VALUE allows only plain elements,
            // DISCRETE_RANGE only RangeValue elements, and DISCRETE_MULTIPLE_VALUES takes both.
            for( int i = 0; i < arrayValue.length; i++ ) {
                checkValueType( arrayValue[i], valueType, name, getValueTypeName() );
                if( arrayValue[i] instanceof RangeValue ) {
                    if( discreteOrRangeType == DISCRETE_VALUE ) {
                        Object[] args = new Object[]{String.valueOf( discreteOrRangeType )};
                        throw ReportExceptions.create( ErrorCode.WrongRangeValue, args );
                    }
                    checkRange( arrayValue[i] );
                } else {
                    if( discreteOrRangeType == DISCRETE_RANGE ) {
                        Object[] args = new Object[]{String.valueOf( discreteOrRangeType )};
                        throw ReportExceptions.create( ErrorCode.WrongRangeValue, args );
                    }
                    checkRange( arrayValue[i] );
                }
            }
            // we're still here, set value
            valueSet = true;
            // The array is stored as passed, so later changes the caller makes to it show through.
            this.value = value;
        } else { // no MultipleDiscreteValues
            // Without multiple values, DISCRETE_VALUE needs exactly one plain value, neither an
            // array nor a range.
            if( discreteOrRangeType == DISCRETE_VALUE ) {
                if( value instanceof Object[] || value instanceof RangeValue ) {
                    Object[] args = new Object[]{"Object"};
                    getDiscreteOrRangeType();
                    throw ReportExceptions.create( ErrorCode.WrongDiscreteValue, args );
                }
                checkValueType( value, valueType, name, getValueTypeName() );
                if( useRange ) {
                    checkRange( value );
                }
                valueSet = true;
                this.value = value;
            } else if( discreteOrRangeType == DISCRETE_RANGE ) {
                // Without multiple values, DISCRETE_RANGE needs exactly one RangeValue.
                if( !(value instanceof RangeValue) ) {
                    Object[] args = new Object[]{"FormulaRange"};
                    throw ReportExceptions.create( ErrorCode.WrongDiscreteValue, args );
                }
                checkValueType( value, valueType, name, getValueTypeName() );
                if( useRange ) {
                    checkRange( value );
                }
                valueSet = true;
                this.value = value;
            } else if( discreteOrRangeType == DISCRETE_MULTIPLE_VALUES ) {
                Object[] args = new Object[]{String.valueOf( allowMultipleValues )};
                throw ReportExceptions.create( ErrorCode.WrongMultipleDiscreteValue, args );
            }
        }
    }

    /**
     * Set the prompt's value from an expression representing the value.
     *
     * @param expr The new value's expression as string.
     */
    public void setFormulaText( String expr ) throws ReportException2 {
        // Needs reportDef to be set; the engine parses the expression and applies the result to
        // this prompt.
        reportDef.getEngine().applyPromptValue( this, expr );
    }

    /**
     * Get the base type of the value for this parameter, without the multiple-values and range bits.
     *
     * @return Actual value type, or -1 if the type is unsupported.
     */
    public final int getBaseValueType() {
        // -1 marks an unsupported type and is passed through unchanged.
        if( valueType == -1 ) {
            return valueType;
        }
        // For example, 134 (128 + number 6) gives 6, and 395 (256 + 128 + string 11) gives 11.
        return valueType % 128;
    }

    /**
     * Sets the field's value type and clears the range bounds.
     *
     * @param valueType the new value type
     * @throws IllegalArgumentException if the type is illegal.
     */
    public final void setValueType2( int valueType ) {
        // Setting the current type again returns early and keeps minValue and maxValue.
        if( this.valueType == valueType ) {
            return;
        }
        this.valueType = valueType;
        // Old bounds are dropped, because setRange accepts only bounds that match the type.
        minValue = null;
        maxValue = null;
        // Only the base part is validated; the flag bits are stored as given.
        if( valueType % 128 == 6
            || valueType % 128 == -1
            || valueType % 128 == 7
            || valueType % 128 == 8
            || valueType % 128 == 9
            || valueType % 128 == 10
            || valueType % 128 == 15
            || valueType % 128 == 11
            || valueType % 128 == 14 ) {
            reportDef.getReportOptions().fireFieldChanged( this, 2 );
            return;
        }
        throw new IllegalArgumentException( "illegal prompt value type " + valueType + "! Must be one of the Field value type constants!" );
    }

    /**
     * Sets the range state, i.e. whether or not to check if value is between minimum and maximum value. Values must be
     * within this range. If <code>enabled</code> it is possible to edit the minimum and maximum values.
     *
     * @param setRange <code>true</code> if values must be within the range; <code>false</code> otherwise.
     * @see #getMinValue
     * @see #setMinValue
     * @see #getMaxValue
     * @see #setMaxValue
     */
    public final void setUseRange( boolean setRange ) {
        this.useRange = setRange;
    }

    /**
     * Return whether or not a range check is enforced. The <code>minValue</code> and
     * <code>maxValue</code> are ignored if this is <code>false</code>, i.e. not checked.
     *
     * @return <code>True</code> if the prompt's value should be within the <code>minValue</code> and
     *         <code>maxValue</code>.
     * @see #getMinValue
     * @see #setMinValue
     * @see #getMaxValue
     * @see #setMaxValue
     */
    public final boolean isUseRange() {
        return useRange;
    }

    /**
     * setDescriptionOnly
     *
     * @param b boolean
     */
    public final void setDescriptionOnly( boolean b ) {
        descriptionOnly = b;
    }

    /**
     * isDescriptionOnly
     *
     * @return boolean
     */
    public final boolean isDescriptionOnly() {
        return descriptionOnly;
    }

    /**
     * Set if the prompt can be changed by report viewer or by the user.
     *
     * @param b <code>True</code> to allow changes.
     */
    public final void setEditable( boolean b ) {
        // A password field must stay editable; every other field may become read-only.
        if( !b && isPassword() ) {
            throw new UnsupportedOperationException( "password fields must be editable!" );
        } else
            editable = b;
    }

    /**
     * Returns whether users should be able to edit this prompt.
     *
     * @return <code>True</code> if the value can be changed.
     * @see #getDescriptions
     * @see #getDefaultValueCount()
     * @see #getDefaultValue(int)
     */
    public final boolean isEditable() {
        return editable;
    }

    /**
     * Returns whether a value has been assigned to this prompt.
     *
     * @return <code>True</code> if a value has been assigned.
     */
    public boolean isValueSet() {
        return valueSet;
    }

    /**
     * Returns whether this is a password prompt field
     *
     * @return <code>True</code> if this field have the
     *            <code>PASSWORD_MASK</code>.
     */
    public final boolean isPassword() {
        return PASSWORD_MASK.equals( editMask );
    }

    /**
     * Sets whether this is a password prompt field. If <code>true</code> then the field is also editable.
     *
     * @param b <code>True</code> to make it a password prompt.
     */
    public final void setPassword( boolean b ) {
        if( b ) {
            // The mask is set first, so isPassword() is true for the following calls. Each of them
            // puts the field into the state that the password checks demand.
            editMask = PASSWORD_MASK;
            // Passing null also drops any dynamic value provider.
            setDefaultValues( (TypedValue[])null );
            setEditable( true );
            setAllowMultipleValues( false );
            setDiscreteOrRangeType( DISCRETE_VALUE );
        } else {
            // Turning the password off only clears the mask; all other settings stay as they are.
            editMask = ""; //$NON-NLS-1$
        }
    }

    /**
     * Sets the prompt's discrete type (value versus range).
     *
     * @param type the discrete type. Must be one of:
     *            <ul>
     *            <li><code>DISCRETE_VALUE</code> - default type: one of the field's values;</li>
     *            <li><code>DISCRETE_RANGE</code> - values can have a range;</li>
     *            <li><code>DISCRETE_MULTIPLE_VALUES</code> - values can be a multiple of discrete values.</li>
     *            </ul>
     */
    public void setDiscreteOrRangeType( int type ) throws IllegalArgumentException {
        // The password check comes before the bounds check, so a password field refuses even an
        // invalid type with UnsupportedOperationException.
        if( type != DISCRETE_VALUE && isPassword() ) {
            throw new UnsupportedOperationException( "A password field must have the discrete type DISCRETE_VALUE" );
        }
        if( type < DISCRETE_VALUE || type > DISCRETE_MULTIPLE_VALUES ) {
            throw ArgumentExceptions.invalidIntArgument( type, "DiscreteOrRangeType", ErrorCode.outOfRange2 );
        }
        discreteOrRangeType = type;
    }

    /**
     * Gets the prompt's discrete type (value versus range).
     *
     * @return the discrete type of this prompt. One of:
     *         <ul>
     *         <li><code>DISCRETE_VALUE</code> - default type: one of the field's values;</li>
     *         <li><code>DISCRETE_RANGE</code> - values can have a range;</li>
     *         <li><code>DISCRETE_MULTIPLE_VALUES</code> - values can be a multiple of discrete values.</li>
     *         </ul>
     */
    public int getDiscreteOrRangeType() {
        return discreteOrRangeType;
    }

    /**
     * Sets whether a multiple selection shall be allowed.
     * <p>
     * If <code>allow</code>, the prompt's value is an array of values.
     * </p>
     *
     * @param allow <code>True</code> to allow selections of multiple values.
     */
    public void setAllowMultipleValues( boolean allow ) {
        // Multiple values are refused for password fields.
        if( isPassword() && allow ) {
            throw new UnsupportedOperationException( "Password Fields can not be set to allow multiple values." );
        }
        allowMultipleValues = allow;
    }

    /**
     * Get the settings for multiple selection.
     *
     * @return <code>True</code> if multiple selections should be allowed.
     */
    public boolean isAllowMultipleValues() {
        return allowMultipleValues;
    }

    /**
     * Get the number of values that are assigned to this prompt.
     *
     * @return 0 for a NULL value; otherwise actual number of values.
     */
    public int getValueCount() {
        // For example, null gives 0, an array of three gives 3, and a single RangeValue gives 1.
        if( getValue() == null ) {
            return 0;
        } else if( getValue() instanceof Object[] ) {
            return ((Object[])getValue()).length;
        } else {
            return 1;
        }
    }

    /**
     * Sets the range's start. The range is only used if <code>useRange</code> is set to <code>true</code>.
     *
     * @param min The new value for the range's start; <code>null</code> removes the start.
     * @throws IllegalStateException If range is disabled.
     * @see #getMinValue()
     * @see #setUseRange(boolean)
     * @see #setMaxValue(Object)
     */
    public void setMinValue( Object min ) throws ReportException2 {
        if( !useRange ) {
            throw new IllegalStateException( "Range is disabled" );
        }
        // Null clears the start directly, without setRange, so clearing works for every type, even
        // boolean.
        if( min == null ) {
            this.minValue = null;
            return;
        }
        // Goes through setRange so the new start is validated against the current maxValue. A
        // start of 10 with a top of 5 fails with MaxLessThanMin and leaves both bounds unchanged.
        setRange( min, maxValue );
    }

    /**
     * Sets the range's top. The range is only used if <code>setUseRange</code> was called with <code>true</code>.
     *
     * @param max The new value for the top; <code>null</code> removes the top.
     * @throws IllegalStateException If range is disabled.
     * @see #getMaxValue()
     * @see #setUseRange(boolean)
     * @see #setMinValue(Object)
     */
    public void setMaxValue( Object max ) throws ReportException2 {
        if( !useRange ) {
            throw new IllegalStateException( "Range is disabled" );
        }
        if( max == null ) {
            this.maxValue = null;
            return;
        }
        // Goes through setRange so the new top is validated against the current minValue.
        setRange( minValue, max );
    }

    /**
     * setRange tries to set a new range.
     *
     * @param min The field's new minimum Value.
     * @param max The field's new maximum Value.
     * @throws ReportException2 if the range is disabled or the bounds are not valid for the value type
     */
    @SuppressWarnings("fallthrough")
    public void setRange( Object min, Object max ) throws ReportException2 {
        // Every change is refused while the range is disabled, so setUseRange(true) must come
        // first.
        if( !useRange ) {
            Object[] args = new Object[]{};
            throw ReportExceptions.create( ErrorCode.disabledRange, args );
        }

        switch( getBaseValueType() ) {
            // For strings the bounds are lengths, so each one must be a non-negative whole number.
            case 11 : // string: the bounds limit the length
                if( min instanceof Number ) {
                    double value = ((Number)min).doubleValue();

                    if( value < 0 ) {
                        Object[] args = new Object[]{min};
                        throw ReportExceptions.create( ErrorCode.MinNegativeForString, args );
                    }

                    // A fraction is detected by its remainder after flooring; for example, 2.5 -
                    // 2.0 = 0.5 > 0 is refused.
                    if( value - Math.floor( value ) > 0 ) {

                        Object[] args = new Object[]{min};
                        throw ReportExceptions.create( ErrorCode.StringLimitIsFractional, args );
                    }
                }
                if( max instanceof Number ) {
                    double value = ((Number)max).doubleValue();

                    if( value < 0 ) {

                        Object[] args = new Object[]{max};
                        throw ReportExceptions.create( ErrorCode.MaxNegativeForString, args );
                    }

                    if( value - Math.floor( value ) > 0 ) {
                        Object[] args = new Object[]{max};
                        throw ReportExceptions.create( ErrorCode.StringLimitIsFractional, args );
                    }
                }

                // deliberately the case String and case NUMBER have the same processing
                // if max and min are Number

            case 6 :
            case 7 : // number and currency

                // Equal bounds are accepted; only a start greater than the top fails. Either bound
                // may be null. A non-Number bound, such as the String "5", is refused.
                if( min instanceof Number && max instanceof Number ) {
                    if( ((Number)min).doubleValue() > ((Number)max).doubleValue() ) {
                        Object[] args = new Object[]{max, min};
                        throw ReportExceptions.create( ErrorCode.MaxLessThanMin, args );
                    }
                } else if( (min == null && max instanceof Number) || (min instanceof Number && max == null) || (min == null && max == null) ) {
                    // NULL is allowed, too
                } else {
                    // non-number
                    Object[] args = new Object[]{};
                    throw ReportExceptions.create( ErrorCode.MinMaxNotNumber, args );
                }
                // minimum and maximum are in correct order
                minValue = min;
                maxValue = max;
                break;
            // Boolean prompts cannot have range bounds at all.
            case 8 : { // boolean
                Object[] args = new Object[]{};
                throw ReportExceptions.create( ErrorCode.rangeOnBoolean, args );
            }
            case 9 : // date
                // Date bounds must be java.sql.Date. A Timestamp or a plain java.util.Date is
                // refused here, although checkValueType accepts any Date as a value.
                if( min instanceof java.sql.Date && max instanceof java.sql.Date ) {
                    if( ((java.sql.Date)min).getTime() > ((java.sql.Date)max).getTime() ) {
                        Object[] args = new Object[]{min, max};
                        throw ReportExceptions.create( ErrorCode.MaxLessThanMin, args );
                    }
                } else if( (min == null && max instanceof java.sql.Date) || (min instanceof java.sql.Date && max == null) || (min == null && max == null) ) {
                    // NULL is allowed, too
                } else {
                    Object[] args = new Object[]{};
                    throw ReportExceptions.create( ErrorCode.noDateInstance, args );
                }
                minValue = min;
                maxValue = max;
                break;
            case 10 : // time
                // Time bounds must be java.sql.Time.
                if( min instanceof Time && max instanceof Time ) {
                    if( ((Time)min).getTime() > ((Time)max).getTime() ) {
                        Object[] args = new Object[]{min, max};
                        throw ReportExceptions.create( ErrorCode.MaxLessThanMin, args );
                    }
                } else if( (min == null && max instanceof Time) || (min instanceof Time && max == null) || (min == null && max == null) ) {
                    // NULL is allowed, too
                } else {
                    // non-time
                    Object[] args = new Object[]{};
                    throw ReportExceptions.create( ErrorCode.noTimeInstance, args );
                }
                minValue = min;
                maxValue = max;
                break;
            case 15 : // datetime
                // Datetime bounds must be java.sql.Timestamp.
                if( min instanceof Timestamp && max instanceof Timestamp ) {
                    if( ((Timestamp)min).getTime() > ((Timestamp)max).getTime() ) {
                        Object[] args = new Object[]{min, max};
                        throw ReportExceptions.create( ErrorCode.MaxLessThanMin, args );
                    }
                } else if( (min == null && max instanceof Timestamp) || (min instanceof Timestamp && max == null) || (min == null && max == null) ) {
                    // NULL is allowed, too
                } else {
                    // non-timestamp
                    Object[] args = new Object[]{};
                    throw ReportExceptions.create( ErrorCode.noTimeStampInstance, args );
                }
                minValue = min;
                maxValue = max;
                break;
            default :
                // This covers every other base type, including -1 and binary.
                Object[] args = new Object[]{name};
                throw ReportExceptions.create( ErrorCode.wrongPromptType, args );
        }
    }

    /**
     * Get the currently set range's start for this field. A range's start is only valid if <code>isUseRange</code>
     * returns <code>true</code>.
     *
     * @return The currently set range's start.
     * @see #isUseRange
     * @see #setRange
     */
    @SuppressWarnings("fallthrough")
    public Object getMinValue() throws ReportException2 {
        // Unlike clearing a bound, reading one throws while the range is disabled and for boolean
        // prompts. Callers therefore test isUseRange() first.
        if( !useRange ) {
            Object[] args = new Object[]{};
            throw ReportExceptions.create( ErrorCode.disabledRange, args );
        }
        switch( getBaseValueType() ) {
            case 6 :
            case 7 :
            case 11 :
                return minValue; // NULL is a legal value, too

            case 8 : {
                Object[] args = new Object[]{};
                throw ReportExceptions.create( ErrorCode.rangeOnBoolean, args );
            }
            case 9 : // NULL is a legal value, too
                return minValue;
            case 10 :
                return minValue; // NULL is a legal value, too
            case 15 :
                return minValue; // NULL is a legal value, too
            default :
                Object[] args = new Object[]{name};
                throw ReportExceptions.create( ErrorCode.wrongPromptType, args );
        }
    }

    /**
     * Get the currently set range's top for this field. A range's top is only valid if <code>isUseRange</code>
     * returns <code>true</code>.
     *
     * @return The currently set's range's top.
     * @see #isUseRange
     * @see #setRange
     */
    @SuppressWarnings("fallthrough")
    public Object getMaxValue() throws ReportException2 {
        if( !useRange ) {
            Object[] args = new Object[]{};
            throw ReportExceptions.create( ErrorCode.disabledRange, args );
        }
        switch( getBaseValueType() ) {
            case 6 :
            case 7 :
            case 11 :
                return maxValue; // NULL is a legal value, too

            case 8 : {
                Object[] args = new Object[]{};
                throw ReportExceptions.create( ErrorCode.rangeOnBoolean, args );
            }
            case 9 : // NULL is a legal value, too
                return maxValue;
            case 10 :
                return maxValue; // NULL is a legal value, too
            case 15 :
                return maxValue; // NULL is a legal value, too
            default :
                Object[] args = new Object[]{name};
                throw ReportExceptions.create( ErrorCode.wrongPromptType, args );
        }
    }

    /**
     * Sets the descriptions of the default values. The number of descriptions has to be equal to the number of defined
     * values.
     *
     * @param descriptions The new descriptions string array. The number of descriptions has to be equal to the number
     *            of defined values. Is not allowed to be <code>null</code>! But unused descriptions can be set to
     *            "".
     */
    public void setDescriptions( String[] descriptions ) {
        if( descriptions == null ) {
            throw new NullPointerException( "description array is null" );
        }
        int count = getDefaultValueCount();
        // With a value provider the static count is 0, so only an empty array is accepted.
        if( count != descriptions.length ) {
            throw new IllegalArgumentException( "description array's length(" + descriptions.length + ") does not match default value count (" + count + ")" );
        }
        for( int i = 0; i < descriptions.length; i++ ) {
            String description = descriptions[i];
            TypedValue value = getDefaultValue( i );
            // Descriptions are stored on the existing TypedValue objects, so getDefaultValues()
            // sees them too.
            value.setDescription( description );
        }
    }

    /**
     * Returns the descriptions of the default values as a string array.
     *
     * @return An array of descriptions; can be empty but never <code>null</code>.
     */
    public String[] getDescriptions() {
        // A provider takes precedence, and its descriptions come in the same order as its values.
        if( valueProvider != null ) {
            TypedValue[] fields = valueProvider.getFields();
            String[] desc = new String[fields.length];
            for( int i = 0; i < fields.length; i++ ) {
                desc[i] = fields[i].getDescription();
            }
            return desc;
        }
        // Returns an empty array, never null.
        if( defaultValues == null ) {
            return new String[0];
        }
        String[] result = new String[getDefaultValueCount()];
        for( int i = 0; i < getDefaultValueCount(); i++ ) {
            result[i] = getDefaultValue( i ).getDescription();
        }
        return result;
    }

    /*===============================================================================
     Interface implementation
     ===============================================================================*/
    /**
     * @exclude
     * @param count the number of elements in the array.
     * @return An array of <code>ReportField</code> of size count.
     */
    @Override
    ReportField[] getChildren( int count ) {
        return new PromptField[count];
    }

    /**
     * Assigns the default values as the prompt's value, unless applying them is suppressed or there are none.
     */
    void applyDefaultValues() throws ReportException2 {
        // The value is cleared first, even when applying is suppressed or there are no defaults.
        // valueSet is not touched.
        value = null;
        int count = getDefaultValueCount();
        // defaultsSuppressed is static, so it affects every prompt at once.
        if( defaultsSuppressed || defaultValues == null || count == 0 ) {
            return;
        } else if( allowMultipleValues ) {
            ArrayList<Object> interFace = new ArrayList<Object>();
            for( int i = 0; i < count; i++ ) {
                Object valueData = getDefaultValue( i ).getValue();
                // A range prompt collects only RangeValue defaults; every other type takes all
                // defaults.
                if( valueData instanceof RangeValue || getDiscreteOrRangeType() != DISCRETE_RANGE ) {
                    // only range values are taken for a range prompt
                    interFace.add( valueData );
                }
            }
            // Goes through assignValue, so all type and range checks apply, and a failing check
            // throws.
            assignValue( interFace.toArray() );
        } else if( getDiscreteOrRangeType() != DISCRETE_VALUE ) {
            // Each range default is assigned in turn, so the last one wins. For example, defaults
            // 5, [1..3] and [4..9] leave [4..9]. Without any range default the value stays null.
            for( int i = 0; i < count; i++ ) {
                Object valueData = getDefaultValue( i ).getValue();
                if( valueData instanceof RangeValue ) {
                    assignValue( valueData );
                    // don't break!
                }
            }
        } else {
            // A discrete prompt takes only the first default.
            assignValue( getDefaultValue( 0 ).getValue() );
        }
    }

    /**
     * Set the field's value type. If the multiple-values bit (256) is set, multiple values are allowed; if the range
     * bit (128) is set, the prompt becomes a range prompt. Both bits are removed from the stored type.
     *
     * @param type the value type
     */
    @Override
    public void setValueType( int type ) {
        // The flag bits are turned into settings and removed before the base type is stored. For
        // example, 395 yields multiple values, DISCRETE_RANGE and stored type 11. On a password
        // field the setters below throw before anything is stored.
        if( ValueFormatter.hasBit256( type ) ) {
            // XOR here only clears the bit, because the check above proved it is set.
            type ^= 0x100;
            setAllowMultipleValues( true );
        }
        if( ValueFormatter.hasBit128( type ) ) {
            type ^= 0x80;
            setDiscreteOrRangeType( DISCRETE_RANGE );
        }
        super.setValueType( type );
    }

    /**
     * Get the value field's type, including the multiple-values bit (256) and the range bit (128) if applicable.
     *
     * @return The value field's value type.
     */
    @Override
    public int getValueType() {
        // Rebuilds the flag bits from the current settings. For example, string 11 with multiple
        // values and a range type gives 11 + 256 + 128 = 395.
        int rst = valueType;
        if( rst == -1 ) {
            return rst;
        } else {
            if( allowMultipleValues && !ValueFormatter.hasBit256( rst ) ) {
                rst += 256;
            }
            // DISCRETE_MULTIPLE_VALUES also adds 128, since only DISCRETE_VALUE leaves the bit
            // off. Read back through setValueType, such a type comes back as DISCRETE_RANGE.
            if( discreteOrRangeType != DISCRETE_VALUE && !ValueFormatter.hasBit128( rst ) ) {
                rst += 128;
            }
            return rst;
        }
    }

    /**
     * Output a string representation of this Value Definition.
     *
     * @return the string representation.
     */
    @Override
    public String paramString() {
        StringBuilder rst = new StringBuilder( super.toString() );
        rst.append( "\n\tText: " ).append( promptText ); //$NON-NLS-1$
        rst.append( "\n\tType: " ).append( valueType ); //$NON-NLS-1$
        rst.append( "\n\tValue:" ).append( getValue() ); //$NON-NLS-1$
        rst.append( "\n\tLink: " ).append( linkId ); //$NON-NLS-1$
        return rst.toString();
    }

    /*===============================================================================
     Instance code
     ===============================================================================*/

    /**
     * Obtain the current value of the prompt field as string using a formatter based on that field's type.
     *
     * @return The field's formatted value.
     */
    public String getValueAsString() {
        return ValueFormatter.formatOrDefault( value, valueType );
    }

    /**
     * Sets the dynamic provider of this prompt's default values. Setting a provider removes the static default values.
     *
     * @param provider the dynamic value provider, or <code>null</code> for none.
     * @throws IllegalArgumentException if the provider would create a circular dependency.
     */
    public void setValueProvider( FieldProvider provider ) {
        // check for circular references
        if( provider instanceof CascadingPrompt && isCircular( (CascadingPrompt)provider ) ) {
            // The check runs before any state changes, so a refused provider leaves the prompt
            // untouched.
            throw new IllegalArgumentException( "Circular dependency: this prompt is already an ancestor of the prompt being set as parent!" );
        }
        // exit() and then enter() unregister the old dependencies and register the new ones, such
        // as the cascading parent.
        valueProvider = provider;
        // take care of propagating any changes
        exit();
        enter();
        // A provider and static defaults never coexist. A non-null provider drops the static
        // defaults, while null keeps them.
        if( provider != null ) {
            defaultValues = null;
        }
    }

    /**
     * Walks up the chain of cascading parents, starting from the new provider's parent. For
     * example, if the new provider's parent is B and B cascades from this prompt, the walk meets
     * this prompt at its second step and reports a cycle.
     */
    private boolean isCircular( CascadingPrompt provider ) {
        PromptField parent = provider.getParentField();
        ArrayList<PromptField> parents = new ArrayList<PromptField>();

        // walk up the parents; a prompt seen twice means a cycle
        while( !parents.contains( parent ) ) {
            parents.add( parent );
            if( parent == this ) {
                return true;
            }
            FieldProvider dynamic = parent.getValueProvider();
            if( dynamic instanceof CascadingPrompt ) {
                CascadingPrompt cascadingPrompt = (CascadingPrompt)dynamic;
                parent = cascadingPrompt.getParentField();
            } else {
                // The chain ends at a prompt whose provider is not cascading, so there is no
                // cycle.
                return false;
            }
        }
        // A loop that never passes through this prompt is also reported as circular, which ends
        // the walk.
        return true;
    }

    /**
     * @return the dynamic value provider, or <code>null</code> if there is none for this prompt.
     * @see #setValueProvider(FieldProvider)
     */
    public FieldProvider getValueProvider() {
        return valueProvider;
    }

    /**
     * Returns the default values of this prompt. If a value provider is set, its values are returned.
     *
     * @return the default values defined for this prompt, or <code>null</code> if there are none.
     * @see #setDefaultValues(TypedValue[])
     * @see #getDefaultValueCount()
     */
    public TypedValue[] getDefaultValues() {
        if( valueProvider != null ) {
            TypedValue[] values = valueProvider.getFields();
            for( TypedValue value : values ) {
                // One value of the wrong type makes the whole result empty; the problem is only
                // logged.
                if( !TypedValue.isValidForType( value.getValue(), valueType ) ) {
                    ReportHelper.error( "dynamic default values were not the correct type: " + value.getValue().getClass().getCanonicalName() + " for value type "
                        + getValueTypeName() );
                    return new TypedValue[0];
                }
            }
            // When a DynamicPrompt returns exactly 1000 values, the prompt is made editable again.
            // Reading the defaults can therefore change isEditable().
            if( valueProvider instanceof DynamicPrompt && values.length == 1000 ) {
                // reset the prompt as editable so users can update value
                setEditable( true );
            }
            return values;
        } else if( defaultValues == null ) {
            // Returns null, not an empty array, when there are no defaults; getDescriptions()
            // returns an empty array instead.
            return null;
        } else {
            // Each call returns a new array, but the TypedValue objects are shared with the list.
            return defaultValues.toArray( new TypedValue[0] );
        }
    }

    /**
     * @see #getDefaultValues()
     */
    public void setDefaultValues( TypedValue[] defaultValues ) {
        // The field references of the old formula defaults are released before the list is
        // replaced.
        if( this.defaultValues != null ) {
            for( int i = 0; i < this.defaultValues.size(); i++ ) {
                Object object = this.defaultValues.get( i );
                if( object instanceof FormulaDefaultValue ) {
                    PropertyFormula formtula = ((FormulaDefaultValue)object).getFormula();
                    PropertyFormula.clearField( formtula );
                }
            }
        }
        // Null, an empty array or a null first element clears both the static defaults and the
        // provider. The password check is not reached on this path, so setPassword can use it to
        // clear the defaults.
        if( defaultValues == null || defaultValues.length == 0 || defaultValues[0] == null ) {
            this.defaultValues = null;
            this.valueProvider = null;
            return;
        } else {
            if( isPassword() ) {
                throw new UnsupportedOperationException( "A password field can not have default values" );
            }
            // All plain values are range-checked before the list is touched. Formula defaults are
            // not checked here.
            for( int i = 0; i < defaultValues.length; i++ ) {
                if( !(defaultValues[i] instanceof FormulaDefaultValue) ) {
                    try {
                        checkRange( defaultValues[i].getValue() );
                    } catch( ReportException2 e ) {
                        throw new IllegalArgumentException( "The default value '" + defaultValues[i].getValue() + "' is not in the allowed value range." );
                    }
                }
            }
            this.defaultValues = new ArrayList<TypedValue>();
            valueProvider = null; // if static values are set, then get rid of the dynamic value provider
            this.defaultValues.clear();
            for( int i = 0; i < defaultValues.length; i++ ) {
                TypedValue value = defaultValues[i];
                this.defaultValues.add( value );
            }
            // May assign the new defaults as the value. exit() and then enter() re-register the
            // formula defaults with this prompt.
            refreshDefaultValues();
            exit();
            enter();
            return;
        }

    }

    public String getDefaultValueText() {
        TypedValue[] defaultValues = getDefaultValues();
        // Returns an empty string when there are no defaults. With a provider, the provider's
        // values are formatted.
        if( defaultValues == null ) {
            return "";
        }
        return ValueFormatter.format( defaultValues, valueType );
    }

    /**
     * Add the supplied default value to the list of default values for this prompt.
     *
     * @param value the new value to use as a default.
     * @see #removeDefaultValue(int)
     * @see #getDefaultValueCount()
     * @see #getDefaultValue(int)
     */
    public void addDefaultValue( TypedValue value ) {
        // The new default may be assigned as the value right away.
        appendDefaultValue( value );
        refreshDefaultValues();
    }

    /**
     * Assigns the default values as the prompt's value if the report has an id or the config option for the prompt
     * behavior is set to "TAKE_VALUE_FROM_DEFAULT_VALUES".
     */
    private void refreshDefaultValues() {
        String promptBehavior = ReportEnvironment.config.get( ConfigProperty.promptBehavior.getKey() );
        // Defaults become the value only for a report with an id above 0, or when the config asks
        // for it. The config is read again on every call.
        if( (reportDef != null && reportDef.id > 0)
            || (promptBehavior != null && promptBehavior.equalsIgnoreCase( "TAKE_VALUE_FROM_DEFAULT_VALUES" )) ) {
            try {
                applyDefaultValues();
            } catch( ReportException2 re ) {
                ReportHelper.printStackTrace( re );
                // Turns the checked error into an unchecked one, so public setters like
                // addDefaultValue can throw it.
                throw new IllegalArgumentException( "could not set default value as prompt's value:" + re.getMessage() );
            }
        }
    }

    private void appendDefaultValue( TypedValue value ) {
        // no default values for password field
        if( isPassword() ) {
            throw new UnsupportedOperationException( "Password prompts can not have default values." );
        }
        try {
            checkRange( value.getValue() );
        } catch( ReportException2 e ) {
            try {
                throw new IllegalArgumentException( "default value (" + value.getValue() + ") was not in the allowed range (" + getMinValue() + " to " + getMaxValue()
                    + ")." );
            } catch( ReportException2 e1 ) {
                ReportHelper.printStackTrace( e1 );
            }
        }
        // The list is created on first use.
        if( defaultValues == null ) {
            defaultValues = new ArrayList<TypedValue>();
        }
        // Adding a static default drops any dynamic provider, so the two stay exclusive.
        if( valueProvider != null ) {
            // if adding static default values, then get rid of the dynamic value provider
            valueProvider = null;
        }
        defaultValues.add( value );

        if( value instanceof FormulaDefaultValue ) {
            PropertyFormula formula = ((FormulaDefaultValue)value).getFormula();
            if( formula != null ) {
                // The formula of a formula default becomes a child of this prompt, so it is
                // tracked through the observers.
                addChild( formula );
            }
        }
    }

    /**
     * Remove the indexed default value from the list.
     *
     * @param index the location of the default value to remove.
     * @see #addDefaultValue(TypedValue)
     */
    public void removeDefaultValue( int index ) {
        if( defaultValues == null ) {
            throw new IndexOutOfBoundsException( "trying to remove a default value when there are none!" );
        }
        defaultValues.remove( index );
        // Removing the last default sets the list to null, so getDefaultValues() then returns
        // null. An invalid index makes the list throw IndexOutOfBoundsException.
        if( defaultValues.size() == 0 ) {
            defaultValues = null;
        }
    }

    /**
     * Get the number of default values that are defined for this prompt.
     *
     * @return the size of the default value list.
     * @see #getDefaultValues()
     * @see #getDefaultValue(int)
     */
    public int getDefaultValueCount() {
        if( defaultValues == null ) {
            return 0;
        } else {
            return defaultValues.size();
        }
    }

    /**
     * Get the default value defined at the provided index.
     *
     * @param index the index of the default value to get.
     * @see #setDefaultValueAt(int, TypedValue)
     * @return the value at the requested index.
     * @throws IndexOutOfBoundsException if there is no value defined there.
     */
    public TypedValue getDefaultValue( int index ) {
        if( defaultValues == null ) {
            throw new IndexOutOfBoundsException( "trying to retrieve a default value when there are none!" );
        }
        return defaultValues.get( index );
    }

    /**
     * Set the default value at the provided index.
     *
     * @param index the index where to place the new default value.
     * @param value the new default value to set.
     */
    public void setDefaultValueAt( int index, TypedValue value ) {
        try {
            // The range check comes before the index check. An invalid value therefore throws
            // IllegalArgumentException even when there is no list.
            checkRange( value.getValue() );
        } catch( ReportException2 e ) {
            throw new IllegalArgumentException( "trying to set illegal default value: " + e.getMessage() );
        }
        if( defaultValues == null ) {
            throw new IndexOutOfBoundsException( "" + index + " >= 0" );
        }
        defaultValues.set( index, value );
        // The changed defaults may be assigned as the value right away.
        refreshDefaultValues();
    }

    /**
     * Perform necessary conversions for the value that have different format in XML.
     *
     * @param id The Attribute's ID.
     * @param value The Value String to assign.
     * @param parser The reader of the report XML.
     */
    @Override
    void applyAttribute( int id, String value, ReportXmlReader parser ) {
        // Every Throwable is caught and logged, so a bad attribute is skipped and reading
        // continues.
        try {
            switch( id ) {
                case 206 : // allow multiple values
                    // Attributes assign the fields directly, bypassing the setter rules such as
                    // the password and range-order checks.
                    allowMultipleValues = Boolean.valueOf( value );
                    break;
                case 207 : // editable
                    editable = Boolean.valueOf( value );
                    break;
                case 208 : // discrete or range
                    discreteOrRangeType = Integer.parseInt( value );
                    break;
                case 209 : // prompt text
                    promptText = value;
                    break;
                case 210 : // use range
                    useRange = Boolean.valueOf( value );
                    break;
                case 214 : // link id
                    linkId = new Integer( Integer.parseInt( value ) );
                    break;
                case 215 : // minimum value
                    // Parsed with the value type as it is set at that moment.
                    minValue = parseRangeValue( value );
                    break;
                case 216 : // maximum value
                    maxValue = parseRangeValue( value );
                    break;
                case 221 : // sproc parameter name
                    sprocParameterName = value;
                    // A blank parameter name falls back to the prompt's own name.
                    if( sprocParameterName.trim().length() == 0 ) {
                        sprocParameterName = name;
                    }
                    // fallback: bind to the first table of the first datasource
                    if( sprocParameterName != null ) {

                        // Binds to the first table of the first datasource, but only when no table
                        // source is bound yet.
                        Datasource datasource = parser.currentState.getReport().getCache().getConnection( 0 );
                        if( datasource.getTableCount() > 0 && tableSource == null ) {
                            tableSource = datasource.getTable( 0 );
                        }
                    }
                    break;
                case 223 : // description of the next default value
                    // Descriptions are applied in order through the parser's counter; extra
                    // descriptions are dropped with a warning.
                    if( parser.promptDescriptionIndex < getDefaultValueCount() ) {
                        getDefaultValue( parser.promptDescriptionIndex ).setDescription( value );
                        parser.promptDescriptionIndex++;
                    } else {
                        ReportHelper.warn( "truncated prompt descriptions for prompt field " + getName()
                            + " - the number of prompt values did not match the number of prompt descriptions!" );
                    }
                    break;
                case 228 : // table source alias
                    try {
                        tableSource = parser.currentState.getReport().getCache().getTableSourceByAlias( value );
                    } catch( ReportException2 e ) {
                        ReportHelper.error( e );
                    }
                    break;
                case 229 : // description only
                    descriptionOnly = Boolean.valueOf( value );
                    break;
                case 7701 : // edit mask
                    editMask = value;
                    break;
                default :

                    super.applyAttribute( id, value, parser );
                    break;
            }
        } catch( Throwable t ) {
            ReportHelper.printStackTrace( t );
        }
    }

    private Object parseRangeValue( String value ) {
        Object res = null;
        switch( getBaseValueType() ) {
            case 6 :
            case 7 :
            case 11 :
                // String bounds are lengths, so like numbers they are stored as Double.
                res = new Double( value );
                break;
            case 9 :
                // Expects yyyy-[m]m-[d]d, the same form that writeContent produces with
                // toString(). A malformed text throws and is logged by the caller.
                res = java.sql.Date.valueOf( value );
                break;
            case 10 :
                // Expects hh:mm:ss.
                res = Time.valueOf( value );
                break;
            case 15 :
                // Expects yyyy-[m]m-[d]d hh:mm:ss[.f...].
                res = Timestamp.valueOf( value );
                break;
            default :
                // Boolean and unknown types have no bounds and yield null.
                break;
        }
        return res;
    }

    /*===============================================================================
     Value access
     ===============================================================================*/

    /**
     * Gets this prompt field's value. A call to <code>isValueSet()</code> indicates whether a value has been assigned.
     *
     * @return the field's value as <code>Object</code>.
     * @see #getCurrentValue()
     * @see #getDescriptions()
     */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Determines whether this <code>PromptField</code> is bound to a stored procedure parameter of a data source
     * table.
     *
     * @return <code>true</code> if this prompt is currently bound; <code>false</code> otherwise.
     * @see #isLinked
     * @see #isUsed
     * @see #getTableSources()
     */
    public boolean hasSourceBinding() {
        // A binding needs both the parameter name and the table source.
        return sprocParameterName != null && tableSource != null;
    }

    /*===============================================================================
     Data source interface
     ===============================================================================*/
    /**
     * Get the table source this prompt is bound to.
     *
     * @return An array with the bound TableSource, or <code>null</code> if there is none.
     */
    public TableSource[] getTableSources() {
        if( tableSource == null ) {
            return null;
        }
        return new TableSource[]{tableSource};
    }

    /**
     * Returns whether the prompt is linked.
     *
     * @return <code>true</code> if the link count is greater than 0
     */
    public boolean isLinked() {
        return linkCount > 0;
    }

    /**
     * Returns whether this prompt field has been used in the report.
     *
     * @return <code>True</code> if used; <code>False</code> otherwise.
     * @see #isLinked
     * @see #hasSourceBinding
     */
    @Override
    public boolean isUsed() {
        // A binding counts as use. A blank parameter name only counts when a table source is also
        // set.
        if( tableSource != null || (sprocParameterName != null && sprocParameterName.trim().length() > 0) ) {
            // is linked to a stored procedure
            return true;
        }
        if( super.isUsed() ) {
            return true;
        }
        // check cascading prompts
        SectionContainer[] parents = getParents();
        for( int i = 0; i < parents.length; i++ ) {
            if( parents[i] instanceof PromptField && ((PromptField)parents[i]).isUsed() ) {
                return true;
            }
        }
        return false;
    }

        /**
     * Removes the table source this prompt belongs to.
     *
     * @param table the table source
     */
    void removeTableSource( TableSource table ) {
        if( tableSource == table ) {
            tableSource = null;
        }
    }

    /**
     * @return the number of table sources this prompt belongs to
     */
    int getTableSourceCount() {
        TableSource[] tables = getTableSources();
        return tables == null ? 0 : tables.length;
    }

    /**
     * Returns whether this prompt is only used by being bound to the given table source.
     *
     * @param table a table source
     * @return <code>true</code> if not used otherwise and bound to the table source
     */
    boolean isTableUsed( TableSource table ) {
        if( super.isUsed() ) { // quick exit
            return false;
        }
        // The binding is compared by identity, not by alias.
        if( tableSource == table ) {
            // is linked by a stored procedure
            return true;
        }
        return false;
    }

    private enum PromptAttribute {
        DefaultValue, Name, AllowMultipleValues, DiscreteOrRange, DescriptionOnly, EditMask, PromptText, UseRange, MinRange, MaxRange, AllowEditing, SortType,
        Id, TablesourceName, SprocParameterName, DefaultPromptValues, DefaultValueProvider, Query, ReferenceName, DataSourceName, Reference, BasicSyntax,
        ShortName,
    }

    /** keys in the parse map while reading the XML */
    enum ParseKey {
        CurrentEngine, CurrentDefaultValueProvider,
    }

    /**
     * Generate the string image for these parameter values in the chosen format style.
     *
     * @param target the buffer to write on.
     * @param level the current indentation level.
     */
    @Override
    protected void writeContent( PrintWriter target, int level ) {
        String indent = ReportHelper.getIndent( level );
        StringBuilder sb = new StringBuilder();
        // EditMask is written after AllowMultipleValues, DiscreteOrRange and AllowEditing. When
        // reading, their setters therefore run before the mask can make the field a password field
        // and refuse them.
        ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.AllowMultipleValues.name(), ReportXmlWriter.printBoolean( allowMultipleValues ) );
        ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.DiscreteOrRange.name(), ReportXmlWriter.intToString( discreteOrRangeType ) );
        ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.AllowEditing.name(), ReportXmlWriter.printBoolean( editable ) );
        ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.DescriptionOnly.name(), ReportXmlWriter.printBoolean( descriptionOnly ) );
        ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.EditMask.name(), editMask );

        // Bounds are written only while the range is on, and only when they are non-null.
        if( useRange ) {
            String min = ""; //$NON-NLS-1$
            int baseType = getBaseValueType();
            if( (baseType == 6 || baseType == 7 || baseType == 11) && minValue != null ) {
                // Numeric and string bounds are written as doubles; string bounds are lengths.
                min = ReportXmlWriter.printDouble( ((Number)minValue).doubleValue() );
            } else if( baseType == 9 && minValue != null ) {
                min = minValue.toString();
            } else if( baseType == 10 && minValue != null ) {
                min = minValue.toString();
            } else if( baseType == 15 && minValue != null ) {
                min = minValue.toString();
            }
            if( min.length() != 0 ) {
                ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.MinRange.name(), min );

            }
            String max = ""; //$NON-NLS-1$
            if( (baseType == 6 || baseType == 7 || baseType == 11) && maxValue != null ) {
                max = ReportXmlWriter.printDouble( ((Number)maxValue).doubleValue() );
            } else if( baseType == 9 && maxValue != null ) {
                max = maxValue.toString();
            } else if( baseType == 10 && maxValue != null ) {
                max = maxValue.toString();
            } else if( baseType == 15 && maxValue != null ) {
                max = maxValue.toString();
            }
            if( max.length() != 0 ) {
                // we have a real MAX value!
                ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.MaxRange.name(), max );
            }
        }

        ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.PromptText.name(), promptText );
        // UseRange follows MinRange and MaxRange. Reading assigns the bounds directly, so this
        // order causes no range check.
        ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.UseRange.name(), ReportXmlWriter.printBoolean( useRange ) );

        if( linkId != null ) {
            ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.Id.name(), ReportXmlWriter.intToString( linkId ) );
        }
        ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.SprocParameterName.name(), sprocParameterName );
        if( tableSource != null ) {
            ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.TablesourceName.name(), tableSource.getAlias() );
        }
        // Only one source of defaults is ever written, because a provider and static defaults are
        // exclusive.
        if( valueProvider != null ) {
            // dynamic value provider
            sb.append( indent ).append( "<" ).append( PromptAttribute.DefaultValueProvider.name() ); //$NON-NLS-1$
            if( valueProvider instanceof QueryTagHandler ) {
                QueryTagHandler dvh = (QueryTagHandler)valueProvider;
                ReportXmlWriter.appendAttribute( sb, "type", "sql" );
                sb.append( ">\n" );//$NON-NLS-1$
                sb.append( indent );
                // Line ends are normalized to "\n".
                ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.Query.name(), dvh.getQuery().replaceAll( "\r\n", "\n" ) );
                String providerValue = dvh.getProviderValue();
                if( providerValue != null ) {
                    sb.append( indent );
                    ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.ReferenceName.name(), providerValue );
                }
                String dsName = dvh.getDatasource().getDataSourceName();
                if( dsName != null ) {
                    sb.append( indent );
                    ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.DataSourceName.name(), dsName );
                }
            } else if( valueProvider instanceof CascadingPrompt ) {
                ReportXmlWriter.appendAttribute( sb, "type", "cascading" );
                sb.append( ">\n" );//$NON-NLS-1$
                CascadingPrompt dvh = (CascadingPrompt)valueProvider;
                sb.append( indent );
                ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.SortType.name(), ReportXmlWriter.intToString( dvh.getSortType() ) );
                sb.append( indent );
                ReportXmlWriter.appendFieldReference( sb, level, dvh.getValuesField(), "dynamic value field" );
                if( dvh.getDescriptionField() != null ) {
                    sb.append( indent );
                    ReportXmlWriter.appendFieldReference( sb, level, dvh.getDescriptionField(), "dynamic description field" );
                }
                sb.append( indent );
                ReportXmlWriter.appendFieldReference( sb, level, dvh.getParentField(), "cascading parent" );
            } else if( valueProvider instanceof ValuesSortField ) {
                ReportXmlWriter.appendAttribute( sb, "type", "field" );
                sb.append( ">\n" );//$NON-NLS-1$
                ValuesSortField dvh = (ValuesSortField)valueProvider;
                sb.append( indent );
                ReportXmlWriter.appendValueElement( sb, level, PromptAttribute.SortType.name(), ReportXmlWriter.intToString( dvh.getSortType() ) );
                sb.append( indent );
                ReportXmlWriter.appendFieldReference( sb, level, dvh.getValuesField(), "dynamic value field" );
                if( dvh.getDescriptionField() != null ) {
                    sb.append( indent );
                    ReportXmlWriter.appendFieldReference( sb, level, dvh.getDescriptionField(), "dynamic description field" );
                }
            } else {
                // An unknown provider type writes an empty element; reading that back yields no
                // provider.
                sb.append( ">\n" );//$NON-NLS-1$
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "could not save dynamic value provider" );
                }
            }
            sb.append( indent ).append( "<" ).append( "/" ).append( PromptAttribute.DefaultValueProvider.name() ).append( ">\n" ); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // static values here
            if( defaultValues != null ) {
                int count = getDefaultValueCount();
                sb.append( indent ).append( "<" ).append( PromptAttribute.DefaultPromptValues.name() ).append( ">\n" ); //$NON-NLS-1$ //$NON-NLS-2$
                String[] descriptions = getDescriptions();
                for( int i = 0; i < count; i++ ) {
                    sb.append( indent ).append( indent ).append( "<" ).append( PromptAttribute.DefaultValue.name() ); //$NON-NLS-1$
                    // A description attribute is only written when it is non-empty.
                    if( descriptions != null && descriptions.length > i && descriptions[i] != null && !descriptions[i].equals( "" ) ) {
                        sb.append( ReportXmlWriter.buildAttribute( "description", descriptions[i] ) );
                    }
                    TypedValue value = getDefaultValue( i );
                    if( value instanceof FormulaDefaultValue ) {
                        sb.append( ">\n" );//$NON-NLS-1$
                        sb.append( indent ).append( indent ).append( indent )
                            .append( ReportXmlWriter.cdataText( ((FormulaDefaultValue)value).getFormulaText() ) ).append( "\n" );//$NON-NLS-1$
                        sb.append( indent ).append( indent ).append( indent );
                        ReportXmlWriter.appendValueElement( sb, 0, PropertyFormula.FieldAttribute.BasicSyntax.name(),
                            ReportXmlWriter.intToString( ((FormulaDefaultValue)value).isStringType() ? 1002 : 1001 ) );
                        sb.append( indent ).append( indent ).append( "<" ).append( "/" ) //$NON-NLS-1$ //$NON-NLS-2$
                            .append( PromptAttribute.DefaultValue.name() ).append( ">\n" ); //$NON-NLS-1$;
                    } else {
                        // Plain values are formatted with the base type, without the flag bits.
                        sb.append( ReportXmlWriter.buildAttribute( "value",
                            ValueFormatter.format( value.getValue(), getBaseValueType() ) ) );
                        sb.append( "/>\n" );//$NON-NLS-1$
                    }
                }
                sb.append( indent ).append( "<" ).append( "/" ).append( PromptAttribute.DefaultPromptValues.name() ).append( ">\n" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        if( sb.length() > 0 ) {
            target.print( sb );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleText( String text, Map<String, Object> parseKeys ) {
        // While inside a formula DefaultValue, the element text is the formula and is kept until
        // endElement.
        if( FORMULA.equals( parseKeys.get( DEFAULT_VALUE_TYPE ) ) ) {
            parseKeys.put( DEFAULT_VALUE_FORMULA_TEXT, text );
        } else {
            super.handleText( text, parseKeys );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementHandler beginElement( ReportTag parent, String name, Attributes atts, Map<String, Object> parseKeys ) throws XmlElementException {
        ElementHandler rv = null;
        try {
            // An unknown element name makes valueOf throw IllegalArgumentException. It is logged,
            // and null is returned.
            PromptAttribute tag = PromptAttribute.valueOf( name );
            String attValue = atts.getValue( "value" );
            switch( tag ) {
                case Name :
                    setName( attValue );
                    break;
                case PromptText :
                    setPromptText( attValue );
                    break;
                case AllowMultipleValues :
                    setAllowMultipleValues( Boolean.valueOf( attValue ).booleanValue() );
                    break;
                case DiscreteOrRange :
                    setDiscreteOrRangeType( Integer.valueOf( attValue ).intValue() );
                    break;
                case DescriptionOnly :
                    setDescriptionOnly( Boolean.valueOf( attValue ).booleanValue() );
                    break;
                case UseRange :
                    setUseRange( Boolean.valueOf( attValue ).booleanValue() );
                    break;
                case EditMask :
                    // The mask is assigned directly, so the password checks in setPassword do not
                    // run.
                    editMask = attValue;
                    break;
                case AllowEditing :
                    setEditable( Boolean.valueOf( attValue ).booleanValue() );
                    break;
                case Id :
                    linkId = Integer.valueOf( attValue );
                    break;
                case TablesourceName :
                    try {
                        tableSource = reportDef.getCache().getTableSourceByAlias( attValue );
                    } catch( ReportException2 e ) {
                        ReportHelper.error( e );
                    }
                    break;
                case SprocParameterName :
                    sprocParameterName = attValue;
                    if( sprocParameterName.trim().length() == 0 ) {
                        sprocParameterName = this.name;
                    }
                    break;
                case MinRange :
                    minValue = parseRangeValue( attValue );
                    break;
                case MaxRange :
                    maxValue = parseRangeValue( attValue );
                    break;
                case DefaultValue :
                    // DefaultValue is only read inside DefaultPromptValues.
                    if( parent == ReportTag.DefaultPromptValues ) {
                        String value = atts.getValue( "value" );
                        String description = atts.getValue( "description" );
                        if( value != null ) {
                            TypedValue data = TypedValue.parseValue( value, description, reportDef.getEngine() );
                            appendDefaultValue( data );
                        } else {
                            // the value is given as formula in the element's text
                            parseKeys.put( DEFAULT_VALUE_TYPE, FORMULA );
                            parseKeys.put( DEFAULT_VALUE_DESCRIPTION, description );
                        }
                    }
                    break;
                case BasicSyntax :

                    parseKeys.put( DEFAULT_VALUE_FORMULA_SYNTAX, Integer.valueOf( attValue ) );
                    break;
                case DefaultValueProvider :
                    String sourceType = atts.getValue( "type" );
                    // The engine is stored for the provider's own handler to use.
                    parseKeys.put( ParseKey.CurrentEngine.name(), reportDef.getEngine() );
                    DynamicPrompt dynamicSource = null;
                    if( "sql".equals( sourceType ) ) {
                        dynamicSource = new QueryTagHandler();
                    } else if( "cascading".equals( sourceType ) ) {
                        dynamicSource = new CascadingPrompt();
                    } else if( "field".equals( sourceType ) ) {
                        dynamicSource = new ValuesSortField();
                    }
                    parseKeys.put( ParseKey.CurrentDefaultValueProvider.name(), dynamicSource );
                    rv = dynamicSource;
                    break;
            }
        } catch( ReportException2 e ) {
            ReportHelper.printStackTrace( e );
        } catch( IllegalArgumentException e ) {
            ReportHelper.printStackTrace( e );
        }
        return rv;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement( ReportTag parent, String name, Map<String, Object> parseKeys ) throws XmlElementException {
        if( ReportTag.DefaultValue.name().equals( name ) ) {
            String formulaText = (String)parseKeys.get( DEFAULT_VALUE_FORMULA_TEXT );
            Integer formulaSynatx = (Integer)parseKeys.get( DEFAULT_VALUE_FORMULA_SYNTAX );
            String description = (String)parseKeys.get( DEFAULT_VALUE_DESCRIPTION );
            // A formula default is only created when its text, its syntax and the formula marker
            // were all read.
            if( formulaText != null && formulaSynatx != null && FORMULA.equals( parseKeys.get( DEFAULT_VALUE_TYPE ) ) ) {
                try {
                    PropertyFormula formula = reportDef.getEngine().getFields()
                        .addFormulaField( "defaultvalueformula", formulaText, 3 );
                    formula.setFlags( formulaSynatx );

                    // getValueType() includes the flag bits.
                    TypedValue value = TypedValue.createField( formula, description, getValueType(), reportDef.getEngine() );
                    appendDefaultValue( value );
                } catch( ReportException2 ex ) {
                    ReportHelper.printStackTrace( ex );
                }
            }
            // The keys are always removed, so the next DefaultValue starts clean.
            parseKeys.remove( DEFAULT_VALUE_FORMULA_TEXT );
            parseKeys.remove( DEFAULT_VALUE_DESCRIPTION );
            parseKeys.remove( DEFAULT_VALUE_FORMULA_SYNTAX );
            parseKeys.remove( DEFAULT_VALUE_TYPE );
            super.endElement( parent, name, parseKeys );
        } else {
            FieldProvider source = (FieldProvider)parseKeys.get( ParseKey.CurrentDefaultValueProvider.name() );
            if( source != null ) {
                try {
                    if( source instanceof CascadingPrompt ) {
                        CascadingPrompt dynSource = (CascadingPrompt)source;
                        // A cascading provider needs a parent that has a provider of its own, and
                        // a values field. Otherwise it is dropped with a warning.
                        if( dynSource.getParentField() == null || dynSource.getParentField().getValueProvider() == null || dynSource.getValuesField() == null ) {
                            ReportHelper.warn( "could not read cascading prompt: parent - " + dynSource.getParentField() + "; values - "
                                + dynSource.getValuesField() );
                            return;
                        }
                    } else if( source instanceof ValuesSortField ) {
                        ValuesSortField dynSource = (ValuesSortField)source;
                        if( dynSource.getValuesField() == null ) {
                            ReportHelper.warn( "could not read dynamic prompt: values - " + dynSource.getValuesField() );
                            return;
                        }
                    } else if( source instanceof QueryTagHandler ) {
                        QueryTagHandler queryBased = (QueryTagHandler)source;
                        if( queryBased.getQuery() == null || queryBased.getDatasource() == null ) {
                            ReportHelper.warn( "could not read dynamic query-based prompt: sql - " + queryBased.getQuery() + "; datasource - "
                                + queryBased.getDatasource() );
                            return;
                        }
                    }
                    setValueProvider( source );
                } finally {
                    // guarantee that we do not leave it for the next run
                    parseKeys.remove( ParseKey.CurrentDefaultValueProvider.name() );
                }
            }
            // Runs after the provider is installed, so the provider's values are in place when the
            // defaults may become the value.
            refreshDefaultValues();
            super.endElement( parent, name, parseKeys );
        }
    }

    private ReferenceCounter observers = new ReferenceCounter( this );

    /** {@inheritDoc} */
    @Override
    public void addChild( SectionItem item ) {
        observers.addChild( item );
    }

    /** {@inheritDoc} */
    @Override
    public void removeChild( SectionItem item ) {
        observers.removeChild( item );
    }

    /** {@inheritDoc} */
    @Override
    public int getChildCount() {
        return observers.getChildCount();
    }

    /** {@inheritDoc} */
    @Override
    public SectionItem[] getChildren() {
        return observers.getChildren();
    }

    /** {@inheritDoc} */
    @Override
    public void exit() {
        // Formula defaults are exited along with the observers.
        observers.exit();
        if( defaultValues != null ) {
            for( int i = 0; i < this.defaultValues.size(); i++ ) {
                Object object = this.defaultValues.get( i );
                if( object instanceof FormulaDefaultValue ) {
                    PropertyFormula formtula = ((FormulaDefaultValue)object).getFormula();
                    if( formtula != null )
                        formtula.exit();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final int getLevel() {
        return observers.getLevel();
    }

    /** {@inheritDoc} */
    @Override
    public void enter() {
        FieldProvider source = getValueProvider();
        // Registers this prompt as a parent of the prompt it cascades from; isUsed() on that
        // prompt walks these parents.
        if( source != null && source instanceof CascadingPrompt ) {
            ((CascadingPrompt)source).getParentField().addParent( this );
        }
        if( source != null && source instanceof ValuesSortField ) {
            ((ValuesSortField)source).getValuesField().addParent( this );
            DbField field = ((ValuesSortField)source).getDescriptionField();
            if( field != null )
                field.addParent( this );
        }

        if( defaultValues != null ) {
            for( int i = 0; i < this.defaultValues.size(); i++ ) {
                Object object = this.defaultValues.get( i );
                if( object instanceof FormulaDefaultValue ) {
                    PropertyFormula formula = ((FormulaDefaultValue)object).getFormula();
                    if( formula != null ) {
                        // Each formula is exited and re-entered before this prompt is added as its
                        // parent.
                        formula.exit();
                        formula.enter();
                        formula.addParent( this );
                    }
                }
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    public ReportField duplicate( String newName ) {
        try {
            // The copy is created with the base type. The flags are restored by the setters that
            // follow.
            PromptField copy = reportDef.getReportOptions().addPromptField( newName, getPromptText(), getBaseValueType() );
            copy.setAllowMultipleValues( isAllowMultipleValues() );
            copy.setDescriptionOnly( isDescriptionOnly() );
            copy.setDiscreteOrRangeType( getDiscreteOrRangeType() );
            copy.setEditable( isEditable() );

            copy.setUseRange( isUseRange() );
            if( isUseRange() ) {
                // The top is set first, while the copy's start is still null. The start is then
                // checked against it.
                copy.setMaxValue( getMaxValue() );
                copy.setMinValue( getMinValue() );
            }
            if( getValueProvider() == null ) {
                TypedValue[] values = getDefaultValues();
                if( values != null ) {
                    for( TypedValue srcValue : values ) {
                        try {
                            // Defaults are cloned so the copy does not share them. Each add may
                            // assign the defaults as the copy's value.
                            copy.addDefaultValue( (TypedValue)srcValue.clone() );
                        } catch( CloneNotSupportedException exc ) {
                            ReportHelper.printStackTrace( exc );
                        }
                    }
                }
            } else if( valueProvider instanceof QueryTagHandler ) {
                QueryTagHandler srcProvider = (QueryTagHandler)getValueProvider();
                // A new provider is built from the same query, fields and sort type, so the two
                // prompts do not share the provider object.
                copy.setValueProvider( new QueryTagHandler( srcProvider.getQuery(), srcProvider.getDatasource() ) );
            } else if( valueProvider instanceof CascadingPrompt ) {
                CascadingPrompt srcProvider = (CascadingPrompt)getValueProvider();
                copy.setValueProvider( new CascadingPrompt( srcProvider.getParentField(), srcProvider.getParentProvider(), srcProvider.getValuesField(),
                    srcProvider.getDescriptionField(), srcProvider.getSortType() ) );
            } else if( valueProvider instanceof ValuesSortField ) {
                ValuesSortField srcProvider = (ValuesSortField)getValueProvider();
                copy.setValueProvider( new ValuesSortField( srcProvider.getValuesField(), srcProvider.getDescriptionField(), srcProvider.getSortType() ) );
            } else {
                ReportHelper.warn( "cannot duplicate default value provider while duplicating " + getName() + " - using no default value provider instead..." );
            }
            return copy;
        } catch( ReportException2 e1 ) {
            // A ReportException2 surfaces as IllegalArgumentException, with the cause kept.
            throw new IllegalArgumentException( "cannot duplicate prompt field with name " + newName, e1 );
        }
    }

    /**
     * set the formula to this PromptField
     *
     * @param aFormula the FormulaNode wanted to be set to this PromptField
     */
    void setFormula( FormulaNode aFormula ) {
        this.formula = aFormula;
    }

    /**
     * get the formula related with this PromptField
     *
     * @return the formula related with this PromptField
     */
    public FormulaNode getFormula() {
        return formula;
    }

    /**
     * Verifies the prompt's value for compatibility with the prompt's type.
     *
     * @param value the value data.
     * @param pType the prompt type
     * @param pName the prompt name
     * @param PTypeName the name of the prompt's value type
     */
    @SuppressWarnings("fallthrough")
    static void checkValueType( Object value, int pType, String pName, String PTypeName ) throws ReportException2 {
        // Null is accepted for every type.
        if( value == null ) {
            // NULL is allowed
            return;
        }
        // Taking the remainder by 128 strips both flag bits, because 256 is itself a multiple of
        // 128. For example, 395 (256 + 128 + string 11) gives 11. Array elements are then checked
        // against this stripped type.
        int type = pType % 128;
        switch( type ) {
            case 6 :
            case 7 : // number and currency
                // Double is a valid number type
                if( value instanceof Number ) {
                    return;
                } else if( value instanceof RangeValue
                    && (((RangeValue)value).getStartValue() instanceof Number
                        && ((RangeValue)value).getEndValue() instanceof Number || ((RangeValue)value).getStartValue() instanceof String
                        || ((RangeValue)value).getEndValue() instanceof String || ((RangeValue)value).getStartValue() == null
                        || ((RangeValue)value).getEndValue() == null) ) {
                    // range bounds may be numbers, strings or null
                    return;
                } else if( value instanceof Object[] ) {
                    for( int i = 0; i < ((Object[])value).length; i++ ) {
                        // check all values
                        checkValueType( ((Object[])value)[i], type, pName, PTypeName );
                    }
                    return;
                }
                break;
            case 9 : // date
                // A Date (or subtype) is a valid date type
                if( value instanceof Date ) {
                    return;
                } else if( value instanceof RangeValue
                    && ((((RangeValue)value).getStartValue() instanceof Date || ((RangeValue)value).getStartValue() == null)
                        && ((RangeValue)value).getEndValue() instanceof Date || ((RangeValue)value).getEndValue() == null) ) {
                    // range values must be a date type
                    return;
                } else if( value instanceof Object[] ) {
                    for( int i = 0; i < ((Object[])value).length; i++ ) {
                        // check all values
                        checkValueType( ((Object[])value)[i], type, pName, PTypeName );
                    }
                    return;
                }
                break;
            case 10 : // time
                // A Date (or subtype) is a valid date type
                // Note: Time is a subtype of Date
                if( value instanceof Date ) {
                    return;
                } else if( value instanceof RangeValue
                    && ((((RangeValue)value).getStartValue() instanceof Date || ((RangeValue)value).getStartValue() == null)
                        && ((RangeValue)value).getEndValue() instanceof Date || ((RangeValue)value).getEndValue() == null) ) {
                    // range values must be a time type
                    return;
                } else if( value instanceof Object[] ) {
                    for( int i = 0; i < ((Object[])value).length; i++ ) {
                        // check all values
                        checkValueType( ((Object[])value)[i], type, pName, PTypeName );
                    }
                    return;
                }
                break;
            case 15 : // datetime
                // A Date (or subtype) is a valid date type
                // Note: Timestamp is a subtype of Date
                if( value instanceof Date ) {
                    return;
                } else if( value instanceof RangeValue
                    && ((((RangeValue)value).getStartValue() instanceof Date || ((RangeValue)value).getStartValue() == null)
                        && ((RangeValue)value).getEndValue() instanceof Date || ((RangeValue)value).getEndValue() == null) ) {
                    // range values must be a datetime type
                    return;
                } else if( value instanceof Object[] ) {
                    for( int i = 0; i < ((Object[])value).length; i++ ) {
                        // check all values
                        checkValueType( ((Object[])value)[i], type, pName, PTypeName );
                    }
                    return;
                }
                break;
            case 11 : // string
                // Strings are valid string types
                if( value instanceof String ) {
                    return;
                } else if( value instanceof RangeValue
                    && ((((RangeValue)value).getStartValue() instanceof String || ((RangeValue)value).getStartValue() == null)
                        && ((RangeValue)value).getEndValue() instanceof String || ((RangeValue)value).getEndValue() == null) ) {
                    // range values must be a string type
                    return;
                } else if( value instanceof Object[] ) {
                    for( int i = 0; i < ((Object[])value).length; i++ ) {
                        // check all values
                        checkValueType( ((Object[])value)[i], type, pName, PTypeName );
                    }
                    return;
                }
                break;
            case 8 : // boolean
                // boolean field with Boolean value
                if( value instanceof Boolean ) {
                    return;
                } else if( value instanceof RangeValue
                    && ((((RangeValue)value).getStartValue() instanceof Boolean || ((RangeValue)value).getStartValue() == null)
                        && ((RangeValue)value).getEndValue() instanceof Boolean || ((RangeValue)value).getEndValue() == null) ) {
                    // range values must be a boolean type
                    return;
                } else if( value instanceof Object[] ) {
                    for( int i = 0; i < ((Object[])value).length; i++ ) {
                        // check all values
                        checkValueType( ((Object[])value)[i], type, pName, PTypeName );
                    }
                    return;
                }
                break;
            case 14 : // binary
                // Binary accepts only byte[]; ranges and arrays are refused.
                if( value instanceof byte[] ) {
                    return;
                }
                break;
            default :
                break;
        }
        // Every type mismatch ends here with WrongPromptData.
        Object[] args = new Object[]{pName, value, value.getClass().getName(), PTypeName};
        throw ReportExceptions.create( ErrorCode.WrongPromptData, args );
    }

    /**
     * Copies the source binding settings (stored procedure parameter name and table source) to another prompt field.
     *
     * @param newField the new prompt field to add source related data to.
     */
    public void copySettingsTo( PromptField newField ) {
        if( sprocParameterName != null ) {
            newField.sprocParameterName = sprocParameterName;
        }
        if( tableSource != null ) {
            try {
                // The table is looked up by alias in the target's report. If none is found, the
                // target keeps its current binding.
                TableSource refTable = newField.reportDef.getCache().getTableSourceByAlias( tableSource.getAlias() );
                if( refTable != null ) {
                    newField.tableSource = refTable;
                }
            } catch( ReportException2 e1 ) {
                // A failed lookup is only logged.
                ReportHelper.warn( e1 );
            }
        }
    }
}
