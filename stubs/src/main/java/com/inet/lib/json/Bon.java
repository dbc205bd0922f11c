// Stand-in for the platform's class com.inet.lib.json.Bon (the maker's platform is not served by any registry).
// Its binary form here is the UTF-8 JSON text of the object, written and read with Json.
package com.inet.lib.json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes objects to streams and reads them back.
 */
public class Bon {

    /**
     * Writes the object.
     *
     * @param object the object
     * @param out the target
     * @throws IOException if writing fails
     */
    public void toBinary( Object object, @Nonnull OutputStream out ) throws IOException {
        out.write( new Json().toJson( object ).getBytes( Json.UTF8 ) );
    }

    /**
     * Reads an object written with {@link #toBinary(Object, OutputStream)}.
     *
     * @param in the source
     * @param type the type of the object
     * @param <T> the type of the object
     * @return the object
     * @throws IOException if reading fails
     */
    public <T> T fromBinary( @Nonnull InputStream in, @Nonnull Class<T> type ) throws IOException {
        return new Json().fromJson( new InputStreamReader( in, Json.UTF8 ), type, (Map<Object, Map<String, String>>)null );
    }

    /**
     * @param object the object
     * @return the binary form of the object
     */
    public byte[] toBinary( Object object ) {
        return new Json().toJson( object ).getBytes( Json.UTF8 );
    }

    /**
     * Reads an object written with {@link #toBinary(Object)}.
     *
     * @param bytes the binary form
     * @param type the type of the object
     * @param references receives data about the read objects, can be null; the JSON form needs none
     * @param typeResolver the resolver of the field types, null for the default
     * @param <T> the type of the object
     * @return the object
     */
    public <T> T fromBinary( @Nonnull byte[] bytes, @Nonnull Class<T> type, @Nullable Map<?, ?> references, @Nullable JsonTypeResolver typeResolver ) {
        return fromBinary( new ByteArrayInputStream( bytes ), type, references, typeResolver );
    }

    /**
     * Reads an object written with {@link #toBinary(Object, OutputStream)}.
     *
     * @param in the binary form
     * @param type the type of the object
     * @param references receives data about the read objects, can be null; the JSON form needs none
     * @param typeResolver the resolver of the field types, null for the default
     * @param <T> the type of the object
     * @return the object
     */
    public <T> T fromBinary( @Nonnull InputStream in, @Nonnull Class<T> type, @Nullable Map<?, ?> references, @Nullable JsonTypeResolver typeResolver ) {
        return new Json().fromJson( new InputStreamReader( in, Json.UTF8 ), type, null, typeResolver );
    }
}
