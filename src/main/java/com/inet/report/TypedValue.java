package com.inet.report;

import com.inet.report.biff.StreamUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * A tuple of a value, a description and a field type attached to the value. <br>
 *
 * The field type is reduced modulo 128, so only its int part is kept.
 */
public class TypedValue implements Serializable, Cloneable {

    private static final long serialVersionUID = 2480667343990157870L;

    private Object value;

    private String description;

    /**
     * Normalized by checkType: -1 for an unknown type, otherwise one of the accepted field types.
     */
    private final int type;

    /**
     * Leaves the value null, which isValidForType accepts for every type.
     */
    protected TypedValue( String description, int type ) {
        this.type = checkType( type );
        this.description = description;
    }

    /**
     * Creates a new TypedValue object.
     *
     * @param value the value to be typed
     * @param description the description which will be shown in the user dialog
     * @param type the type of the field value, one of the valid field types.
     */
    public TypedValue( Object value, String description, int type ) {
        this.value = value;
        this.description = description;
        this.type = checkType( type );
        // Rejects a value whose class does not match the type, so construction fails rather than
        // storing a mistyped value.
        if( !isValidForType( value, type ) ) {
            throw new IllegalArgumentException( "illegal value for given value type, value=" + value + ", type =" + type );
        }
    }

    /**
     * Creates a new TypedValue object with the unknown type -1, so the value is not checked against a type.
     *
     * @param value the value to be typed
     * @param description the description which will be shown in the user dialog
     */
    public TypedValue( Object value, String description ) {
        this( value, description, -1 );
    }

    /**
     * -1 passes unchanged. Other values are reduced modulo 128, so 139 becomes 11. Java's % keeps
     * the sign, so -5 stays -5 and is rejected. Accepted results are 6 to 11, 14, 15 and -1.
     */
    private int checkType( int type ) {
        if( type != -1 ) {
            type = type % 128;
        }
        switch( type ) {
            case 11:
            case 6:
            case 7:
            case 15:
            case 9:
            case 10:
            case 8:
            case 14:
            case -1:
                return type;
            default:
                throw new IllegalArgumentException( "field type must be one of the valid Field types, but it is:" + type );
        }
    }

    /**
     * Creates a TypedValue by evaluating the given string.
     *
     * @param queryString the command string to be converted
     * @param description the description of the value
     * @param recordEngine necessary to resolve text in queryString
     * @return the created TypedValue
     * @throws ReportException2 in case of parsing error.
     */
    public static TypedValue parseValue( String queryString, String description, ReportEngine recordEngine ) throws ReportException2 {
        // Stored with type -1, so the evaluated result is never checked against a type.
        Object valueResult = recordEngine.reportData.getFormulaEngine().evaluate( queryString, false, null, null );
        return new TypedValue( valueResult, description );
    }
    /**
     * Creates a TypedValue of the given type by evaluating the given string.
     *
     * @param queryString the command string to be converted
     * @param description the description of the value
     * @param type the type of the field value, one of the valid field types.
     * @param recordEngine necessary to resolve text in queryString
     * @return the created TypedValue
     * @throws ReportException2 in case of parsing error.
     */
    public static TypedValue parseTypedValue( String queryString, String description, int type,  ReportEngine recordEngine ) throws ReportException2 {
        Object valueResult = recordEngine.reportData.getFormulaEngine().evaluate( queryString, false, null, null );
        // Throws IllegalArgumentException when the evaluated result does not fit the given type.
        return new TypedValue( valueResult, description, type );
    }

    /**
     * Creates a new calculated {@link FormulaDefaultValue} object.
     *
     * @param formula the formula
     * @param description the description of the value
     * @param type type the type of the value
     * @param recordEngine the recordEngine to be used
     * @return the {@link FormulaDefaultValue} object
     */
    public static FormulaDefaultValue createField( PropertyFormula formula, String description, int type, ReportEngine recordEngine ) {
        return new FormulaDefaultValue( formula, description, type );
    }

    /**
     * Creates a TypedValue of the binary type 14 whose value is the byte array decoded from the given base64 string.
     *
     * @param base64 string
     * @param description to be used
     * @return the created TypedValue
     */
    public static TypedValue fromBase64( String base64, String description ) {
        byte[] uncode = StreamUtils.decode( base64 );
        // Type 14 has no class check in isValidForType, so any decoded array is accepted.
        return new TypedValue( uncode, description, 14 );
    }

    /**
     * @param value the value to check
     * @param type the type
     * @return true if the value is valid for the designated field type; false, otherwise.
     */
    static boolean isValidForType( Object value, int type ) {
        // Null is valid for every type.
        if( value == null ) {
            return true;
        }

        // A range is valid only when both ends are valid. Either end may be null.
        if( value instanceof RangeValue ) {
            return isValidForType( ( (RangeValue)value ).getStartValue(), type ) && isValidForType( ( (RangeValue)value ).getEndValue(), type );
        }

        Class<?> neededType = null;
        // Only these types are checked. 14, -1 and any other value fall through to the default and
        // accept anything.
        switch( type ) {
            case 11:
                neededType = String.class;
                break;
            case 8:
                neededType = Boolean.class;
                break;
            case 6:
            case 7:
                neededType = Number.class;
                break;
            case 9:
            case 10:
            case 15:
                neededType = Date.class;
                break;
            default:
                return true;
        }
        // isInstance accepts subclasses, so an Integer or Double passes the Number check and a
        // java.sql.Timestamp passes the Date check.
        return neededType.isInstance( value );
    }

    /**
     * Returns the value of this parameter.
     *
     * @return the object of this parameter.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Set an arbitrary object attached to this parameter field.
     *
     * @param object the Object to be attached to this parameter
     */
    public void setValue( Object object ) {
        this.value = object;
    }

    /**
     * Returns a description of the object which is used to mark the object in the list of possible values in the user dialog.
     *
     * @return the description of the object which is used to mark the object in the list of possible values in the user dialog.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets a description of the object which is used to mark the object in the list of possible values in the user dialog.
     *
     * @param description the description of the object which is used to mark the object in the list of possible values in the user dialog.
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * Returns the field type of this object.
     *
     * @return the field type of this object.
     */
    public int getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if( o instanceof TypedValue ) {
            TypedValue fo = (TypedValue)o;
            // Null-safe comparison of description, type and value. All three must match.
            return ( fo.description == this.description || fo.description != null && fo.description.equals( this.description ) ) && fo.type == this.type
                && ( fo.value == this.value || fo.value != null && fo.value.equals( this.value ) );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines the same three fields as equals by bitwise OR, so equal instances get equal
        // hashes. 0x01 and 0x02 stand in for a null value and a null description.
        int h = type;
        if( value != null ) {
            h = h | value.hashCode();
        } else {
            h = h | 0x01;
        }
        if( description != null ) {
            h = h | description.hashCode();
        } else {
            h = h | 0x02;
        }
        return h;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Goes through the public constructor, so a value set later by setValue that does not fit
        // the type throws IllegalArgumentException here. The value and description references are
        // shared, not copied.
        return new TypedValue( value, description, type );
    }
}
