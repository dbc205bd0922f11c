// Stand-in for the platform's class com.inet.cache.image.ImageSerializer (the maker's platform is not served by any registry).
package com.inet.cache.image;

import com.inet.cache.InetSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes and reads a {@link SerializableImage} with Java serialization.
 */
public class ImageSerializer implements InetSerializer<SerializableImage, ImageSerializer> {

    @Override
    public void write( OutputStream out, SerializableImage image ) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream( out );
        stream.writeObject( image );
        stream.flush();
    }

    @Override
    public SerializableImage read( InputStream in ) throws IOException {
        try {
            return (SerializableImage)new ObjectInputStream( in ).readObject();
        } catch( ClassNotFoundException e ) {
            throw new IOException( e );
        }
    }
}
