// Stand-in for the platform's class com.inet.cache.font.SerializableDerivedFontData (the maker's platform is not served by any registry).
package com.inet.cache.font;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored form of a {@link SerializableDerivedFont}: the key of its general font and its attributes.
 */
public class SerializableDerivedFontData implements InetSerializable<SerializableDerivedFontData, SerializableDerivedFontData.Serializer> {

    private static final Serializer SERIALIZER = new Serializer();

    private final PersistenceKey generalFontKey;

    private final Map<Attribute, Object> attributes;

    SerializableDerivedFontData( PersistenceKey generalFontKey, Map<Attribute, Object> attributes ) {
        this.generalFontKey = generalFontKey;
        this.attributes = attributes;
    }

    /**
     * @return the key of the general font
     */
    public PersistenceKey getGeneralFontPersistenceKey() {
        return generalFontKey;
    }

    /**
     * @return the attributes to derive the font with
     */
    public Map<Attribute, Object> getFontAttributes() {
        return attributes;
    }

    @Override
    public Serializer getSerializer() {
        return SERIALIZER;
    }

    /**
     * Writes the key and the attributes with Java serialization.
     */
    public static class Serializer implements InetSerializer<SerializableDerivedFontData, Serializer> {

        @Override
        public void write( OutputStream out, SerializableDerivedFontData data ) throws IOException {
            ObjectOutputStream stream = new ObjectOutputStream( out );
            stream.writeUTF( data.generalFontKey.keyValue() );
            stream.writeObject( new HashMap<>( data.attributes ) );
            stream.flush();
        }

        @Override
        @SuppressWarnings( "unchecked" )
        public SerializableDerivedFontData read( InputStream in ) throws IOException {
            ObjectInputStream stream = new ObjectInputStream( in );
            try {
                return new SerializableDerivedFontData( PersistenceKey.create( stream.readUTF() ), (Map<Attribute, Object>)stream.readObject() );
            } catch( ClassNotFoundException e ) {
                throw new IOException( e );
            }
        }
    }
}
