// Stand-in for the platform's class com.inet.cache.image.SerializableImage (the maker's platform is not served by any registry).
package com.inet.cache.image;

import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.PersistenceKey;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * An image that can be stored in a store map. It is a BufferedImage with the pixels of the image it wraps (sharing
 * them if that is a BufferedImage) and optionally the encoded data it came from. In a stream, the pixels are written
 * as PNG.
 */
public class SerializableImage extends BufferedImage implements InetSerializable<SerializableImage, ImageSerializer>, MemorySize, Serializable {

    private static final ImageSerializer SERIALIZER = new ImageSerializer();

    private final transient Image image;

    private final byte[] rawData;

    private PersistenceKey persistenceKey;

    /**
     * Create a serializable image.
     * @param image the decoded image
     * @param rawData the encoded data of the image, or null
     */
    public SerializableImage( Image image, @Nullable byte[] rawData ) {
        this( toBufferedImage( image ), image, rawData );
    }

    private SerializableImage( BufferedImage pixels, Image image, byte[] rawData ) {
        super( pixels.getColorModel(), pixels.getRaster(), pixels.isAlphaPremultiplied(), null );
        this.image = image;
        this.rawData = rawData;
    }

    /**
     * @return the image itself if it is a BufferedImage, else its pixels drawn into a new ARGB image
     */
    private static BufferedImage toBufferedImage( Image image ) {
        if( image instanceof BufferedImage ) {
            return (BufferedImage)image;
        }
        BufferedImage img = new BufferedImage( Math.max( 1, image.getWidth( null ) ), Math.max( 1, image.getHeight( null ) ), BufferedImage.TYPE_INT_ARGB );
        Graphics g = img.getGraphics();
        g.drawImage( image, 0, 0, null );
        g.dispose();
        return img;
    }

    /**
     * @return the wrapped image
     */
    public Image getImage() {
        return image;
    }

    /**
     * @return this image, which has the pixels of the wrapped image
     */
    public BufferedImage getBufferedImage() {
        return this;
    }

    /**
     * @return an instance whose image can be painted; the image of this one is always decoded
     */
    public SerializableImage getPaintableInstance() {
        return this;
    }

    /**
     * @return the encoded data the image came from, or null
     */
    @Nullable
    public byte[] getRawData() {
        return rawData;
    }

    /**
     * @return the key under which the image is stored, or null
     */
    @Nullable
    public PersistenceKey getPersistenceKey() {
        return persistenceKey;
    }

    /**
     * @param persistenceKey the key under which the image is stored
     */
    public void setPersistenceKey( PersistenceKey persistenceKey ) {
        this.persistenceKey = persistenceKey;
    }

    @Override
    public long getSizeInMemory() {
        return 64 + (long)getWidth() * getHeight() * 4 + (rawData != null ? rawData.length : 0);
    }

    @Override
    public ImageSerializer getSerializer() {
        return SERIALIZER;
    }

    /**
     * BufferedImage can not be serialized, so the image is written as its PNG form.
     */
    private Object writeReplace() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if( !ImageIO.write( this, "png", png ) ) {
            // the color model has no PNG form, so the pixels are written as ARGB
            BufferedImage argb = new BufferedImage( getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB );
            Graphics g = argb.getGraphics();
            g.drawImage( this, 0, 0, null );
            g.dispose();
            png.reset();
            ImageIO.write( argb, "png", png );
        }
        return new Form( png.toByteArray(), rawData, persistenceKey );
    }

    /**
     * The serialized form of a {@link SerializableImage}.
     */
    private static class Form implements Serializable {

        private final byte[] png;

        private final byte[] rawData;

        private final PersistenceKey persistenceKey;

        private Form( byte[] png, byte[] rawData, PersistenceKey persistenceKey ) {
            this.png = png;
            this.rawData = rawData;
            this.persistenceKey = persistenceKey;
        }

        private Object readResolve() throws IOException {
            BufferedImage img = ImageIO.read( new ByteArrayInputStream( png ) );
            if( img == null ) {
                throw new IOException( "image data can not be read" );
            }
            SerializableImage image = new SerializableImage( img, rawData );
            image.setPersistenceKey( persistenceKey );
            return image;
        }
    }
}
