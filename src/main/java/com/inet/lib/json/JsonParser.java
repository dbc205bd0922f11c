/*
 * Reads JSON text one character at a time from a Reader and builds Java values of requested types:
 * maps, collections, arrays, plain objects filled by reflection, records built from a map, and
 * JsonObject holders. parseValues and parseValue look at the first non-space character and hand
 * off to parseObject, parseArray or the quoted and unquoted scalar readers, which call parseValue
 * again for nested values. A one-character pushback slot lets a scanner hand its terminator back
 * to the caller. One StringBuilder is shared by the three text scanners, and the function given to
 * the base class keeps one stored instance per equal value.
 */
package com.inet.lib.json;

import java.awt.Color;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A parser for JSON data read from a reader.
 *
 */
class JsonParser extends BaseParser
{
    /**
     * The JSON source; it is only read through read(), so a pushed-back character is always
     * returned before new input.
     */
    private final Reader reader;

    /**
     * True while previous holds a character that the next read() must return instead of reading
     * from the reader.
     */
    private boolean usePrevious;

    /**
     * The single pushed-back character; a second back() before a read() overwrites it.
     */
    private int previous;

    /**
     * Scratch buffer shared by readQuote, readValue and readJson; each clears it on entry and
     * turns it into a String before returning, so none of them may run while another's result is
     * still in the buffer.
     */
    private final StringBuilder cachesBuilder = new StringBuilder();

    /**
     * Constructor
     * 
     * @param reader the reader contain the JSON
     * @param extraFields the data holder for extra fields
     * @param typeResolver the type resolver for raw type information
     */
    JsonParser( @Nonnull Reader reader, @Nullable Map<Object, Map<String, String>> extraFields,
                @Nonnull JsonTypeResolver typeResolver )
    {
        // The function acts as an interning pool: the first object seen for a given
        // equals/hashCode is stored, and later equal objects are replaced by it, e.g. a second
        // parsed "abc" returns the first "abc" instance. The map lives as long as the parser.
        super( (Map)extraFields, typeResolver, new Function<Object, Object>()
        {
            private HashMap<Object, Object> objectPool = new HashMap<>();

            @Override
            public @Nonnull Object apply( @Nonnull Object obj )
            {
                // A hit returns the stored instance; a miss stores the argument as its own key and
                // value.
                Object old = objectPool.get( obj );
                if( old != null )
                {
                    return old;
                }
                objectPool.put( obj, obj );
                return obj;
            }
        } );
        this.reader = reader;
    }

    /**
     * Parse the data as value array.
     * 
     * @param types the types of the values
     * @return the next objects
     * @throws IOException if the data are not complete
     * @throws JsonException format or I/O exception
     */
    Object[] parseValues( @Nonnull Type[] types ) throws IOException, JsonException
    {
        // Expects a JSON array whose element i is converted to types[i]; the element count must
        // equal types.length.
        Object[] result = new Object[types.length];
        int ch = readNonSpace();
        if( ch == '[' )
        {
            // With zero types the loop never runs and the method returns after consuming only the
            // '['.
            for( int i = 0; i < types.length; i++ )
            {
                result[i] = parseValue( types[i], null );
                ch = readNonSpace();
                switch( ch )
                {
                    case -1:
                        throw new EOFException( "Unexpected end of stream" );
                    case ',':
                        // A comma after the last expected element means the array has more values
                        // than types.
                        if( i >= types.length - 1 )
                        {
                            throw new JsonException( "Unexpected character: " + (char)ch );
                        }
                        break;
                    // A ']' is only accepted after the last expected element, e.g. with 3 types a
                    // ']' after the second value (i = 1) throws.
                    case ']':
                        if( i >= types.length - 1 )
                        {
                            // This break leaves only the switch; the for loop then ends because i
                            // is the last index.
                            break;
                        }
                        throw new JsonException( "Unexpected character: " + (char)ch );
                    default:
                        throw new JsonException( "Unexpected character: " + (char)ch + " [" + ch + "]" );
                }
            }
            return result;
        }
        // Reached when the first non-space character is not '['.
        if( ch == -1 )
        {
            throw new EOFException( "Unexpected end of stream, no data at all" );
        }
        throw new JsonException( "Unexpected character: " + (char)ch + " [" + ch + "]" );
    }

    /**
     * Orchestrates the parsing activity.
     *
     * @param type - java type handled
     * @param parentType - type of the object
     * @return - object read from the input
     * @throws IOException in case of JSON failure
     */
    Object parseValue( @Nonnull Type type, @Nullable Type parentType ) throws IOException
    {
        // Dispatches on the first non-space character; anything other than a brace, bracket or
        // quote starts an unquoted literal.
        int ch = readNonSpace();
        switch( ch )
        {
            case '{':
                return parseObject( type, parentType );
            case '[':
                return parseArray( type, parentType );
            // Single quotes are accepted as string delimiters as well as double quotes.
            case '\'':
            case '"':
                return convertQuoteValue( readQuote( (char)ch ), type );
            case -1:
                throw new EOFException( "Unexpected end of JSON data" );
        }
        // The first character of an unquoted literal is part of its text, so it is pushed back for
        // readValue to collect.
        back( ch );
        return convertNonquotedValue( readValue(), type );
    }

    /**
     * Parse an JSON object
     * 
     * @param type the class to create
     * @param parentType the context
     * @return the object
     * @throws IOException cannot read data
     */
    Object parseObject( @Nonnull Type type, @Nullable Type parentType ) throws IOException
    {
        // The wrapper's create type decides how members are stored: 1 is a map, 2 a JsonObject, 3
        // a record, and anything else a plain object whose fields are set by reflection.
        ClassWrapper wrapper = ClassWrapper.getWrapper( type, parentType );
        int objectType = wrapper.getCreateType();
        Object obj;
        Type keyGenericType;
        Type valueGenericType = null;
        switch( objectType )
        {
            // An untyped Object target has no break here and falls through into case 1; objectType
            // is set to 1 so the later switches also treat it as a map.
            default:
                if( type == Object.class )
                {
                    // an untyped object is read as map
                    wrapper = ClassWrapper.getWrapper( Map.class, parentType );
                    objectType = 1;
                }
                else
                {
                    // Plain objects take String keys; each value's type is resolved later from the
                    // matching field, not from valueGenericType.
                    obj = wrapper.create();
                    keyGenericType = String.class;
                    valueGenericType = null;
                    break;
                }
            case 1: // map
                obj = wrapper.create();
                // For a generic map such as Map<Integer, String>, keys are converted to Integer
                // and values to String; a raw map reads both as Object.
                Type[] types = wrapper.getTypeArguments();
                if( types != null )
                {
                    keyGenericType = types[0];
                    valueGenericType = types[1];
                }
                else
                {
                    keyGenericType = valueGenericType = Object.class;
                }
                break;
            case 2: // JsonObject
                // A JsonObject gathers field values into its maps and builds the real instance at
                // the closing brace.
                obj = new JsonObject( wrapper );
                keyGenericType = String.class;
                break;
            case 3: // record
                // Record components are gathered into a plain map and handed to createRecord at
                // the closing brace.
                obj = new HashMap<>();
                keyGenericType = String.class;
        }
        // isFirst is true right after '{' or after a comma, so it only rejects a comma in those
        // places, e.g. "{," or ",,".
        boolean isFirst = true;
        for( ;; )
        {
            int ch = readNonSpace();
            switch( ch )
            {
                // Records and JsonObject holders are turned into their final instance here; maps
                // and plain objects are returned as filled.
                case '}':
                    switch( objectType )
                    {
                        case 3:
                            return wrapper.createRecord( (Map)obj );
                        case 2:
                            return ( (JsonObject)obj ).create();
                    }
                    return obj;
                case ',':
                    if( isFirst )
                    {
                        throw new JsonException( "Unexpected character: " + (char)ch );
                    }
                    isFirst = true;
                    continue;
                case -1:
                    throw new EOFException( "Unexpected end of JSON data" );
                default:
                    // Puts back the first key character so parseValue can read a quoted or
                    // unquoted key.
                    back( ch );
                    break;
            }

            // read key
            Object key = parseValue( keyGenericType, parentType );

            // read :
            ch = readNonSpace();
            // Every key must be followed by a colon; otherwise parsing stops.
            if( ch != ':' )
            {
                throw new JsonException( "Expected a character ':' after a key name." );
            }

            // read value
            try
            {
                // For every kind a repeated key replaces the earlier value, because each map put
                // and each field.set simply overwrites.
                switch( objectType )
                {
                    case 1:
                        // get or create the value type
                        Type valueType = typeResolver.getMapValueType( key, valueGenericType );
                        Object value = parseValue( valueType, type );
                        ( (Map<Object, Object>)obj ).put( key, value );
                        break;
                    case 2:
                        // On a JsonObject an unknown key keeps its value as raw JSON text from
                        // readJson, without converting it.
                        Field field = wrapper.findField( String.valueOf( key ) );
                        if( field == null )
                        {
                            ( (JsonObject)obj ).extraFieldValues.put( String.valueOf( key ), readJson() );
                        }
                        else
                        {
                            // Known fields are parsed to the field's declared generic type.
                            Type fieldType = field.getGenericType();
                            value = parseValue( fieldType, type );
                            ( (JsonObject)obj ).fieldValues.put( String.valueOf( key ), value );
                        }
                        break;
                    case 3:
                        field = wrapper.findField( String.valueOf( key ) );
                        if( field == null )
                        {
                            // save it for later creation of extra field for the json writer
                            saveExtraField( obj, String.valueOf( key ) );
                            break;
                        }
                        // Records resolve the field type with a null instance, while plain objects
                        // below pass obj so the resolver can use the object being filled.
                        Type fieldType = typeResolver.getGenericType( null, field );
                        value = parseValue( fieldType, type );
                        ( (Map<String, Object>)obj ).put( String.valueOf( key ), value );
                        break;
                    default:
                        field = wrapper.findField( String.valueOf( key ) );
                        if( field == null )
                        {
                            // save it for later creation of extra field for the json writer
                            saveExtraField( obj, String.valueOf( key ) );
                            break;
                        }
                        fieldType = typeResolver.getGenericType( obj, field );
                        value = parseValue( fieldType, type );
                        try
                        {
                            // If access is refused, the stack trace goes to the JSON error stream,
                            // the value is dropped and parsing continues.
                            field.set( obj, value );
                        }
                        catch( IllegalAccessException ex )
                        {
                            ex.printStackTrace( Json.getErrorStream() );
                        }
                }
            }
            catch( Exception ex )
            {
                // Any failure while reading a value, including a nested JsonException or a
                // NumberFormatException from a conversion, is wrapped with the key and target
                // type, so nested failures form a chain with one wrapper per level.
                String message = "Can't parse value for field '" + key + "' in type '" + type.getTypeName() + "'";

                Throwable cause = ex.getCause();
                if( cause != null )
                {
                    message += "\n" + cause.toString();
                }

                throw new JsonException( message, ex );
            }
            // A member has been read, so the next comma is allowed.
            isFirst = false;
        }
    }

    @Override
    String parseExtraFieldValue() throws JsonException, IOException
    {
        // Extra-field values are kept as raw JSON text, read from the current position up to the
        // next top-level comma or closing bracket.
        return readJson();
    }

    @SuppressWarnings( "unchecked" )
    private Object parseArray( @Nonnull Type type, Type parentType ) throws IOException
    {
        // Java arrays and untyped targets are first collected into an ArrayList because the length
        // is unknown until ']'; other collections are created by the wrapper.
        ClassWrapper wrapper = ClassWrapper.getWrapper( type, parentType );
        Class<?> clazz = wrapper.getClazz();

        Collection<Object> collection;
        List<Object> list;
        Class<?> elementClass;
        Type elementType;
        @Nonnull
        Type[] types = wrapper.getTypeArguments();
        if( clazz.isArray() )
        {
            collection = list = new ArrayList<>();
            elementClass = clazz.getComponentType();
            // A generic array type supplies its own element type; otherwise the component class is
            // used.
            elementType = types != null ? types[0] : elementClass;
        }
        else
        {
            elementClass = null;
            list = null;
            // An untyped target becomes an ArrayList of Object.
            if( type == Object.class )
            {
                collection = list = new ArrayList<>();
                elementType = Object.class;
            }
            else
            {
                // For a type such as List<String> the element type is String; a raw collection
                // reads Object elements.
                elementType = types != null ? types[0] : Object.class;
                collection = (Collection<Object>)ClassWrapper.getWrapper( type, parentType ).create();
            }
        }
        boolean isFirst = true;

        for( ;; )
        {
            int ch = readNonSpace();
            switch( ch )
            {
                case ']':
                    // A non-null elementClass means the target is an array, so the collected list
                    // is copied into one of exactly that length.
                    if( elementClass != null )
                    {
                        int length = collection.size();
                        // Primitive arrays are filled by unboxing each element, e.g. [1,2,3] for
                        // int[] yields Integers copied into a new int[3]; a null element throws
                        // NullPointerException when unboxed.
                        if( elementClass == byte.class )
                        {
                            byte[] array = new byte[length];
                            for( int i = 0; i < length; i++ )
                            {
                                array[i] = ( (Byte)list.get( i ) ).byteValue();
                            }
                            return array;
                        }
                        if( elementClass == short.class )
                        {
                            short[] array = new short[length];
                            for( int i = 0; i < length; i++ )
                            {
                                array[i] = ( (Short)list.get( i ) ).shortValue();
                            }
                            return array;
                        }
                        if( elementClass == int.class )
                        {
                            int[] array = new int[length];
                            for( int i = 0; i < length; i++ )
                            {
                                array[i] = ( (Integer)list.get( i ) ).intValue();
                            }
                            return array;
                        }
                        if( elementClass == long.class )
                        {
                            long[] array = new long[length];
                            for( int i = 0; i < length; i++ )
                            {
                                array[i] = ( (Long)list.get( i ) ).longValue();
                            }
                            return array;
                        }
                        if( elementClass == char.class )
                        {
                            char[] array = new char[length];
                            for( int i = 0; i < length; i++ )
                            {
                                array[i] = ( (Character)list.get( i ) ).charValue();
                            }
                            return array;
                        }
                        if( elementClass == float.class )
                        {
                            float[] array = new float[length];
                            for( int i = 0; i < length; i++ )
                            {
                                array[i] = ( (Float)list.get( i ) ).floatValue();
                            }
                            return array;
                        }
                        if( elementClass == double.class )
                        {
                            double[] array = new double[length];
                            for( int i = 0; i < length; i++ )
                            {
                                array[i] = ( (Double)list.get( i ) ).doubleValue();
                            }
                            return array;
                        }
                        if( elementClass == boolean.class )
                        {
                            boolean[] array = new boolean[length];
                            for( int i = 0; i < length; i++ )
                            {
                                array[i] = ( (Boolean)list.get( i ) ).booleanValue();
                            }
                            return array;
                        }
                        // Array.newInstance gives the array its real runtime type, e.g. String[]
                        // rather than Object[].
                        Object[] array = (Object[])Array.newInstance( elementClass, length );
                        for( int i = 0; i < length; i++ )
                        {
                            array[i] = list.get( i );
                        }
                        return array;
                    }
                    return collection;
                // Same comma rule as in parseObject: a comma directly after '[' or another comma
                // is rejected.
                case ',':
                    if( isFirst )
                    {
                        throw new JsonException( "Unexpected character: " + (char)ch );
                    }
                    isFirst = true;
                    break;
                case -1:
                    throw new EOFException( "Unexpected end of JSON data" );
                default:
                    // check for the elementType not required - the parseValue will fail in this case
                    back( ch );
                    // get or create the element type
                    collection.add( parseValue( typeResolver.getCollectionValueType( collection, elementType ), parentType ) );
                    isFirst = false;
                    break;
            }
        }

    }

    /**
     * Skips every character with a code of 32 or below (space, tab, CR, LF and other control
     * characters) and code 160, the non-breaking space; -1 is returned at end of stream.
     */
    private int readNonSpace() throws IOException
    {
        for( ;; )
        {
            int ch = read();
            switch( ch )
            {
                case -1:
                    return ch;
                case 160:
                    break;
                default:
                    if( ch > 32 )
                    {
                        return ch;
                    }
                    break;
            }
        }
    }

    /**
     * Get the next character from the {@link #reader}
     * 
     * @return the next character
     * @throws IOException in case of I/O exception
     */
    private int read() throws IOException
    {
        // A pushed-back character is consumed once and then the flag is cleared.
        if( usePrevious )
        {
            usePrevious = false;
            return previous;
        }
        return reader.read();
    }

    /**
     * Return a character back in the reader.
     * 
     * @param ch The char that should be in read later.
     */
    private void back( int ch )
    {
        // Only one character can be held.
        previous = ch;
        usePrevious = true;
    }

    /**
     * Reads up to the matching quote, decoding escapes; a raw CR, LF or end of stream inside the
     * string throws.
     */
    private String readQuote( char quote ) throws IOException
    {
        StringBuilder builder = cachesBuilder;
        builder.setLength( 0 );
        for( ;; )
        {
            int ch = read();
            switch( ch )
            {
                case '\\':
                    ch = read();
                    switch( ch )
                    {
                        case '"':
                        case '\'':
                        case '/':
                        case '\\':
                            builder.append( (char)ch );
                            break;
                        case 'b':
                            builder.append( '\b' );
                            break;
                        case 'f':
                            builder.append( '\f' );
                            break;
                        case 'n':
                            builder.append( '\n' );
                            break;
                        case 'r':
                            builder.append( '\r' );
                            break;
                        case 't':
                            builder.append( '\t' );
                            break;
                        case 'u':
                            // Exactly four characters are read as a hex code unit; a short or
                            // non-hex sequence makes Integer.parseInt throw NumberFormatException.
                            StringBuilder sb = new StringBuilder();
                            for( int i = 0; i < 4; i++ )
                            {
                                sb.append( (char)read() );
                            }
                            builder.append( (char)Integer.parseInt( sb.toString(), 16 ) );
                            break;
                        default:
                            // Builds an error snippet: the opening quote, the text so far, the bad
                            // escape and up to 16 following characters, then a line with a caret
                            // under the bad character. For "ab\x..." length becomes 4 (quote, a,
                            // b, backslash), so the caret sits under x.
                            builder.insert( 0, quote );
                            builder.append( '\\' );
                            int length = builder.length();
                            builder.append( (char)ch );
                            for( int i = 0; i < 16; i++ )
                            {
                                int ch2 = read();
                                if( ch2 < 0 )
                                {
                                    break;
                                }
                                builder.append( (char)ch2 );

                            }
                            builder.append( '\n' );
                            for( int i = 0; i < length; i++ )
                            {
                                builder.append( ' ' );
                            }
                            builder.append( '^' );
                            throw new JsonException( "Illegal escape character in quoted string:" + (char)ch
                                                     + " at:\n" + builder );
                    }
                    break;
                case -1:
                case '\r':
                case '\n':
                    throw new JsonException( "Quotation mark not closed: "
                                             + builder.substring( 0, Math.min( builder.length(), 50 ) ) );
                default:
                    // Only the quote that opened the string closes it; the other quote character
                    // is kept literally, e.g. 'say "hi"'.
                    if( ch == quote )
                    {
                        // save memory and use the same strings in the objects
                        return pool( builder.toString() );
                    }
                    builder.append( (char)ch );
            }
        }
    }

    /**
     * Collects an unquoted literal up to a comma, ']', '}' or end of stream; whitespace and colons
     * are not terminators, so the caller trims the text.
     */
    private String readValue() throws IOException
    {
        StringBuilder builder = cachesBuilder;
        builder.setLength( 0 );
        for( ;; )
        {
            int ch = read();
            switch( ch )
            {
                // End of stream ends the literal, so a bare value at the very end of the input is
                // still returned.
                case -1:
                    // end of data
                    break;
                case ',':
                case ']':
                case '}':
                    // special character to terminate the JSON
                    back( ch );
                    break;
                default:
                    // no JSON specific character found, continue
                    builder.append( (char)ch );
                    continue;
            }
            // found special character -> return collected string
            return builder.toString();
        }
    }

    /**
     * Copies one value's raw text without converting it, stopping before a top-level comma, ']' or
     * '}' or at end of stream, and tracking nesting so separators inside brackets or strings don't
     * end it. Leading whitespace is kept because it uses read() rather than readNonSpace().
     */
    private String readJson() throws IOException
    {
        StringBuilder builder = cachesBuilder;
        builder.setLength( 0 );
        // The stack holds the closer expected by each outer level and end holds the current one.
        // For {"a":[1,2]}, '{' sets end to '}', '[' stacks that and sets ']', ']' pops back to
        // '}', '}' pops to the top level, and a following comma returns the text.
        Stack<Character> stack = new Stack<>();
        int end = -1;
        for( ;; )
        {
            int ch = read();
            switch( ch )
            {
                case '\'':
                case '"':
                    builder.append( (char)ch );
                    // String contents are copied verbatim; slash is true only after an unescaped
                    // backslash, so \" does not close the string but \\" does.
                    int quote = ch;
                    boolean slash = false;
                    while( (ch = read()) != -1 )
                    {
                        builder.append( (char)ch );
                        if( ch == quote && !slash )
                        {
                            break;
                        }
                        slash = ( !slash && ch == '\\' );
                    }
                    // Quoted characters were already appended, so the shared append at the bottom
                    // is skipped.
                    continue;
                case ']':
                case '}':
                    // An unmatched closer at the top level ends the value and is left for the
                    // enclosing parser.
                    if( stack.size() == 0 )
                    {
                        back( ch );
                        return builder.toString();
                    }
                    break;
                case -1:
                    // End of stream is accepted only when no bracket is still open.
                    if( stack.size() == 0 )
                    {
                        return builder.toString();
                    }
                    throw new EOFException( "Unexpected end of JSON data" );
                case ',':
                    if( stack.size() == 0 )
                    {
                        back( ch );
                        return builder.toString();
                    }
                    break;
                case '[':
                    stack.push( (char)end );
                    end = ']';
                    break;

                case '{':
                    stack.push( (char)end );
                    end = '}';
                    break;
            }
            // A closer matching the current level restores the outer level's expected closer.
            if( ch == end )
            {
                end = stack.pop().charValue();
            }
            builder.append( (char)ch );
        }
    }

    private Object convertQuoteValue( String value, @Nonnull Type type )
    {
        return convertValue( value, type, true );
    }

    private Object convertNonquotedValue( String value, @Nonnull Type type )
    {
        // Unquoted text is trimmed, and "null" in any letter case becomes a Java null; a quoted
        // "null" stays text.
        value = value.trim();
        if( value.equalsIgnoreCase( "null" ) )
        {
            return null;
        }
        return convertValue( value, type, false );
    }

    /**
     * Uses the wrapper's JSON type code to pick the conversion; the number cases throw
     * NumberFormatException on bad text, which parseObject wraps with the field name. Quoted text
     * is converted the same way, so "5" can fill an Integer.
     */
    private Object convertValue( String value, @Nonnull Type type, boolean fallBackToString )
    {
        ClassWrapper wrapper = ClassWrapper.getWrapper( type, null );
        switch( wrapper.getJsonType() )
        {
            case 8: // Date
                // Dates are read as a millisecond count.
                return new Date( Long.parseLong( value ) );
            case 18: // Color
                // The ARGB value as JsonWriter writes it, so the alpha comes back too.
                return new Color( Integer.parseInt( value ), true );
            case 9: // Boolean
                // Only "true" or "1", in any letter case, give true; any other text, e.g. "yes",
                // gives false.
                return Boolean.valueOf( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "1" ) );
            case 10: // Byte
                return pool( Byte.valueOf( value ) );
            case 11: // Short
                return pool( Short.valueOf( value ) );
            case 12: // Integer
                return pool( Integer.valueOf( value ) );
            case 13: // Long
                return pool( Long.valueOf( value ) );
            case 14: // Float
                return pool( Float.valueOf( value ) );
            case 15: // Double
                return pool( Double.valueOf( value ) );
            default:
                // Other types are converted by the wrapper, which is told whether the value was
                // quoted through fallBackToString.
                return wrapper.valueOf( value, fallBackToString );
        }
    }
}
