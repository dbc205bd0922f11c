/*
 * Describes one report prompt and turns its textual definitions into ParamValue objects. The
 * constructors take strings for the listed items and for the min and max bounds. parseValue
 * converts each string into a TypedValue, an Interval, an ArrayValue or null, according to the
 * type code and the single, range and noValue flags. setValues fills the item list, drops
 * duplicates and picks the current value, and createDefaultValue supplies an empty value of the
 * right kind when nothing usable is listed. Text typed in later goes through parsePromptValue and
 * parseList, and accepts checks a candidate against the parsed bounds.
 */
package com.inet.viewer;

import java.io.Serializable;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import com.inet.viewer.messages.Messages;

/**
 * Parameter relies on ParamValue, TypedValue, ArrayValue, and Interval for
 * storing the values of parameters and interfacing with them.
 */
public class Parameter implements Serializable {

    /**
     * Recognised after trimming at the front of prompt input in parsePromptValue, and removed
     * before the rest is parsed.
     */
    private static final String FORMULA_PREFIX    = "formula:";
    /**
     * Matches names of the form #digits#text. Group 2, the text after the second hash, becomes the
     * base of the display name when a location is given.
     */
    private static final String ID_PREFIX_PATTERN = "^#(\\d+)#(.*)";
    private static final String EMPTY_STRING      = "";

    /**
     * constants describing parameter types.
     */
    public static final int UNKNOWN               = -1;

    /**
     * Base type codes stored in type. parseValue, accepts and imageName switch on them, and any
     * other code falls to their default branches.
     */
    public static final int NUMBER                = 6;
    public static final int CURRENCY              = 7;
    public static final int BOOLEAN               = 8;
    public static final int DATE                  = 9;
    public static final int TIME                  = 10;
    public static final int STRING                = 11;
    public static final int DATETIME              = 15;
    public static final int BINARY                = 14;

    public static final int RANGE                 = 128;
    public static final int ARRAY                 = 256;

    /**
     * whether this parameter uses its default value.
     */
    boolean                  usesDefault;
    /**
     * the name of this parameter.
     */
    String                   name;
    /**
     * the description of this parameter.
     */
    private String           description;
    /**
     * the name shown for this parameter, with the location appended for numbered parameters.
     */
    private String           displayName;
    /**
     * boolean set if this object represents a range parameter.
     */
    boolean                  range;
    /**
     * boolean set if this object represents a single value. If both range and
     * single are false then the parameter is an array.
     */
    boolean                  single;
    /**
     * boolean set if this object represents a patameter that never takes a
     * value.
     */
    boolean                  noValue;
    /**
     * set this object is using default values for the prompt.
     */
    private boolean          fromDefault;

    /**
     * whether this prompt is expected to return the same value for all
     * locations used.
     */
    boolean                  balanced;

    /**
     * holds the icon for the parameter type
     */
    transient Icon           icon;
    /**
     * Integer describing the type of parameter.
     */
    int                      type;
    /**
     * Vector of ParamValue objects to represent list of possible values.
     */
    private Vector           items           = new Vector();

    /**
     * the currently selected value.
     */
    ParamValue               currentValue;

    /**
     * the 'bag' that this prompt belongs to.
     */
    private String           bag;

    /**
     * holds the minimum value TypedValue for ranged values.
     */
    ParamValue               minValue;
    /**
     * holds the maximum value TypedValue for ranged values.
     */
    ParamValue               maxValue;

    /**
     * sets the flag denoting that this parameter is read-only.
     */
    boolean                  readOnly;

    /**
     * description of this parameter described by the user
     */
    private String           userText;

    /**
     * Holds the item description array passed to the constructor, not the items themselves. equals
     * and hashCode compare it element by element, and the copy constructor shares the same array.
     */
    String[]                 defaultValues;

    /**
     * create a parameter that only sets whether it uses its default value.
     */
    public Parameter( boolean useDefault ) {
        // Only usesDefault is set. The item list starts empty and every other field keeps its Java
        // default, so type is 0 and name is null.
        usesDefault = useDefault;
    }

    /**
     * create a parameter from its string definitions, using the name as display name.
     */
    public Parameter( String name, String location, String description, String[] items, String[] itemDescriptions, int type, boolean single, boolean range, boolean noValue, boolean fromDefault, boolean balanced, boolean readOnly, String bag, String min, String max ) {
        // Passes the name twice, so it is the display name unless the numbered-name rewrite in the
        // next constructor replaces it.
        this( name, name, location, description, items, itemDescriptions, type, single, range, noValue, fromDefault, balanced, readOnly, bag, min, max );
    }

    /**
     * create a parameter from its string definitions.
     */
    public Parameter( String name, String displayName, String location, String description, String[] items, String[] itemDescriptions, int type, boolean single, boolean range, boolean noValue, boolean fromDefault, boolean balanced, boolean readOnly, String bag, String min, String max ) {
        this.name = name;

        // The assignment inside this block writes the displayName argument, not the field, so
        // setDisplayName stores either the rewritten text or the argument unchanged. For example,
        // name #3#Region with location Page 2 gives Region (Page 2). A name without the #digits#
        // prefix, or an empty location, leaves the argument as it is.
        if ( location != null && location.length() > 0 ) {
            Matcher matcher = Pattern.compile( ID_PREFIX_PATTERN ).matcher( name );
            if ( matcher.find() ) {
                displayName = matcher.group( 2 ) + " (" + location + ")";
            }
        }
        setDisplayName( displayName );
        setDescription( description );
        this.defaultValues = itemDescriptions;
        // type, the shape flags and balanced must be assigned before min, max and items are
        // parsed, because parseValue builds its result from them and stamps balanced on each
        // value.
        this.type = type;
        this.single = single;
        this.range = range;
        this.noValue = noValue;
        setFromDefault( fromDefault );
        this.balanced = balanced;
        this.readOnly = readOnly;
        setBag( bag );
        // A null bound string leaves the field null, which accepts treats as unbounded on that
        // side. These parseValue calls are outside the try below, so a malformed number here
        // throws out of the constructor.
        if ( min != null ) {
            minValue = parseValue( min, EMPTY_STRING );
        }
        if ( max != null ) {
            maxValue = parseValue( max, EMPTY_STRING );
            // For DATE the upper bound is moved one day later. A value anywhere within the max
            // day, such as one with a time of day set through setValueObject, then still passes
            // accepts, whose upper check is after-or-equal.
            if ( this.type == DATE && maxValue != null ) {
                ( (Calendar) maxValue.getValue() ).add( Calendar.DAY_OF_MONTH, 1 );
            }
        }
        // imageName chooses the file name from type, so this must come after type is set.
        icon = Log2.getImageIcon( imageName() );

        // binary parameters and parameters with exactly one given value use their default
        if ( this.type == BINARY || !fromDefault && !this.noValue && items != null && items.length == 1 ) {
            // && binds tighter than ||, so BINARY always uses the default. Other types need
            // exactly one listed item, fromDefault false and a parameter that takes a value.
            usesDefault = true;
        }
        // Exceptions that setValues does not handle itself, such as a NullPointerException from a
        // null items array, are only logged here. Construction then continues with whatever items
        // were added so far.
        try {
            setValues( items, itemDescriptions );
        } catch ( Exception e ) {
            Log2.printStackTrace( e );
        }

        // without any listed values the parameter counts as taken from its default
        if ( getItems().size() == 0 ) {
            setFromDefault( true );
        }
    }

    /**
     * create a copy of the specified Parameter.
     * 
     * @param param
     *            the specified parameter.
     */
    public Parameter( Parameter param ) {
        // Copies field by field. minValue, maxValue, currentValue and defaultValues are shared
        // with the source, not duplicated.
        usesDefault = param.usesDefault;
        name = param.name;
        setDisplayName( param.getDisplayName() );
        setDescription( param.getDescription() );
        type = param.type;
        range = param.range;
        single = param.single;
        noValue = param.noValue;
        setFromDefault( param.isFromDefault() );
        balanced = param.balanced;
        setBag( param.getBag() );
        minValue = param.minValue;
        maxValue = param.maxValue;
        currentValue = param.currentValue;
        if ( param.getItems() != null ) {
            // Vector.clone is shallow: the copy gets its own list, so adding or removing items
            // does not touch the source, but the ParamValue objects inside are the same instances.
            setItems( (Vector) param.getItems().clone() );
        }

        defaultValues = param.defaultValues;
        userText = param.userText;
    }

    /**
     * set the initial default values for this parameter.
     */
    private void setValues( String[] items, String[] itemDescriptions ) {
        // An empty array leaves the list empty and only creates a default current value. items
        // must not be null, since its length is read first.
        if ( items.length == 0 ) {
            createDefaultValue();
            return;
        }
        // Clearing makes a second call replace the list rather than extend it.
        getItems().clear();
        for ( int i = 0; i < items.length; i++ ) {
            String itemVal = items[i];
            String itemDesc = EMPTY_STRING;
            // Descriptions are used only if the array is at least as long as items. A shorter
            // array gives every item an empty description, not just the missing ones: 3 items with
            // 2 descriptions get none.
            if ( itemDescriptions != null && itemDescriptions.length >= items.length && itemDescriptions[i] != null ) {
                itemDesc = itemDescriptions[i];
            }
            try {
                ParamValue paramVal = parseValue( itemVal, itemDesc );
                // Duplicates, as judged by the values' equals, are added once. parseValue returns
                // null for an empty item of a noValue parameter or of a date range, and that null
                // can be stored as one entry.
                if ( !getItems().contains( paramVal ) ) {
                    getItems().add( paramVal );
                }
            } catch ( IllegalArgumentException ae ) {
                // A NumberFormatException from a bad number or date field is an
                // IllegalArgumentException, so only that item is skipped and logged.
                Log2.error( ae.toString() );
                Log2.error( "ignoring this default value: " + itemVal );
            }
        }

        // the current value is chosen from a copy of the item list
        Vector realItems = (Vector) getItems().clone();

        // A noValue parameter never gets a current value, even when items were listed.
        if ( isNoValue() ) {
            currentValue = null;
        } else if ( realItems.size() > 0 ) {
            // A single parameter takes the first TypedValue in list order, and a range parameter
            // takes the first Interval. For an array parameter, or when no item has the wanted
            // class, currentValue is left as it was, which is null for a new parameter.
            ParamValue selected = null;

            if ( isSingle() ) {
                for ( Iterator it = realItems.iterator(); it.hasNext(); ) {
                    ParamValue paramVal = (ParamValue) it.next();
                    if ( paramVal instanceof TypedValue ) {
                        selected = paramVal;
                    }
                    if ( selected != null ) {
                        currentValue = selected;
                        break;
                    }
                }
            } else if ( isRange() ) {
                for ( Iterator it = realItems.iterator(); it.hasNext(); ) {
                    ParamValue paramVal = (ParamValue) it.next();
                    if ( paramVal instanceof Interval ) {
                        selected = paramVal;
                    }
                    if ( selected != null ) {
                        currentValue = selected;
                        break;
                    }
                }
            }
        } else {
            // Reached when no item made it into the list, so the parameter gets an empty default
            // value instead.
            createDefaultValue();
        }
    }

    /**
     * create a suitable default value for this parameter.
     */
    private void createDefaultValue() {
        // The checks run in the order noValue, single, range, so noValue wins over the other
        // flags. An array value is built only when all three flags are false.
        if ( noValue ) {
            currentValue = null;
        } else if ( single ) {
            currentValue = new TypedValue( type );
        } else if ( range ) {
            // Date and date-time ranges get no empty Interval, so their current value stays null.
            if ( type == DATE || type == DATETIME ) {
                currentValue = null;
            } else {
                currentValue = new Interval( type );
            }
        } else {
            currentValue = new ArrayValue( type );
        }
    }

    /**
     * convert a String value for this parameter to the appropriate subclass of
     * ParamValue.
     */
    ParamValue parseValue( String itemVal, String itemDesc ) {
        // Empty text, and the word null in any letter case, produce an empty value shaped like the
        // parameter, as createDefaultValue does. Here a single value also keeps the given
        // description, and every non-null result carries the balanced flag.
        if ( itemVal == null || itemVal.length() == 0 || itemVal.equalsIgnoreCase( "null" ) ) {
            if ( noValue ) {
                return null;
            } else if ( single ) {
                TypedValue val = new TypedValue( null, itemDesc, type );
                val.setBalanced( balanced );
                return val;
            } else if ( range ) {
                if ( type == DATE || type == DATETIME ) {
                    return null;
                } else {
                    ParamValue val = new Interval( type );
                    val.setBalanced( balanced );
                    return val;
                }
            } else {
                ParamValue val = new ArrayValue( type );
                val.setBalanced( balanced );
                return val;
            }
        }

        if ( range ) {
            // String ranges use a small tokenizer because their bounds are quoted and may
            // themselves contain to, and the delimiters come back as tokens. Each token is loaded
            // into input and examined on the next pass, so the final token is never examined,
            // which does no harm when it is the closing quote.
            if ( type == STRING && itemVal.indexOf( "to" ) != -1 ) {
                StringTokenizer st = new StringTokenizer( itemVal, "\"' _", true );
                boolean inQuotes = false;
                boolean inSingleQuotes = false;
                boolean fromExclusive = false;
                String valString = EMPTY_STRING;
                Interval interval = null;
                String input = EMPTY_STRING;
                try {
                    while ( st.hasMoreTokens() ) {
                        if ( input.length() == 0 ) {
                            input = st.nextToken();
                            continue;
                        }
                        // Outside quotes only a quote, an underscore or the bare word to has
                        // meaning. Any other token, spaces and unquoted words included, is emptied
                        // by the else branch, so only quoted text reaches valString.
                        if ( inQuotes == false && inSingleQuotes == false ) {
                            if ( input.equals( "\"" ) ) {
                                inQuotes = true;
                                input = EMPTY_STRING;
                                continue;
                            } else if ( input.equals( "'" ) ) {
                                inSingleQuotes = true;
                                input = EMPTY_STRING;
                                continue;
                            } else if ( input.equals( "_" ) ) {
                                fromExclusive = true;
                                input = EMPTY_STRING;
                                continue;
                            } else if ( input.equals( "to" ) ) {
                                // The token after to decides whether the upper bound is inclusive:
                                // an underscore makes it exclusive. The text collected so far
                                // becomes the lower bound, and valString restarts for the upper
                                // one. For example, 'a'_to_'b' gives a to b with both ends
                                // exclusive, while 'a' to 'b' gives both ends inclusive.
                                input = st.nextToken();
                                interval = new Interval( type );
                                interval.setFromInclusive( !fromExclusive );
                                interval.setToInclusive( !input.equals( "_" ) );
                                interval.setFrom( new TypedValue( valString, EMPTY_STRING, type ) );
                                valString = EMPTY_STRING;
                                continue;
                            } else {
                                input = EMPTY_STRING;
                            }
                        } else if ( inQuotes && input.equals( "\"" ) ) { // quote inside quotes
                            // Inside quotes a doubled quote stands for one literal quote. Any
                            // other token after a quote ends the quoted text and is examined on
                            // the next pass, so 'it''s' collects it's.
                            input = st.nextToken();
                            if ( input.equals( "\"" ) ) {
                                valString = valString + input;
                                input = EMPTY_STRING;
                                continue;
                            }
                            inQuotes = false;
                            continue;
                        } else if ( inSingleQuotes && input.equals( "'" ) ) {
                            input = st.nextToken();
                            if ( input.equals( "'" ) ) {
                                valString = valString + input;
                                input = EMPTY_STRING;
                                continue;
                            }
                            inSingleQuotes = false;
                            continue;
                        }
                        valString = valString + input;
                        input = EMPTY_STRING;
                    }
                } catch ( NoSuchElementException e ) {
                    Log2.error( e.toString() );
                } catch ( StringIndexOutOfBoundsException e ) {
                    Log2.error( e.toString() );
                }

                // Without a to outside the quotes no interval is built, and the whole text falls
                // through to be parsed below as one string value.
                if ( interval != null ) {
                    interval.setTo( new TypedValue( valString, EMPTY_STRING, type ) );
                    if ( itemDesc != null ) {
                        interval.setDescription( itemDesc );
                    }
                    return interval;
                }
            } else {
                if ( type != BINARY && type != BOOLEAN ) {
                    // Other range types split at the first to. The character just before it and
                    // the one just after it decide inclusiveness, and an underscore there is cut
                    // off together with to. For example, 5_to_10 gives 5 and 10 with both ends
                    // exclusive, while 5to10 gives both ends inclusive. Each side is parsed again
                    // by this method. The to needs at least one character on each side, or charAt
                    // throws StringIndexOutOfBoundsException.
                    int idx = itemVal.indexOf( "to" );
                    if ( idx != -1 ) {
                        Interval interval = new Interval( type );
                        if ( itemDesc != null ) {
                            interval.setDescription( itemDesc );
                        }
                        interval.setBalanced( balanced );
                        interval.setFromInclusive( itemVal.charAt( idx - 1 ) != '_' );
                        interval.setToInclusive( itemVal.charAt( idx + 2 ) != '_' );
                        interval.setFrom( (TypedValue) parseValue( itemVal.substring( 0, idx - ( interval.isFromInclusive() ? 0 : 1 ) ), EMPTY_STRING ) );
                        interval.setTo( (TypedValue) parseValue( itemVal.substring( idx + ( interval.isToInclusive() ? 2 : 3 ) ), EMPTY_STRING ) );
                        return interval;
                    }
                }
            }
        }

        // Starts as an empty value of this type. A type code that matches no case below is
        // returned like that, without the description.
        TypedValue val = new TypedValue( type );

        switch ( type ) {
            case CURRENCY :
            case NUMBER :
                // In range parameters the quoted markers '<' and '>' become positive and negative
                // infinity. Any other text must parse as a double after trimming, or
                // NumberFormatException is thrown. Currency values are stored as Double too.
                if ( range && itemVal.trim().equals( "'<'" ) ) {
                    val = new TypedValue( new Double( Double.POSITIVE_INFINITY ), itemDesc, type );
                } else if ( range && itemVal.trim().equals( "'>'" ) ) {
                    val = new TypedValue( new Double( Double.NEGATIVE_INFINITY ), itemDesc, type );
                } else {
                    val = new TypedValue( new Double( itemVal.trim() ), itemDesc, type );
                }
                break;
            case BOOLEAN :
                // Boolean.valueOf gives true only for true in any letter case; every other text
                // becomes false.
                val = new TypedValue( Boolean.valueOf( itemVal ), itemDesc, type );
                break;
            case DATE : {
                // The text has the form Date(y,m,d): parseFields skips the keyword and returns the
                // three numbers. Calendar months start at 0, so month 12 is stored as 11,
                // DECEMBER.
                int[] fields = parseFields( itemVal, "DATE", 3 );
                Calendar cal = Calendar.getInstance();
                // clear zeroes the time fields, so a date is exactly midnight and two parses of
                // the same text give equal Calendars, which the comparisons in accepts depend on.
                cal.clear();
                cal.set( fields[0], fields[1] - 1, fields[2] );
                val = new TypedValue( cal, itemDesc, type );
                break;
            }
            case DATETIME : {
                // Works as for DATE, with hour, minute and second as fields four to six. Missing
                // trailing fields stay 0.
                int[] fields = parseFields( itemVal, "DATETIME", 6 );
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set( fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5] );
                val = new TypedValue( cal, itemDesc, type );
                break;
            }
            case TIME : {
                int[] fields = parseFields( itemVal, "TIME", 3 );
                // The java.sql.Time constructor takes hour, minute and second in that order.
                val = new TypedValue( new java.sql.Time( fields[0], fields[1], fields[2] ), itemDesc, type );
                break;
            }
            case STRING : {
                String value = itemVal;
                // cut off quotes
                if ( value.charAt( 0 ) == '\'' && value.charAt( value.length() - 1 ) == '\'' ) {
                    // Only text wrapped in single quotes is unwrapped. Empty text returned
                    // earlier, so charAt(0) always has a character to read.
                    value = value.substring( 1, value.length() - 1 );
                    // collapse doubled quotes
                    int pos = value.indexOf( "''", 0 );
                    // Each doubled quote loses one of its two characters, and the search resumes
                    // after the kept one. So 'it''s' becomes it's, and '''' becomes a single
                    // quote.
                    while ( pos != -1 ) {
                        value = value.substring( 0, pos ) + value.substring( pos + 1 );
                        pos = value.indexOf( "''", pos + 1 );
                    }
                }
                val = new TypedValue( value, itemDesc, type );
                break;
            }
            case BINARY : {
                // Binary values keep the raw text unchanged.
                val = new TypedValue( itemVal, itemDesc, type );
                break;
            }
        }
        // Every typed value takes the parameter's balanced flag, which ParamValue.toString uses to
        // leave out the value in front of the description.
        val.setBalanced( balanced );
        return val;
    }

    /**
     * filter the 3 or 6 fields from a formatted date/time string.
     */
    private int[] parseFields( String itemVal, String key, int n ) {
        // Splits on parentheses, commas and spaces, dropping them, and skips the keyword in any
        // letter case. At most n numbers are read: missing ones stay 0, extra ones are ignored,
        // and a non-numeric token throws NumberFormatException.
        StringTokenizer st = new StringTokenizer( itemVal, "(,) ", false );
        int[] fields = new int[n];
        int ptr = 0;

        while ( st.hasMoreTokens() && ptr < n ) {
            String token = st.nextToken();
            if ( token.equalsIgnoreCase( key ) ) {
                continue;
            }
            fields[ptr++] = Integer.parseInt( token );
        }
        return fields;
    }

    /**
     * return the ParamValue.
     */
    ParamValue getCurrentValue() {
        return currentValue;
    }

    /**
     * return the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * return whether or not this object represents a range of values.
     */
    public boolean isRange() {
        return range;
    }

    /**
     * return whether or not this object represents a single value.
     */
    public boolean isSingle() {
        return single;
    }

    /**
     * return whether or not this object represents a parameter that takes no
     * value.
     */
    public boolean isNoValue() {
        return noValue;
    }

    /**
     * return the name. This is used for user prompts.
     */
    public String getName() {
        return name;
    }

    /**
     * return the type, as defined in the constants defined in this class.
     */
    public int getType() {
        return type;
    }

    /**
     * set the current value.
     */
    void setValue( ParamValue val ) {
        currentValue = val;
    }

    /**
     * set the current value from a plain object or a Vector of objects.
     */
    public void setValueObject( Object value ) {
        // A Vector becomes an ArrayValue of converted elements that carries the parameter
        // description. Any other object, null included, is converted on its own by toParamValue.
        if ( value instanceof Vector ) {
            Iterator iterator = ( (Vector) value ).iterator();
            Vector objects = new Vector();
            while ( iterator.hasNext() ) {
                Object next = iterator.next();
                objects.add( toParamValue( next ) );
            }
            currentValue = new ArrayValue( objects, getDescription(), type );
        } else {
            currentValue = toParamValue( value );
        }
    }

    private ParamValue toParamValue( Object value ) {
        // A Date other than a Time is stored as a Calendar, the form parseValue produces for DATE
        // and DATETIME. Intervals are kept as they are, and RangeBounds are wrapped in a new Interval.
        if ( value instanceof Date && !( value instanceof Time ) ) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime( (Date) value );
            value = calendar;
        }
        if ( value instanceof Interval ) {
            return ( (Interval) value );
        }
        if ( value instanceof RangeBounds ) {
            return new Interval( (RangeBounds) value, type );
        }
        // Anything else, such as a Number, String, Time or Calendar, is wrapped as it is with the
        // parameter description. No conversion to this parameter's type happens, so accepts later
        // casts it to what the type expects.
        return new TypedValue( value, getDescription(), type );
    }

    /**
     * return the display name.
     */
    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * return the icon for the data type of this parameter.
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * return the type descriptive image file name.
     */
    private String imageName() {
        // Picks the icon file by type. RANGE, ARRAY, UNKNOWN and any other code use the unknown
        // icon.
        switch ( type ) {
            case NUMBER :
                return "col_n.gif";
            case CURRENCY :
                return "col_cur.gif";
            case BOOLEAN :
                return "col_b.gif";
            case DATE :
                return "col_d.gif";
            case TIME :
                return "col_t.gif";
            case STRING :
                return "col_s.gif";
            case DATETIME :
                return "col_dt.gif";
            case BINARY :
                return "col_bin.gif";
            default :
                return "col_unknown.gif";
        }
    }

    /**
     * Returns the unformatted value of the current selection, or null when none is set.
     */
    public Object getValueData() {
        ParamValue valueItem = getCurrentValue();
        return valueItem == null ? null : valueItem.getRawValue();
    }

    public Vector getValueList() {
        // Collects the raw values of all listed items in list order. A null item, which setValues
        // can store, is kept as null.
        Vector result = new Vector();
        for ( ParamValue pv : (Vector<ParamValue>) getItems() ) {
            if ( pv != null ) {
                result.add( pv.getRawValue() );
            } else {
                result.add( pv );
            }
        }
        return result;
    }

    /**
     * return true if two string arrays contain the same strings in the same
     * order.
     */
    private static boolean sameStrings( String[] array, String[] array2 ) {
        // A null array counts as empty, so null and an empty array match. Otherwise the lengths,
        // and then each position, must match via equals.
        if ( array == null )
            array = new String[0];
        if ( array2 == null )
            array2 = new String[0];
        if ( array.length != array2.length ) {
            return false;
        }
        for ( int i = 0; i < array.length; i++ ) {
            if ( !array[i].equals( array2[i] ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * return whether all of its member variables are the same.
     * 
     * @exclude
     */
    @Override
    public boolean equals( Object other ) {
        // currentValue, displayName, userText, icon and readOnly are left out of the comparison,
        // so two parameters with different selected values can be equal. Description, bag, bounds
        // and name may be null on either side.
        if ( !( other instanceof Parameter ) ) {
            return false;
        }
        Parameter otherParam = (Parameter) other;
        return ( ( otherParam.isFromDefault() == isFromDefault() ) && ( otherParam.balanced == balanced ) && ( otherParam.single == single ) && ( otherParam.range == range )
                        && ( otherParam.noValue == noValue ) && ( otherParam.usesDefault == usesDefault ) && ( sameStrings( defaultValues, otherParam.defaultValues ) )
                        && ( getItems().equals( otherParam.getItems() ) ) && ( otherParam.getDescription() == getDescription() || otherParam.getDescription() != null && otherParam.getDescription().equals( getDescription() ) )
                        && ( otherParam.getBag() == getBag() || otherParam.getBag() != null && otherParam.getBag().equals( getBag() ) ) && ( otherParam.maxValue == maxValue || otherParam.maxValue != null && otherParam.maxValue.equals( maxValue ) )
                        && ( otherParam.minValue == minValue || otherParam.minValue != null && otherParam.minValue.equals( minValue ) ) && ( otherParam.name == name || otherParam.name != null && otherParam.name.equals( name ) )
                        && ( otherParam.type == type ) );
    }

    /**
     * Builds one string from the fields that equals compares, with items and descriptions appended
     * in their string forms, and hashes that string. Null fields appear as the text null.
     */
    @Override
    public int hashCode() {
        StringBuffer sb = new StringBuffer();
        if ( getItems() != null ) {
            for ( Object object : getItems() ) {
                sb.append( object );
            }
        }

        StringBuffer sb2 = new StringBuffer();
        if ( defaultValues != null ) {
            for ( int i = 0; i < defaultValues.length; i++ ) {
                sb2.append( defaultValues[i] );
            }
        }
        String s = name + type + minValue + maxValue + getBag() + getDescription() + sb.toString() + sb2.toString() + noValue + usesDefault + range + single + balanced + isFromDefault();
        return s.hashCode();

    }

    /**
     * return whether this parameter can accept the given value. Object passed
     * in should be a ParamValue or an Array or Interval of ParamValues.
     */
    boolean accepts( ParamValue value ) {
        // An Interval passes when both of its ends pass. An ArrayValue passes when every element
        // does, and the loop stops at the first element that fails.
        if ( value instanceof Interval ) {
            return ( accepts( ( (Interval) value ).getFrom() ) && accepts( ( (Interval) value ).getTo() ) );
        } else if ( value instanceof ArrayValue && value.getValue() != null ) {
            boolean ok = true;
            for ( Iterator it = ( (Vector) value.getValue() ).iterator(); ok && it.hasNext(); ) {
                ParamValue next = (ParamValue) it.next();
                ok = ok && accepts( next );
            }
            return ok;
        } else if ( value == null || value.getValue() == null ) {
            if ( noValue ) {
                return true;
            }
            return ( minValue == null && maxValue == null );
        }
        double dbl, min, max;
        Number number;
        Calendar cal;
        Calendar min_cal = null;
        Calendar max_cal = null;
        Time time;
        Time min_time = null;
        Time max_time = null;
        String string;
        switch ( type ) {
            case BOOLEAN :
            case BINARY :
                return true;
            case NUMBER :
            case CURRENCY :
                // Both bounds are inclusive, and an absent bound counts as infinite. With min 1
                // and max 10, 10 passes and 10.5 fails.
                number = (Number) value.getValue();
                dbl = number.doubleValue();
                min = ( minValue != null ? ( (Number) minValue.getValue() ).doubleValue() : Double.NEGATIVE_INFINITY );
                max = ( maxValue != null ? ( (Number) maxValue.getValue() ).doubleValue() : Double.POSITIVE_INFINITY );
                return ( ( min <= dbl ) && ( dbl <= max ) );
            case DATE :
            case DATETIME :
                // Inclusive comparison on Calendar. For DATE the stored max was already moved one
                // day later in the constructor.
                cal = (Calendar) value.getValue();
                if ( minValue != null ) {
                    min_cal = (Calendar) minValue.getValue();
                }
                if ( maxValue != null ) {
                    max_cal = (Calendar) maxValue.getValue();
                }
                return ( min_cal == null || min_cal.before( cal ) || min_cal.equals( cal ) ) && ( max_cal == null || max_cal.after( cal ) || max_cal.equals( cal ) );
            // Time bounds use the same inclusive comparison.
            case TIME :
                time = (Time) value.getValue();
                if ( minValue != null ) {
                    min_time = (Time) minValue.getValue();
                }
                if ( maxValue != null ) {
                    max_time = (Time) maxValue.getValue();
                }
                return ( min_time == null || min_time.before( time ) || min_time.equals( time ) ) && ( max_time == null || max_time.after( time ) || max_time.equals( time ) );
            case STRING :
                // For strings the bounds limit the length and are read from the bound values as
                // numbers. With min 2 and max 5, abc (length 3) passes and abcdef fails. A bound
                // that is not numeric text throws NumberFormatException.
                string = (String) value.getValue();
                min = ( minValue != null ? Double.parseDouble( (String) minValue.getValue() ) : Double.NEGATIVE_INFINITY );
                max = ( maxValue != null ? Double.parseDouble( (String) maxValue.getValue() ) : Double.POSITIVE_INFINITY );
                return ( min <= string.length() && string.length() <= max );
        }
        // Codes with no case, such as UNKNOWN, accept any non-null value.
        return true;
    }

    /**
     * return a human-readable description of the range a single non-range
     * prompt can accept.
     */
    String describeRange() {
        // Strings show the minimum and maximum length on separate lines, and other types show both
        // bounds on one line. ParamValue.describe shows a missing bound with the none message.
        if ( type == STRING ) {
            return "\n" + Messages.getMsg( "prompt.minString" ) + ": " + ParamValue.describe( minValue ) + "\n" + Messages.getMsg( "prompt.maxString" ) + ": " + ParamValue.describe( maxValue );
        } else {
            return "\n" + Messages.getMsg( "min" ) + ": " + ParamValue.describe( minValue ) + "  " + Messages.getMsg( "max" ) + ": " + ParamValue.describe( maxValue );
        }
    }

    /**
     * return the description or name the user has given to the parameter.
     */
    public String getUserText() {
        return userText;
    }

    /**
     * set the description or name the user has given to the parameter.
     */
    public void setUserText( String text ) {
        // Non-null user text clears usesDefault; passing null keeps its current setting.
        if ( text != null ) {
            usesDefault = false;
        }
        userText = text;
    }

    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    /**
     * return the name shown for this parameter.
     */
    public String getDisplayName() {
        return displayName;
    }

    void setBag( String bag ) {
        this.bag = bag;
    }

    String getBag() {
        return bag;
    }

    void setItems( Vector items ) {
        this.items = items;
    }

    /**
     * Returns the live list, not a copy, so callers that change it change this parameter.
     */
    Vector getItems() {
        return items;
    }

    void setDescription( String description ) {
        this.description = description;
    }

    void setFromDefault( boolean fromDefault ) {
        this.fromDefault = fromDefault;
    }

    boolean isFromDefault() {
        return fromDefault;
    }

    ParamValue parsePromptValue( String raw ) {

        // The formula: prefix is recognised after trimming. The checks below trim again, but raw
        // itself is passed on with any spaces it still has.
        if ( raw.trim().startsWith( FORMULA_PREFIX ) ) {
            raw = raw.trim().substring( FORMULA_PREFIX.length() );
        }

        // [] gives an empty array value with no description. Other text starting with [ is parsed
        // as a list, and anything else as one value. A failure while parsing a single value is
        // logged and gives null, but exceptions from parseList propagate to the caller.
        if ( raw.trim().equals( "[]" ) ) {
            return new ArrayValue( new Vector(), null, type );
        } else if ( raw.trim().startsWith( "[" ) ) {
            return parseList( raw );
        } else {
            try {
                return parseValue( raw, null );
            } catch ( Exception e ) {
                Log2.debug( "setting prompt value " + raw + " caused a problem:" );
                e.printStackTrace( Log2.getLogStream() );
                Log2.debug( "...defaulting to no set value." );
                return null;
            }
        }
    }

    private ArrayValue parseList( String raw ) {
        // Drops the opening bracket; the closing one is found later as a separator token.
        if ( raw.startsWith( "[" ) ) {
            raw = raw.substring( 1 );
        }
        Vector array = new Vector();
        // Delimiters come back as tokens and are appended to the buffer, so each element keeps its
        // quotes and parentheses for parseValue. Commas inside quotes or parentheses do not split.
        // For example, [1,2] yields 1 and 2, and [Date(y,m,d),'a,b'] yields Date(y,m,d) and 'a,b'
        // whole.
        StringTokenizer st = new StringTokenizer( raw, "[],'\"()", true );
        boolean inQuotes = false, inSingleQuotes = false, inParens = false;
        StringBuffer currentElementBuffer = new StringBuffer();
        while ( st.hasMoreTokens() ) {
            String input = st.nextToken();
            currentElementBuffer.append( input );
            if ( inQuotes == false && inSingleQuotes == false ) {
                if ( input.equals( "\"" ) ) {
                    inQuotes = true;
                    continue;
                } else if ( input.equals( "'" ) ) {
                    inSingleQuotes = true;
                    continue;
                } else if ( input.equals( "(" ) ) {
                    inParens = true;
                    continue;
                } else if ( inParens ) {
                    if ( input.equals( ")" ) ) {
                        inParens = false;
                    }
                    continue;
                } else if ( input.equals( "]" ) || input.equals( "," ) ) {
                    // The buffer ends with the separator just appended, so the last character is
                    // cut off. Text after the last separator is never parsed, so a list without a
                    // closing ] loses its final element.
                    ParamValue valueItem = parseValue( currentElementBuffer.substring( 0, currentElementBuffer.length() - 1 ), null );
                    array.add( valueItem );
                    currentElementBuffer = new StringBuffer();
                    continue;
                }
            } else if ( inQuotes && input.equals( "\"" ) ) { // quote in quotes
                inQuotes = false;
                continue;
            } else if ( inSingleQuotes && input.equals( "'" ) ) { // quote in quotes
                inSingleQuotes = false;
            }
        }
        return new ArrayValue( array, null, type );
    }

}
