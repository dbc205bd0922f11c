// Stand-in for the platform's class com.inet.lib.json.Json (the maker's platform is not served by any registry).
// It hands the work on to the JsonParser, ClassWrapper and JsonWriter of the project.
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts java objects to JSON and back.
 */
public class Json {

    /**
     * The charset of JSON data.
     */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Registers the resolver that selects the concrete class for JSON objects of the given type.
     *
     * @param type the abstract type
     * @param resolver the resolver
     * @param <T> the abstract type
     */
    public static <T> void registerTypeResolver( @Nonnull Class<T> type, @Nonnull JsonSubTypeResolver<T> resolver ) {
        ClassWrapper.getWrapper( type, null ).setSubTypeResolver( resolver );
    }

    /**
     * @return the stream for errors that do not stop the parsing
     */
    public static PrintStream getErrorStream() {
        return System.err;
    }

    /**
     * Creates an object from JSON.
     *
     * @param json the JSON text
     * @param type the type of the object
     * @param <T> the type of the object
     * @return the object
     * @throws JsonException if the JSON does not fit the type
     */
    public <T> T fromJson( @Nonnull String json, @Nonnull Class<T> type ) {
        return fromJson( new StringReader( json ), type, (Map<Object, Map<String, String>>)null );
    }

    /**
     * Creates an object from JSON and saves members that have no field.
     *
     * @param json the JSON text
     * @param type the type of the object
     * @param extraFields receives the members without a field per object, can be null
     * @param <T> the type of the object
     * @return the object
     * @throws JsonException if the JSON does not fit the type
     */
    public <T> T fromJson( @Nonnull String json, @Nonnull Class<T> type, @Nullable Map<Object, Map<String, String>> extraFields ) {
        return fromJson( new StringReader( json ), type, extraFields );
    }

    /**
     * Creates an object from JSON and saves members that have no field.
     *
     * @param reader the JSON text
     * @param type the type of the object
     * @param extraFields receives the members without a field per object, can be null
     * @param <T> the type of the object
     * @return the object
     * @throws JsonException if the JSON does not fit the type
     */
    public <T> T fromJson( @Nonnull Reader reader, @Nonnull Class<T> type, @Nullable Map<Object, Map<String, String>> extraFields ) {
        return (T)parse( reader, type, extraFields, new JsonTypeResolver() );
    }

    /**
     * Creates an object from UTF-8 JSON.
     *
     * @param in the JSON text
     * @param type the type of the object
     * @param <T> the type of the object
     * @return the object
     * @throws JsonException if the JSON does not fit the type
     */
    public <T> T fromJson( @Nonnull InputStream in, @Nonnull Class<T> type ) {
        return fromJson( new InputStreamReader( in, UTF8 ), type, (Map<Object, Map<String, String>>)null );
    }

    /**
     * Creates an object from UTF-8 JSON.
     *
     * @param in the JSON text
     * @param type the type of the object
     * @param extraFields receives the members without a field per object, can be null
     * @param typeResolver the resolver of the field types, null for the default
     * @param <T> the type of the object
     * @return the object
     * @throws JsonException if the JSON does not fit the type
     */
    public <T> T fromJson( @Nonnull InputStream in, @Nonnull Class<T> type, @Nullable Map<Object, Map<String, String>> extraFields, @Nullable JsonTypeResolver typeResolver ) {
        return fromJson( new InputStreamReader( in, UTF8 ), type, extraFields, typeResolver );
    }

    /**
     * Creates an object from JSON with a resolver for the field types.
     *
     * @param reader the JSON text
     * @param type the type of the object
     * @param typeResolver the resolver
     * @param <T> the type of the object
     * @return the object
     * @throws JsonException if the JSON does not fit the type
     */
    public <T> T fromJson( @Nonnull Reader reader, @Nonnull Class<T> type, @Nonnull JsonTypeResolver typeResolver ) {
        return fromJson( reader, type, null, typeResolver );
    }

    /**
     * Creates an object from JSON.
     *
     * @param reader the JSON text
     * @param type the type of the object
     * @param extraFields receives the members without a field per object, can be null
     * @param typeResolver the resolver of the field types, null for the default
     * @param <T> the type of the object
     * @return the object
     * @throws JsonException if the JSON does not fit the type
     */
    public <T> T fromJson( @Nonnull Reader reader, @Nonnull Class<T> type, @Nullable Map<Object, Map<String, String>> extraFields, @Nullable JsonTypeResolver typeResolver ) {
        return (T)parse( reader, type, extraFields, typeResolver != null ? typeResolver : new JsonTypeResolver() );
    }

    /**
     * Creates an object from JSON with a resolver for the field types.
     *
     * @param json the JSON text
     * @param type the type of the object
     * @param typeResolver the resolver
     * @param <T> the type of the object
     * @return the object
     * @throws JsonException if the JSON does not fit the type
     */
    public <T> T fromJson( @Nonnull String json, @Nonnull Class<T> type, @Nonnull JsonTypeResolver typeResolver ) {
        return (T)parse( new StringReader( json ), type, null, typeResolver );
    }

    /**
     * Creates an object of a generic type from JSON, for example a list of a given element type.
     *
     * @param json the JSON text
     * @param type the type of the object, for example a JsonParameterizedType
     * @return the object
     * @throws JsonException if the JSON does not fit the type
     */
    public Object fromJson( @Nonnull String json, @Nonnull Type type ) {
        return parse( new StringReader( json ), type, null, new JsonTypeResolver() );
    }

    private static Object parse( Reader reader, Type type, Map<Object, Map<String, String>> extraFields, JsonTypeResolver typeResolver ) {
        try {
            return new JsonParser( reader, extraFields, typeResolver ).parseValue( type, null );
        } catch( IOException ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Converts an object to JSON.
     *
     * @param object the object
     * @return the JSON text
     */
    public String toJson( @Nullable Object object ) {
        StringBuilder builder = new StringBuilder();
        try {
            new JsonWriter( builder ).write( object, object == null ? Object.class : object.getClass() );
        } catch( IOException ex ) {
            throw JsonException.create( ex );
        }
        return builder.toString();
    }

    /**
     * Appends the JSON of an object, for example to a StringBuilder or a Writer.
     *
     * @param object the object
     * @param out the target
     * @throws JsonException if writing fails
     */
    public void toJson( @Nullable Object object, @Nonnull Appendable out ) {
        try {
            new JsonWriter( out ).write( object, object == null ? Object.class : object.getClass() );
        } catch( IOException ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Writes an object as UTF-8 JSON.
     *
     * @param object the object
     * @param out the target
     * @throws IOException if writing fails
     */
    public void toJson( @Nullable Object object, @Nonnull OutputStream out ) throws IOException {
        out.write( toJson( object ).getBytes( UTF8 ) );
    }
}
