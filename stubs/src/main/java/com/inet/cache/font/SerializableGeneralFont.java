// Stand-in for the platform's class com.inet.cache.font.SerializableGeneralFont (the maker's platform is not served by any registry).
package com.inet.cache.font;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.Map;

/**
 * A font created from the data of a font file, stored in a store map under its key together with the data.
 */
public class SerializableGeneralFont extends Font implements InetSerializable<SerializableGeneralFont, SerializableGeneralFont.Serializer> {

    private static final Serializer SERIALIZER = new Serializer();

    private final transient byte[] fontData;

    private final transient PersistenceKey persistenceKey;

    /**
     * Create the font from a TrueType, OpenType or Type 1 font file.
     * @param fontData the data of the font file
     * @param persistenceKey the key of the font in the store map
     * @throws FontFormatException if the data is no font of these types
     * @throws IOException if the data can not be read
     */
    public SerializableGeneralFont( byte[] fontData, PersistenceKey persistenceKey ) throws FontFormatException, IOException {
        super( createFont( fontData ) );
        this.fontData = fontData;
        this.persistenceKey = persistenceKey;
    }

    private static Font createFont( byte[] fontData ) throws FontFormatException, IOException {
        try {
            return Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( fontData ) );
        } catch( FontFormatException e ) {
            return Font.createFont( Font.TYPE1_FONT, new ByteArrayInputStream( fontData ) );
        }
    }

    /**
     * @return the data of the font file
     */
    public byte[] getFontData() {
        return fontData;
    }

    /**
     * @return the key of the font in the store map
     */
    public PersistenceKey getPersistenceKey() {
        return persistenceKey;
    }

    /**
     * Derive a font that can be stored by the key of this font and the attributes.
     * @param attributes the attributes of the derived font
     * @return the derived font
     */
    public Font deriveSerializableFont( Map<? extends Attribute, ?> attributes ) {
        return new SerializableDerivedFont( this, attributes );
    }

    @Override
    public Serializer getSerializer() {
        return SERIALIZER;
    }

    /**
     * Writes the key and the font file data.
     */
    public static class Serializer implements InetSerializer<SerializableGeneralFont, Serializer> {

        @Override
        public void write( OutputStream out, SerializableGeneralFont font ) throws IOException {
            DataOutputStream data = new DataOutputStream( out );
            data.writeUTF( font.persistenceKey.keyValue() );
            data.writeInt( font.fontData.length );
            data.write( font.fontData );
            data.flush();
        }

        @Override
        public SerializableGeneralFont read( InputStream in ) throws IOException {
            DataInputStream data = new DataInputStream( in );
            PersistenceKey key = PersistenceKey.create( data.readUTF() );
            byte[] bytes = new byte[data.readInt()];
            data.readFully( bytes );
            try {
                return new SerializableGeneralFont( bytes, key );
            } catch( FontFormatException e ) {
                throw new IOException( e );
            }
        }
    }
}
