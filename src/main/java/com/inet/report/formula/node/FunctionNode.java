/*
 * Evaluates a call of a built-in formula function chosen by its numeric id. A few ids pick which
 * arguments to evaluate. All others evaluate every argument first, send the aggregate range to
 * aggregate, yield null when any argument is null, and then dispatch on the id to math, text,
 * date, page and color code. The static helpers number, text, elements and calendar turn argument
 * values into doubles, strings, lists and calendars, so each case stays short. The result type is
 * resolved once and cached. Evaluation time, binding, optimization and formula text all recurse
 * into the argument nodes.
 */
package com.inet.report.formula.node;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportException2;
import com.inet.report.SpecialField;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.functions.FunctionRegistry;
import com.inet.report.formula.functions.Token;
import com.inet.report.formula.numeric.BigNumber;
import com.inet.report.SqlDialect;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Call of a built-in function of the formula language, identified by its id in the {@link FunctionRegistry}. The
 * aggregate functions that the resolver builds around a field evaluate that field; over an array they aggregate its
 * elements.
 */
public class FunctionNode extends BaseFormulaNode implements Serializable {

    /**
     * Id in the FunctionRegistry; it selects the case in evaluate and aggregate, the name and the
     * evaluation time.
     */
    private final int index;

    /**
     * Never null after construction; optimize2 replaces its entries in place.
     */
    private FormulaNode[] args;

    /**
     * Cache for getResultType, where UNSET_INT means not yet resolved; copy carries the cached
     * value over.
     */
    private int resultType = UNSET_INT;

    /**
     * Creates a call.
     * @param index the id of the function
     * @param args the arguments, may be null for none
     * @param location the position in the formula
     */
    public FunctionNode( int index, FormulaNode[] args, SourceRange location ) {
        super( location );
        this.index = index;
        // A null argument list becomes an empty array, so every loop over args runs without a null
        // check.
        this.args = args == null ? new FormulaNode[0] : args;
    }

    /**
     * Creates a call.
     * @param args the arguments, may be null for none
     * @param location the position in the formula
     * @param index the id of the function
     */
    public FunctionNode( FormulaNode[] args, SourceRange location, int index ) {
        this( index, args, location );
    }

    /**
     * @return the id of the function
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the arguments
     */
    public FormulaNode[] getArguments() {
        return args;
    }

    @Override
    public Object evaluate( EvalContext context ) throws ReportException2 {
        // These cases evaluate only the arguments they need, so they run before the loop below
        // evaluates all of them and before null propagation; isnull and hasvalue must see a null
        // argument.
        switch( index ) {
            case 1200: // choose
                // The selector counts from 1 and args[0] is the selector itself: with three
                // arguments a choice of 2 returns the third argument, and a choice of 0 or 3
                // returns null.
                int choice = (int)number( arg( context, 0 ) );
                return choice >= 1 && choice < args.length ? args[choice].evaluate( context ) : null;
            case 1201: // iif
                // Only a value equal to Boolean.TRUE picks the second argument; null, false or a
                // number pick the third.
                return Boolean.TRUE.equals( arg( context, 0 ) ) ? args[1].evaluate( context ) : args[2].evaluate( context );
            case 1202: // switch
                // Arguments come in condition/value pairs and the first true condition wins; with
                // three arguments only the pair at 0 and 1 is checked, and the unpaired last one
                // is never evaluated.
                for( int i = 0; i + 1 < args.length; i += 2 ) {
                    if( Boolean.TRUE.equals( args[i].evaluate( context ) ) ) {
                        return args[i + 1].evaluate( context );
                    }
                }
                return null;
            case 1222: // isnull
                return Boolean.valueOf( arg( context, 0 ) == null );
            case 1521: // hasvalue
                return Boolean.valueOf( arg( context, 0 ) != null );
            default:
        }
        Object[] v = new Object[args.length];
        for( int i = 0; i < args.length; i++ ) {
            v[i] = args[i].evaluate( context );
        }
        // The aggregate range runs before the null check, so a null argument reaches aggregate,
        // which returns it unchanged.
        if( index >= 1020 && index <= 1044 ) {
            return aggregate( v );
        }
        // Every remaining function yields null as soon as one argument is null, so no case below
        // handles null input.
        for( Object value : v ) {
            if( value == null ) {
                return null;
            }
        }
        // Case changes, month and day names and number and date formatting all use this locale.
        Locale locale = context != null ? context.getTextLocale() : Locale.getDefault();
        switch( index ) {
            case 1000:
                // Passing the argument as pattern keeps a currency input a currency; cases passing
                // null always yield a plain number.
                return num( Math.abs( number( v[0] ) ), v[0] );
            case 1001:
                return num( Math.signum( number( v[0] ) ), null );
            case 1002:
                return num( Math.floor( number( v[0] ) ), v[0] );
            case 1003:
                // Rounds through BigNumber to the given decimals, 0 when the second argument is
                // missing; the first argument must be a Number for the cast.
                return BigNumber.valueOf( (Number)v[0] ).round( v.length > 1 ? (int)number( v[1] ) : 0 );
            case 1004: {
                // Truncates toward zero at the given decimals: -2.567 with 2 gives x = -256.7,
                // ceil gives -256, and dividing by 100 gives -2.56; for 2.567 floor gives 2.56.
                double scale = Math.pow( 10, v.length > 1 ? (int)number( v[1] ) : 0 );
                double x = number( v[0] ) * scale;
                return num( (x < 0 ? Math.ceil( x ) : Math.floor( x )) / scale, v[0] );
            }
            case 1005:
                return BigNumber.valueOf( (Number)v[0] ).remainder( (Number)v[1] );
            case 1006:
                return num( Math.sin( number( v[0] ) ), null );
            case 1007:
                return num( Math.cos( number( v[0] ) ), null );
            case 1008:
                return num( Math.tan( number( v[0] ) ), null );
            case 1009:
                return num( Math.atan( number( v[0] ) ), null );
            case 1011:
                return num( Math.sqrt( number( v[0] ) ), null );
            case 1012:
                return num( Math.exp( number( v[0] ) ), null );
            case 1013:
                return num( Math.log( number( v[0] ) ), null );
            case 1014:
                return num( Math.random(), null );
            case 1070:
                return num( text( v[0] ).length(), null );
            case 1071:
                return text( v[0] ).trim();
            case 1072:
                // Strips only leading whitespace; the next case strips only trailing whitespace,
                // and the one above strips both ends.
                return text( v[0] ).replaceAll( "^\\s+", "" );
            case 1073:
                return text( v[0] ).replaceAll( "\\s+$", "" );
            case 1074:
                return text( v[0] ).toUpperCase( locale );
            case 1075:
                return text( v[0] ).toLowerCase( locale );
            case 1076:
                return new StringBuilder( text( v[0] ) ).reverse().toString();
            case 1077:
                // True when the trimmed text parses as a double, so " 12.5 " counts and "12abc"
                // does not.
                return Boolean.valueOf( parseNumber( text( v[0] ) ) != null );
            case 1078: {
                // A number is returned as it is and a Boolean becomes 1 or 0; any other value must
                // parse as a double, or an error naming the function is thrown.
                if( v[0] instanceof Number ) {
                    return v[0];
                }
                if( v[0] instanceof Boolean ) {
                    return num( ((Boolean)v[0]).booleanValue() ? 1 : 0, null );
                }
                Double d = parseNumber( text( v[0] ) );
                if( d == null ) {
                    throw FormulaException.create( ErrorCode.FunctionTypeRequired, getLocation(), "tonumber", "NUMBER", v[0] );
                }
                return num( d.doubleValue(), null );
            }
            case 1079:
                return toText( v, locale );
            case 1081:
                return repeat( text( v[0] ), (int)number( v[1] ) );
            case 1082:
                return repeat( " ", (int)number( v[0] ) );
            case 1083:
                // With three arguments the first one is the 1-based start, which moves the text
                // and the search to the second and third places.
                return v.length > 2 ? inStr( v[0], v[1], v[2] ) : inStr( v[0], v[1] );
            case 1084:
                // lastIndexOf gives -1 when the search is missing, so adding 1 yields 0 for
                // missing and a 1-based position otherwise.
                return Integer.valueOf( text( v[0] ).lastIndexOf( text( v[1] ) ) + 1 );
            case 1085:
                // The sign of compareTo maps the result to -1, 0 or 1; the comparison uses char
                // values, not the locale.
                return num( Integer.signum( text( v[0] ).compareTo( text( v[1] ) ) ), null );
            case 1086:
                // A missing length is passed as null, which makes mid take the rest of the text.
                return mid( v[0], Integer.valueOf( (int)number( v[1] ) ), v.length > 2 ? Integer.valueOf( (int)number( v[2] ) ) : null, getLocation() );
            case 1087: {
                String s = text( v[0] );
                // The count is clamped between 0 and the length: a negative count gives an empty
                // text, and a count past the end gives the whole text.
                return s.substring( 0, Math.max( 0, Math.min( s.length(), (int)number( v[1] ) ) ) );
            }
            case 1088: {
                String s = text( v[0] );
                // Same clamping, taken from the end: "Report" with 2 starts at 6 - 2 = 4 and gives
                // "rt".
                return s.substring( s.length() - Math.max( 0, Math.min( s.length(), (int)number( v[1] ) ) ) );
            }
            case 1089: {
                // Reads a leading number after optional spaces and sign: "  12.5kg" gives 12.5,
                // ".5" gives 0.5, and text without a leading number gives 0.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile( "^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)" ).matcher( text( v[0] ) );
                return num( m.find() ? Double.parseDouble( m.group().trim() ) : 0, null );
            }
            case 1090:
            case 1096:
                // The cast to char keeps only the low 16 bits of the integer part of the code.
                return String.valueOf( (char)number( v[0] ) );
            case 1091:
            case 1097:
                // Code of the first char, with 0 for an empty text instead of an index error.
                return num( text( v[0] ).length() == 0 ? 0 : text( v[0] ).charAt( 0 ), null );
            case 1093:
                return text( v[0] ).replace( text( v[1] ), text( v[2] ) );
            case 1094: {
                StringBuilder sb = new StringBuilder();
                for( Object o : elements( v[0] ) ) {
                    // The first element gets no separator; later ones get the second argument, or
                    // a single space when it is missing. A non-array value is joined as a
                    // one-element list.
                    sb.append( sb.length() > 0 && v.length > 1 ? text( v[1] ) : sb.length() > 0 ? " " : "" ).append( text( o ) );
                }
                return sb.toString();
            }
            case 1095:
                // The separator is quoted so it matches literally, and the limit -1 keeps trailing
                // empty parts: "a,,b," split at "," gives a, an empty part, b and an empty part.
                return text( v[0] ).split( java.util.regex.Pattern.quote( v.length > 1 ? text( v[1] ) : " " ), -1 );
            case 1098: {
                StringBuilder sb = new StringBuilder( text( v[0] ).toLowerCase( locale ) );
                for( int i = 0; i < sb.length(); i++ ) {
                    // After lowering everything, a char is raised when it starts the text or
                    // follows a non-letter, so "o'neil SMITH" becomes "O'Neil Smith".
                    if( i == 0 || !Character.isLetter( sb.charAt( i - 1 ) ) ) {
                        sb.setCharAt( i, Character.toUpperCase( sb.charAt( i ) ) );
                    }
                }
                return sb.toString();
            }
            case 1100:
                return new java.sql.Date( today().getTimeInMillis() );
            case 1101:
                return new Time( System.currentTimeMillis() );
            case 1102:
            case 1295:
                return new Timestamp( System.currentTimeMillis() );
            case 1103:
                // Three arguments are year, 1-based month and day; Calendar months count from 0,
                // so the month is lowered by one. Otherwise the single value is converted and its
                // time cut off.
                if( v.length >= 3 ) {
                    return new java.sql.Date( calendar( (int)number( v[0] ), (int)number( v[1] ) - 1, (int)number( v[2] ), 0, 0, 0 ).getTimeInMillis() );
                }
                return new java.sql.Date( dateOnly( calendar( v[0] ) ).getTimeInMillis() );
            case 1104:
                if( v.length >= 3 ) {
                    // The hour, minute and second are set on a fixed base day, so only the time of
                    // day carries information.
                    return new Time( calendar( 1970, 0, 1, (int)number( v[0] ), (int)number( v[1] ), (int)number( v[2] ) ).getTimeInMillis() );
                }
                return new Time( calendar( v[0] ).getTimeInMillis() );
            case 1105:
                // A non-number first argument with a second one joins the date of the first with
                // the time of the second; numbers are read as year, month, day and optional hour,
                // minute and second.
                if( v.length >= 2 && !(v[0] instanceof Number) ) {
                    Calendar d = calendar( v[0] ), t = calendar( v[1] );
                    return new Timestamp( calendar( d.get( Calendar.YEAR ), d.get( Calendar.MONTH ), d.get( Calendar.DAY_OF_MONTH ), t.get( Calendar.HOUR_OF_DAY ),
                                    t.get( Calendar.MINUTE ), t.get( Calendar.SECOND ) ).getTimeInMillis() );
                }
                if( v.length >= 3 ) {
                    return new Timestamp( calendar( (int)number( v[0] ), (int)number( v[1] ) - 1, (int)number( v[2] ), v.length > 3 ? (int)number( v[3] ) : 0,
                                    v.length > 4 ? (int)number( v[4] ) : 0, v.length > 5 ? (int)number( v[5] ) : 0 ).getTimeInMillis() );
                }
                return new Timestamp( calendar( v[0] ).getTimeInMillis() );
            case 1114:
                return num( calendar( v[0] ).get( Calendar.YEAR ), null );
            case 1115:
                // Calendar months count from 0, so one is added to give 1 to 12.
                return num( calendar( v[0] ).get( Calendar.MONTH ) + 1, null );
            case 1116:
                return num( calendar( v[0] ).get( Calendar.DAY_OF_MONTH ), null );
            case 1117:
                // Calendar numbers weekdays from 1 for Sunday to 7 for Saturday.
                return num( calendar( v[0] ).get( Calendar.DAY_OF_WEEK ), null );
            case 1118:
                return num( calendar( v[0] ).get( Calendar.HOUR_OF_DAY ), null );
            case 1119:
                return num( calendar( v[0] ).get( Calendar.MINUTE ), null );
            case 1120:
                return num( calendar( v[0] ).get( Calendar.SECOND ), null );
            case 1121: {
                int month = (int)number( v[0] ) - 1;
                // The month counts from 1 but the name arrays count from 0, so it is lowered
                // first; a true second argument selects the short names.
                return v.length > 1 && Boolean.TRUE.equals( v[1] ) ? new DateFormatSymbols( locale ).getShortMonths()[month]
                                : new DateFormatSymbols( locale ).getMonths()[month];
            }
            case 1122: {
                int day = (int)number( v[0] );
                // The weekday arrays of DateFormatSymbols are indexed by the Calendar day
                // constants 1 to 7, so the day is used without shifting.
                return v.length > 1 && Boolean.TRUE.equals( v[1] ) ? new DateFormatSymbols( locale ).getShortWeekdays()[day]
                                : new DateFormatSymbols( locale ).getWeekdays()[day];
            }
            case 1124: {
                java.util.Date date = dateAdd( text( v[0] ), v[1], v[2] );
                // A java.sql.Date input keeps its type; any other input, such as a timestamp or a
                // serial number, yields a Timestamp.
                return v[2] instanceof java.sql.Date ? new java.sql.Date( date.getTime() ) : new Timestamp( date.getTime() );
            }
            case 1125:
                return num( dateDiff( text( v[0] ), calendar( v[1] ), calendar( v[2] ) ), null );
            case 1126:
                // The quarter comes from the 0-based month, so month 7 gives 7 / 3 + 1 = 3. Other
                // intervals read their calendar field and add one when that field is the month.
                return num( "q".equalsIgnoreCase( text( v[0] ) ) ? calendar( v[1] ).get( Calendar.MONTH ) / 3 + 1
                                : calendar( v[1] ).get( field( text( v[0] ) ) ) + (field( text( v[0] ) ) == Calendar.MONTH ? 1 : 0), null );
            case 1171:
                // elements wraps a single value, so a non-array counts as 1.
                return num( elements( v[0] ).size(), null );
            case 1339:
                return num( 1, null );
            case 1340:
                return Boolean.valueOf( v[0] instanceof Object[] || v[0] instanceof Collection );
            case 1190:
                // A Boolean is returned as it is; any other value is true when its numeric reading
                // is nonzero, and unparsable text reads as 0.
                return Boolean.valueOf( v[0] instanceof Boolean ? ((Boolean)v[0]).booleanValue() : number( v[0] ) != 0 );
            case 1192:
                // Flags the value as a currency; a non-number is first read as a double.
                return BigNumber.toCurrency( v[0] instanceof Number ? (Number)v[0] : Double.valueOf( number( v[0] ) ), true );
            case 1225: // pagenumber
                // The page and record values are read through their special fields; getEvalTime
                // marks these ids as evaluated while printing.
                return num( number( context.getFieldValue( false, context.getSpecialField( SpecialField.PAGE_NUMBER ) ) ), null );
            case 1226: // totalpagecount, deferred like the special field until the count is known
                return num( number( context.getFieldValue( false, context.getSpecialField( SpecialField.TOTAL_PAGE_COUNT ) ) ), null );
            case 1514: // actualpagenumber
                return num( context.getRowIndex(), null );
            case 1228: // recordnumber, of the record being printed like the special field
                return num( number( context.getFieldValue( false, context.getSpecialField( SpecialField.RECORD_NUMBER ) ) ), null );
            case 1235:
                return num( context.getRecordCount(), null );
            case 1246:
                return context.getReportTitle();
            case 1240:
                // Takes the context's current date with the time cut off; the next case keeps only
                // its time.
                return new java.sql.Date( dateOnly( calendar( context.getCurrentDate() ) ).getTimeInMillis() );
            case 1241:
                return new Time( context.getCurrentDate().getTime() );
            case 1330:
                // Packs three components with the first argument in the low byte: 1, 2, 3 gives 3
                // << 16 | 2 << 8 | 1 = 197121; a component above 255 spills into the next byte.
                return num( ((int)number( v[2] ) << 16) | ((int)number( v[1] ) << 8) | (int)number( v[0] ), null );
            case 1370:
                // Same packing, with a fourth argument in the top byte.
                return num( ((int)number( v[3] ) << 24) | ((int)number( v[2] ) << 16) | ((int)number( v[1] ) << 8) | (int)number( v[0] ), null );
            case 1520:
                // String.matches requires the whole text to match the pattern, not just a part of
                // it.
                return Boolean.valueOf( text( v[0] ).matches( text( v[1] ) ) );
            default:
                // An id not handled above fails with the function name, or with the id when the
                // registry has no name for it.
                throw FormulaException.create( ErrorCode.UnknownFunction, getLocation(), getName() );
        }
    }

    /**
     * Aggregates the elements of an array; a single value, like the field of a summary, is returned as it is.
     */
    private Object aggregate( Object[] v ) {
        // With no argument the result is null. A value that is not an array or Collection is
        // returned unchanged, so an already computed summary passes through.
        if( v.length == 0 || !(v[0] instanceof Object[] || v[0] instanceof Collection) ) {
            return v.length == 0 ? null : v[0];
        }
        List<Object> values = elements( v[0] );
        // Only Number elements enter the sum, min and max; other elements and nulls are skipped
        // here but still counted by values.size().
        double sum = 0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        int count = 0;
        for( Object o : values ) {
            if( o instanceof Number ) {
                double d = ((Number)o).doubleValue();
                sum += d;
                min = Math.min( min, d );
                max = Math.max( max, d );
                count++;
            }
        }
        switch( index ) {
            case 1020:
                return num( sum, null );
            case 1021:
                // With no numbers, average, maximum and minimum are null while the sum is 0. For
                // [2, "x", 4] the sum is 6, the average is 6 / 2 = 3, and values.size() is 3.
                return count == 0 ? null : num( sum / count, null );
            case 1026:
                return count == 0 ? null : num( max, null );
            case 1027:
                return count == 0 ? null : num( min, null );
            case 1028:
                return num( values.size(), null );
            default:
                // Any other aggregate id returns the array itself.
                return v[0];
        }
    }

    /**
     * Evaluates only the requested argument and gives null past the end, so the lazy cases never
     * touch arguments they skip.
     */
    private Object arg( EvalContext context, int i ) throws ReportException2 {
        return i < args.length ? args[i].evaluate( context ) : null;
    }

    /**
     * Only a currency BigNumber pattern makes the result a currency.
     */
    private static Object num( double value, Object pattern ) {
        return BigNumber.create( value, BigNumber.isCurrency( pattern ) );
    }

    /**
     * Numbers give their double and Booleans give 1 or 0; other values parse their text, and null
     * or unparsable text reads as 0.
     */
    private static double number( Object value ) {
        if( value instanceof Number ) {
            return ((Number)value).doubleValue();
        }
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }
        Double d = value == null ? null : parseNumber( value.toString() );
        return d == null ? 0 : d.doubleValue();
    }

    /**
     * Double.valueOf also accepts forms such as "1e3" and "NaN"; null marks text that is not a
     * number.
     */
    private static Double parseNumber( String text ) {
        try {
            return Double.valueOf( text.trim() );
        } catch( NumberFormatException e ) {
            return null;
        }
    }

    private static String text( Object value ) {
        // Plain Java numbers keep their own toString, so an Integer 3 gives "3" and a Double 3.0
        // gives "3.0".
        if( value instanceof Number && !(value instanceof BigNumber) ) {
            return value.toString();
        }
        if( value instanceof Number ) {
            // A whole BigNumber prints without decimals, so 3.0 gives "3" while 2.5 gives "2.5";
            // infinity and NaN fall through to Double.toString.
            double d = ((Number)value).doubleValue();
            return d == Math.rint( d ) && !Double.isInfinite( d ) ? Long.toString( (long)d ) : Double.toString( d );
        }
        return value == null ? "" : value.toString();
    }

    private static String repeat( String s, int count ) {
        StringBuilder sb = new StringBuilder();
        // A count of zero or below gives an empty text.
        for( int i = 0; i < count; i++ ) {
            sb.append( s );
        }
        return sb.toString();
    }

    /**
     * Expands an object array or Collection into a new list; any other value, null included,
     * becomes the only element.
     */
    private static List<Object> elements( Object array ) {
        List<Object> list = new ArrayList<>();
        if( array instanceof Object[] ) {
            for( Object o : (Object[])array ) {
                list.add( o );
            }
        } else if( array instanceof Collection ) {
            list.addAll( (Collection<?>)array );
        } else {
            list.add( array );
        }
        return list;
    }

    /**
     * Converts a value to text: a number with the given count of decimals (two by default) or a pattern, a date with a
     * pattern or its default form, anything else as it is.
     */
    private static String toText( Object[] v, Locale locale ) {
        Object value = v[0];
        if( value instanceof Number ) {
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance( locale );
            // A non-number second argument is a DecimalFormat pattern; a numeric one is a count of
            // decimals.
            if( v.length > 1 && !(v[1] instanceof Number) ) {
                return new DecimalFormat( text( v[1] ), symbols ).format( ((Number)value).doubleValue() );
            }
            int decimals = v.length > 1 ? (int)number( v[1] ) : 2;
            // The pattern grows with the count: 0 gives "#,##0" and 2 gives "#,##0.00", so 1234.5
            // with 1 decimal prints as 1,234.5 with English symbols.
            StringBuilder pattern = new StringBuilder( "#,##0" );
            for( int i = 0; i < decimals; i++ ) {
                pattern.append( i == 0 ? ".0" : "0" );
            }
            return new DecimalFormat( pattern.toString(), symbols ).format( ((Number)value).doubleValue() );
        }
        // A date uses the pattern only when one is given; otherwise it falls through to its
        // toString.
        if( value instanceof java.util.Date && v.length > 1 ) {
            return new java.text.SimpleDateFormat( text( v[1] ), locale ).format( (java.util.Date)value );
        }
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue() ? "True" : "False";
        }
        return text( value );
    }

    private static Calendar calendar( int year, int month, int day, int hour, int minute, int second ) {
        Calendar c = Calendar.getInstance();
        // clear resets every field, milliseconds included, so the result is exact to the second in
        // the default time zone; the month is 0-based, and out-of-range values roll over
        // leniently.
        c.clear();
        c.set( year, month, day, hour, minute, second );
        return c;
    }

    private static Calendar today() {
        return dateOnly( Calendar.getInstance() );
    }

    private static Calendar dateOnly( Calendar c ) {
        // Keeps year, month and day on a fresh calendar at midnight.
        return calendar( c.get( Calendar.YEAR ), c.get( Calendar.MONTH ), c.get( Calendar.DAY_OF_MONTH ), 0, 0, 0 );
    }

    private static Calendar calendar( Object value ) {
        // A null value leaves this calendar at the current time.
        Calendar c = Calendar.getInstance();
        if( value instanceof java.util.Date ) {
            c.setTime( (java.util.Date)value );
        } else if( value instanceof Number ) {
            // days since 30 December 1899, as date serial numbers count
            c = calendar( 1899, 11, 30, 0, 0, 0 );
            // Days become seconds, rounded to whole seconds before they are turned into
            // milliseconds: 1.5 adds 129600 seconds, one and a half days.
            c.setTimeInMillis( c.getTimeInMillis() + Math.round( ((Number)value).doubleValue() * 86400 ) * 1000L );
        } else if( value != null ) {
            String s = value.toString().trim();
            try {
                // Text longer than 10 chars is read as a timestamp, text with a colon as a time,
                // and anything else as a date in the JDBC escape forms; a parse failure is
                // rethrown with the text.
                c.setTime( s.length() > 10 ? Timestamp.valueOf( s ) : s.indexOf( ':' ) > 0 ? Time.valueOf( s ) : java.sql.Date.valueOf( s ) );
            } catch( IllegalArgumentException e ) {
                throw new IllegalArgumentException( "Not a date: " + s, e );
            }
        }
        return c;
    }

    /**
     * Maps an interval of dateadd, datediff and datepart to a calendar field.
     */
    private static int field( String interval ) {
        // Matching ignores case, and any unknown interval, d included, maps to the day of month. q
        // maps to the month field, so callers scale quarters by 3 themselves.
        switch( interval.toLowerCase() ) {
            case "yyyy":
                return Calendar.YEAR;
            case "q":
            case "m":
                return Calendar.MONTH;
            case "ww":
                return Calendar.WEEK_OF_YEAR;
            case "w":
                return Calendar.DAY_OF_WEEK;
            case "h":
                return Calendar.HOUR_OF_DAY;
            case "n":
                return Calendar.MINUTE;
            case "s":
                return Calendar.SECOND;
            case "y":
                return Calendar.DAY_OF_YEAR;
            default:
                return Calendar.DAY_OF_MONTH;
        }
    }

    /**
     * Adds a number of intervals to a date.
     * @param interval yyyy, q, m, y, d, w, ww, h, n or s
     * @param number the count of intervals
     * @param date the date
     * @return the new date
     */
    public static java.util.Date dateAdd( String interval, Object number, Object date ) {
        Calendar c = calendar( date );
        // The count is truncated to an int; a quarter becomes three months and a ww week becomes
        // seven days.
        int amount = (int)number( number );
        String unit = interval.toLowerCase();
        if( unit.equals( "q" ) ) {
            amount *= 3;
        } else if( unit.equals( "ww" ) ) {
            amount *= 7;
        }
        // w, ww and y are all added as days, so w and y move the date like d.
        c.add( unit.equals( "ww" ) || unit.equals( "w" ) || unit.equals( "y" ) ? Calendar.DAY_OF_MONTH : field( unit ), amount );
        return c.getTime();
    }

    private static long dateDiff( String interval, Calendar from, Calendar to ) {
        String unit = interval.toLowerCase();
        switch( unit ) {
            case "yyyy":
                // Years, quarters and months count boundaries crossed, not full periods: from
                // December of one year to January of the next gives 1 year, 1 quarter and 1 month.
                return to.get( Calendar.YEAR ) - from.get( Calendar.YEAR );
            case "q":
                // Quarters are numbered from the month count: year 10 month 11 gives 131 / 3 = 43,
                // year 11 month 0 gives 132 / 3 = 44, a difference of 1.
                return (to.get( Calendar.YEAR ) * 12L + to.get( Calendar.MONTH )) / 3 - (from.get( Calendar.YEAR ) * 12L + from.get( Calendar.MONTH )) / 3;
            case "m":
                return to.get( Calendar.YEAR ) * 12L + to.get( Calendar.MONTH ) - from.get( Calendar.YEAR ) * 12L - from.get( Calendar.MONTH );
            case "h":
                // Hours, minutes and seconds divide the elapsed milliseconds, so partial units are
                // cut toward zero.
                return (to.getTimeInMillis() - from.getTimeInMillis()) / 3600000L;
            case "n":
                return (to.getTimeInMillis() - from.getTimeInMillis()) / 60000L;
            case "s":
                return (to.getTimeInMillis() - from.getTimeInMillis()) / 1000L;
            default:
                // Days compare the two midnights and round, so a day of 23 or 25 hours across a
                // daylight saving change still counts as one; w and ww give whole weeks of these
                // days.
                long days = Math.round( (dateOnly( to ).getTimeInMillis() - dateOnly( from ).getTimeInMillis()) / 86400000.0 );
                return unit.equals( "w" ) || unit.equals( "ww" ) ? days / 7 : days;
        }
    }

    /**
     * Returns the 1-based position of a text in another, 0 if it is missing.
     * @param text the text to search
     * @param search the text to find
     * @return the position
     */
    public static Object inStr( Object text, Object search ) {
        // indexOf gives -1 when the search is missing, so the result is 0 then and a 1-based
        // position otherwise; an empty search gives 1.
        return Integer.valueOf( text( text ).indexOf( text( search ) ) + 1 );
    }

    private static Object inStr( Object start, Object text, Object search ) {
        // The start is 1-based and clamped, so 0 or a negative start searches from the beginning.
        int from = Math.max( 0, (int)number( start ) - 1 );
        return Integer.valueOf( text( text ).indexOf( text( search ), from ) + 1 );
    }

    /**
     * Returns a part of a text.
     * @param text the text
     * @param start the 1-based start
     * @param length the count of characters, null for the rest
     * @param location the position in the formula for an error
     * @return the part
     * @throws ReportException2 if the start is below 1
     */
    public static String mid( Object text, Integer start, Integer length, SourceRange location ) throws ReportException2 {
        String s = text( text );
        // A start below 1 is an error, while a start past the end gives an empty text.
        if( start.intValue() < 1 ) {
            throw FormulaException.create( ErrorCode.ArrayIndexOOB, location, start );
        }
        int from = Math.min( s.length(), start.intValue() - 1 );
        // A negative length counts as 0 and the end is clamped to the text: "Report" with start 3
        // and length 2 gives from 2 to 4, which is "po".
        int to = length == null ? s.length() : Math.min( s.length(), from + Math.max( 0, length.intValue() ) );
        return s.substring( from, to );
    }

    /**
     * @return the name of the function
     */
    public String getName() {
        String name = FunctionRegistry.nameOf( index );
        // An id without a registered name shows as its number.
        return name != null ? name : String.valueOf( index );
    }

    @Override
    public int getResultType( EvalContext context ) throws ReportException2 {
        if( resultType == UNSET_INT ) {
            // Resolved once through the registry from the arguments and the function name carried
            // in the token, then cached.
            resultType = FunctionRegistry.resolveReturnType( index, args, context, new Token( 301, 0, 0, "", 0, 0, getName() ) );
        }
        return resultType;
    }

    @Override
    public void setEvalTime( EvalContext context, int evalTime ) throws ReportException2 {
        for( FormulaNode arg : args ) {
            arg.setEvalTime( context, evalTime );
        }
    }

    @Override
    public int getEvalTime( EvalContext context ) throws ReportException2 {
        // the page and record numbers are read while printing, as their special fields are
        int time = index == 1225 || index == 1226 || index == 1228 || index == 1514 ? PropertyFormula.EVAL_WHILE_PRINTING : 0;
        // The call is evaluated no earlier than its latest argument, so the maximum over all
        // arguments wins.
        for( FormulaNode arg : args ) {
            time = Math.max( time, arg.getEvalTime( context ) );
        }
        return time;
    }

    @Override
    FormulaNode optimize2( EvalContext context ) throws ReportException2 {
        for( int i = 0; i < args.length; i++ ) {
            // Replaces each argument with its optimized form in place; the call itself is not
            // folded and stays this node.
            args[i] = args[i].optimize( context );
        }
        return this;
    }

    @Override
    BaseFormulaNode copy() {
        // args.clone() gives the copy its own array over the same argument nodes, so optimize2 on
        // one node does not swap the arguments of the other.
        FunctionNode copy = new FunctionNode( index, args.clone(), getLocation() );
        copy.resultType = resultType;
        return copy;
    }

    @Override
    public String toFormulaString( EvalContext context, SqlDialect dialect, boolean useRawData, boolean fieldDuplicates ) throws ReportException2 {
        // Writes name(arg, arg, ...) with each argument in its own formula text for the given
        // dialect.
        StringBuilder sb = new StringBuilder( getName() ).append( '(' );
        for( int i = 0; i < args.length; i++ ) {
            sb.append( i > 0 ? ", " : "" ).append( args[i].toFormulaString( context, dialect, useRawData, fieldDuplicates ) );
        }
        return sb.append( ')' ).toString();
    }

    @Override
    public void bind( EvalContext context ) throws ReportException2 {
        for( FormulaNode arg : args ) {
            arg.bind( context );
        }
    }

    @Override
    public FormulaTreeNode[] getChildren() {
        List<FormulaTreeNode> children = new ArrayList<>();
        addChildren( args, children );
        return children.toArray( new FormulaTreeNode[children.size()] );
    }

    @Override
    public String toString() {
        return getName() + "(...)";
    }
}
