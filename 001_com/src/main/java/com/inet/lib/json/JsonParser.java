package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Parser that reads JSON data into objects of the expected types.
 */
class JsonParser {

    /**
     * Shared by readString, readValue and readRawValue; each resets it at the start and returns a
     * toString copy.
     */
    private final StringBuilder buffer = new StringBuilder();

    private final Reader reader;

    /**
     * Character pushed back with {@link #unread(int)}.
     */
    private int peeked;
    /**
     * Only one char of pushback: a second unread before a read replaces the first.
     */
    private boolean hasPeeked;


    /**
     * Holder of the unknown JSON fields per object.
     */

    private final Map<Object,Map<String,String>> unknownFields;

    /**
     * Used to resolve the generic types of fields.
     */

    private final JsonTypeResolver typeResolver;

    /**
     * Set of the interned values to avoid duplicated instances.
     */
    private final HashMap<Object,Object> interned = new HashMap<Object,Object>();



    /**
     * The constructor.
     *
     * @param reader
     *            the reader to read the JSON stream from.
     * @param unknownFields
     *            the holder of the unknown JSON fields, or <code>null</code>
     * @param typeResolver
     *            used to resolve the generic types of fields
     */
    JsonParser( Reader reader, Map<Object,Map<String,String>> unknownFields, JsonTypeResolver typeResolver ) {
        this.reader = reader;
        this.unknownFields = unknownFields;
        this.typeResolver = typeResolver;
    }

    /**
     * Read a set of values
     * @param types the expected types
     * @return the list of values
     * @throws IOException if any IO error occurred.
     */
    Object[] readValues( Type[] types ) throws IOException {
        // The top level must be a JSON array with exactly types.length elements, each read with
        // the type at the same position.
        Object[] values = new Object[types.length];
        int ch = nextNonSpace();
        if( ch == '[' ) {
        	// With no types, only '[' is consumed and the rest of the stream is left unread.
        	for(int i = 0; i < types.length; i++) {
                values[i] = readValue2( types[i] );
                int ch2 = nextNonSpace();
                switch( ch2 ) {
                    case ',':
                        // A comma after the last expected value means too many values.
                        if( i >= types.length - 1 ) {
                            throw new JsonException( "Unexpected character: " + (char)ch2 );
                        }
                        break;
                    case ']':
                        // A ']' before the last value means too few, e.g. two types and "[1]".
                        if( i < types.length - 1 ) {
                            throw new JsonException( "Unexpected character: " + (char)ch2 );
                        }
                        break;
                    case -1: // End of stream
                        throw new JsonException( "Unexpected end of stream" );
                    default:
                        throw new JsonException( "Unexpected character: " + (char)ch2 + " [" + ch2 + "]" );
                }
            }
        } else if( ch == -1 ) {
            throw new JsonException( "Unexpected end of stream, no data at all" );
        } else {
            throw new JsonException( "Unexpected character: " + (char)ch + " [" + ch + "]" );
        }
        return values;
    }

    /**
     * @param type the expected type of the value
     * @return the value
     * @throws IOException if any IO error occurred.
     */
    Object readValue2( Type type ) throws IOException {
        int ch = nextNonSpace();
        switch( ch ) {
            case '"':
            case '\'':
                // Both quote styles are accepted. Quoted values convert leniently: a type without
                // a conversion gets the String itself.
                return convertScalar( readString( (char)ch ), type );
            case '{':
                try {
                    return readObject( type );
                } catch( Exception ex ) {
                    throw JsonException.wrap( ex );
                }
            case '[':
                return readList( type );
            case -1:
                throw new JsonException( "Unexpected end of JSON data" );
            default:
                // Unquoted tokens such as numbers, true, false and null are read up to the next
                // delimiter and parsed strictly.
                unread( ch );
                return parseScalar( readValue(), type );
        }
    }

    /**
     * @param type the expected type of the object
     * @return the object
     * @throws IOException if any IO error occurred.
     */
    Object readObject( Type type ) throws IOException {
        // The instance is created before any content is read, so the type needs a no-arg
        // constructor or a collection fallback in TypeInfo.create.
        TypeInfo typeInfo = TypeInfo.forType( type );
        Object object = typeInfo.create();
        Type keyType;
        Type valueType;
        boolean isMap;
        // Map handling depends on the created instance, not the declared type. A raw Map gets
        // Object keys and values.
        if( object instanceof Map<?,?> ) {
            isMap = true;
            Type[] genericTypes = typeInfo.getTypeArguments();
            if( genericTypes != null ) {
                keyType = genericTypes[0];
                valueType = genericTypes[1];
            } else {
                keyType = valueType = Object.class;
            }
        } else {
            isMap = false;
            // Object keys are read as strings and used as field names.
            keyType =  String.class;
            valueType = null;
        }
        // Rejects a comma at the start or a second comma in a row; a comma right before '}' is
        // accepted.
        boolean separator = true;
        for( ;; ) {
            int ch = nextNonSpace();
            switch( ch ) {
                case '}':
                    return object;
                case ',':
                    if( separator ) {
                        throw new JsonException( "Unexpected character: " + (char)ch );
                    }
                    separator = true;
                    continue;
                case -1:
                    throw new JsonException( "Unexpected end of JSON data" );
            }
            unread( ch );

            // For maps the key is converted to the key type, e.g. "1" becomes Integer 1 for
            // Map<Integer,...>.
            Object key = readValue2( keyType );

            // ':'
            if( nextNonSpace() != ':' ) {
                throw new JsonException( "Expected a character ':' after a key name." );
            }
            if( isMap ) {
                Object value = readValue2( valueType );
                ( (Map)object ).put( key, value );
            } else {
                Field field = typeInfo.findField( String.valueOf( key ) );
                if( field == null ) {
                    // The raw text of an unknown field is consumed in any case; it is kept only
                    // when a holder accepts it, otherwise parsing fails.
                    if( !recordUnknownField( object, String.valueOf( key ), readRawValue() ) ) {
                        throw new JsonException( "Field '" + key + "' not found in " + object.getClass().getName() + "." );
                    }
                } else {
                    // The field type is resolved against the actual object, so generic fields get
                    // concrete types.
                    Object value = readValue2( typeResolver.getGenericType( object, field ) );
                    try {
                        field.set( object, value );
                    } catch( IllegalAccessException aex ) {
                        // A failed set is only printed; the value is dropped and parsing
                        // continues.
                        aex.printStackTrace();
                    }
                }
            }
            // A value was read, so the next comma is legal.
            separator = false;
        }
    }

    private Object readList( Type type ) throws IOException {
        TypeInfo typeInfo = TypeInfo.forType( type );
        Class<?> clazz = typeInfo.getClazz();
        Class<?> valueType;
        Type[] genericTypes = typeInfo.getTypeArguments();
        if( genericTypes != null ) {
            // Only the element class is kept, so nested type arguments are lost, e.g.
            // List<Map<String,Integer>> reads each element as a raw Map with Object keys and
            // values.
            valueType = TypeInfo.forType( genericTypes[0] ).getClazz();
        } else {
            valueType = Object.class;
        }
        Collection<Object> list;
        if( clazz.isArray() ) {
            list = new ArrayList<Object>();
            // Array items are first collected in a list, then copied into an array of the
            // component type once the size is known.
            valueType = clazz.getComponentType();
        } else {
            list = (Collection<Object>)createInstance( type );
        }
        boolean separator = true;
        for( ;; ) {
            int ch = nextNonSpace();
            switch( ch ) {
                case ']':
                    if( clazz.isArray() ) {
                        Object array = Array.newInstance( valueType, list.size() );
                        int i = 0;
                        for( Object object : list ) {
                            // Array.set unwraps for primitive arrays, e.g. Integer into int[]; a
                            // null element in a primitive array throws IllegalArgumentException.
                            Array.set( array, i++, object );
                        }
                        return array;
                    }
                    return list;
                case ',':
                    if( separator ) {
                        throw new JsonException( "Unexpected character: " + (char)ch );
                    }
                    separator = true;
                    continue;
                case -1:
                    throw new JsonException( "Unexpected end of JSON data" );
            }
            unread( ch );
            Object object = readValue2( valueType );
            list.add( object );
            separator = false;
        }
    }

    /**
     * Returns next (first non-space) character.
     *
     * @return the next character (considering {@link #read()} methods).
     * @throws IOException
     *             if any IO error occurred.
     */
    private int nextNonSpace() throws IOException {
        int ch;
        do {
            ch = read();
        } while( ch <= ' ' && ch >= 0 );
        return ch;
    }

    /**
     * Returns next character. If there is a character pushed back with
     * {@link #unread(int)}, returns it.
     *
     * @return the next character from the stream of characters.
     * @throws IOException
     *           if any IO error occurred.
     */
    private int read() throws IOException {
        if( hasPeeked ) {
            hasPeeked = false;
            return peeked;
        }
        return reader.read();
    }

    /**
     * Sets the specified peeked character.
     *
     * @param ch the character to store.
     */
    private void unread( int ch ) {
        peeked = ch;
        hasPeeked = true;
    }

    /**
     * Reading a string until the closing quote character has been reached.
     *
     * @param start
     *            the starting character - used to close the string reading
     *            operation.
     * @return the stored string.
     * @throws IOException
     *             if any IO error occurred.
     */
    private String readString( char start ) throws IOException {
        StringBuilder sb = buffer;
        sb.setLength( 0 );
        for( ;; ) {
            int ch = read();
            switch( ch ) {
                case '\\':
                    // At end of stream esc is -1 and ends in the illegal-escape error.
                    int esc = read();
                    switch( esc ) {
                        case '"':
                        case '\'':
                        case '\\':
                        case '/':
                            sb.append( (char)esc );
                            break;
                        case 'b':
                            sb.append( '\b' );
                            break;
                        case 'f':
                            sb.append( '\f' );
                            break;
                        case 'n':
                            sb.append( '\n' );
                            break;
                        case 'r':
                            sb.append( '\r' );
                            break;
                        case 't':
                            sb.append( '\t' );
                            break;
                        case 'u':
                            StringBuilder hex = new StringBuilder();
                            for( int i = 0; i < 4; i++ ) {
                                // Exactly four hex digits follow; a non-hex char makes parseInt
                                // throw NumberFormatException, not JsonException.
                                hex.append( (char)read() );
                            }
                            sb.append( (char)Integer.parseInt( hex.toString(), 16 ) );
                            break;
                        default:
                            throw new JsonException( "Illegal escape character:" + (char)esc );
                    }
                    break;
                case '\r':
                case '\n':
                case -1:
                    // Raw line breaks are not allowed inside a string; they must be escaped.
                    throw new JsonException( "Quotation mark not cloesd." );
                default:
                    if( ch == start ) {
                        // Only the opening quote char ends the string, so a '"' inside a
                        // single-quoted string is literal, and vice versa.
                        return (String)intern( sb.toString() );
                    }
                    sb.append( (char)ch );
                    break;
            }
        }
    }

    /**
     * Reading direct values until the next {@code ,}, {@code ]} or {@code }} character has been reached
     * or at the end.
     *
     * @return the stored string.
     * @throws IOException
     *           if any IO error occurred.
     */
    private String readValue() throws IOException {
        StringBuilder sb = buffer;
        sb.setLength( 0 );
        for( ;; ) {
            int c = read();
            switch( c ) {
                case '}':
                case ',':
                case ']':
                    // The delimiter is pushed back for the caller and falls through to the return.
                    // Spaces around the token are trimmed, e.g. "12 ," gives "12".
                    unread( c );
                case -1:
                    return sb.toString().trim();
                default:
                    sb.append( (char)c );
                    break;
            }
        }
    }

    private String readRawValue() throws IOException {
        StringBuilder sb = buffer;
        sb.setLength( 0 );
        // Holds the closer expected by each outer level; paranthesesEnd holds the innermost one.
        // At the top level -1 is pushed as char 0xFFFF, so only the stack size decides the top
        // level.
        Stack<Character> parantheses = new Stack<Character>();
        int paranthesesEnd = -1;
        for( ;; ) {
            int c = read();
            switch( c ) {
                case '{':
                    parantheses.push( new Character( (char)paranthesesEnd ) );
                    paranthesesEnd = '}';
                    sb.append( (char)c );
                    break;
                case '[':
                    parantheses.push( new Character( (char)paranthesesEnd ) );
                    paranthesesEnd = ']';
                    sb.append( (char)c );
                    break;
                // A quoted string is copied as is, so delimiters inside it do not count.
                case '"':
                case '\'':
                    sb.append( (char)c );
                    for( int q = read(); q != c; q = read() ) {
                        if( q == '\\' ) {
                            sb.append( (char)q );
                            q = read();
                        }
                        if( q == -1 ) {
                            throw new JsonException( "Unexpected end of JSON data" );
                        }
                        sb.append( (char)q );
                    }
                    sb.append( (char)c );
                    break;
                // Only a comma at the top level ends the raw value.
                case ',':
                    if( parantheses.size() == 0 ) {
                        unread( c );
                        return sb.toString();
                    }
                    sb.append( (char)c );
                    break;
                // At the top level a closer belongs to the enclosing object or list, so it ends
                // the value. Otherwise it falls through to leave the nesting level.
                case '}':
                case ']':
                    if( parantheses.size() == 0 ) {
                        unread( c );
                        return sb.toString();
                    }
                default:
                    // A closer leaves a level only when it matches the innermost opener; any other
                    // closer is copied as text.
                    if( c == paranthesesEnd ) {
                        paranthesesEnd = parantheses.pop().charValue();
                    }
                    sb.append( (char)c );
                    break;
                // End of data is accepted only at the top level.
                case -1:
                    if( parantheses.size() == 0 ) {
                        return sb.toString();
                    }
                    throw new JsonException( "Unexpected end of JSON data" );
            }
        }
    }

    /**
     * Converts the specified value string to the appropriate primitive type
     * instance.
     *
     * @param value
     *            the string to parse.
     * @param type
     *            the expected field type.
     * @return a value of a supported primitive type.
     */
    private static Object convertScalar( String value, Type type ) {
        if( type == Character.class || type == char.class ) {
            // Keeps only the first char; an empty string throws StringIndexOutOfBoundsException.
            return new Character( value.charAt( 0 ) );
        }
        // Lenient: a type without a conversion gets the String itself.
        return TypeInfo.forType( type ).convertValue( value, true );
    }

    /**
     * Converts the specified value string to the appropriate primitive type
     * instance.
     *
     * @param value
     *            the string to parse.
     * @param type
     *            the expected field type.
     * @return a value of a supported primitive type.
     */
    private Object parseScalar( String value, Type type ) {
        // "null" in any letter case gives null, even for primitive types.
        if( value.equalsIgnoreCase( "null" ) ) {
            return null;
        }
        // Only primitive types match here; wrappers such as Integer go through valueOf in
        // TypeInfo.
        if( type == int.class ) {
            return intern( Integer.valueOf( value ) );
        } else if( type == long.class ) {
            return intern( Long.valueOf( value ) );
        } else if( type == double.class ) {
            return intern( Double.valueOf( value ) );
        } else if( type == float.class ) {
            return intern( Float.valueOf( value ) );
        } else if( type == short.class ) {
            return intern( Short.valueOf( value ) );
        } else if( type == byte.class ) {
            return intern( Byte.valueOf( value ) );
        } else if( type == boolean.class ) {
            // Anything other than "true" or "1" (any case) is false, e.g. "yes" gives false.
            return Boolean.valueOf( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "1" ) );
        } else if( type == Date.class ) {
            try {
                Date date = new Date();
                // Dates are milliseconds since the epoch, e.g. 1000 is one second after it.
                date.setTime( Long.parseLong( value ) );
                return date;
            } catch( Exception ex ) {
                // An unparsable date is printed and read as null.
                ex.printStackTrace();
                return null;
            }
        }
        // Strict: a type without a conversion throws JsonException.
        return TypeInfo.forType( type ).convertValue( value, false );
    }

    private static Object createInstance( Type type ) {
        return TypeInfo.forType( type ).create();
    }

    /**
     * Register a new unknown field if the {@link #unknownFields} holder is set.
     *
     * @param object
     *            the object with the unknown field.
     * @param key
     *            the unknown field key.
     * @param rawValue
     *            the unknown field value.
     * @return <code>true</code> if has been added, <code>false</code> otherwise.
     */
    private boolean recordUnknownField( Object object, String key, String rawValue ) {
        // Objects whose class is exactly Object never record unknown fields, so an unknown key on
        // them fails.
        if( unknownFields != null && object.getClass() != Object.class ) {
            Map<String,String> fields = unknownFields.get( object );
            if( fields == null ) {
                fields = new HashMap<String,String>();
                unknownFields.put( object, fields );
            }
            // A repeated unknown key keeps the last raw value.
            fields.put( key, rawValue );
            return true;
        }
        return false;
    }

    /**
     * Returns a previously read equal instance of the value to avoid duplicates.
     *
     * @param <T>
     *            the generic value of this method.
     * @param key
     *            the value to intern.
     * @return the interned instance equal to the given value.
     */
    private <T> T intern( T key ) {
        // Equal values share one instance per parser, e.g. two reads of "abc" return the same
        // String. Every interned value is held until the parser is discarded.
        Object interned = this.interned.get( key );
        if( interned != null ) {
            return (T)interned;
        }
        this.interned.put( key, key );
        return key;
    }
}
