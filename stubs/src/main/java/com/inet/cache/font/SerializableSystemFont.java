// Stand-in for the platform's class com.inet.cache.font.SerializableSystemFont (the maker's platform is not served by any registry).
package com.inet.cache.font;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.HashMap;
import java.util.Map;

/**
 * A font of the system, stored by its attributes.
 */
public class SerializableSystemFont extends Font implements InetSerializable<SerializableSystemFont, SerializableSystemFont.Serializer> {

    private static final Serializer SERIALIZER = new Serializer();

    /**
     * @param font the font to store
     */
    public SerializableSystemFont( Font font ) {
        super( font );
    }

    @Override
    public Serializer getSerializer() {
        return SERIALIZER;
    }

    /**
     * Writes the attributes with Java serialization.
     */
    public static class Serializer implements InetSerializer<SerializableSystemFont, Serializer> {

        @Override
        public void write( OutputStream out, SerializableSystemFont font ) throws IOException {
            ObjectOutputStream stream = new ObjectOutputStream( out );
            stream.writeObject( new HashMap<>( font.getAttributes() ) );
            stream.flush();
        }

        @Override
        @SuppressWarnings( "unchecked" )
        public SerializableSystemFont read( InputStream in ) throws IOException {
            try {
                return new SerializableSystemFont( new Font( (Map<Attribute, Object>)new ObjectInputStream( in ).readObject() ) );
            } catch( ClassNotFoundException e ) {
                throw new IOException( e );
            }
        }
    }
}
