// Stand-in for the platform's class com.inet.cache.image.SerializableImage (the maker's platform is not served by any registry).
package com.inet.cache.image;

import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.PersistenceKey;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * An image that can be stored in a store map. It wraps a decoded image and optionally the encoded data it came from.
 * In a stream, the pixels are written as PNG. Graphics can not draw this wrapper itself; draw {@link #getImage()}.
 */
public class SerializableImage extends Image implements InetSerializable<SerializableImage, ImageSerializer>, MemorySize, Serializable {

    private static final ImageSerializer SERIALIZER = new ImageSerializer();

    private transient Image image;

    private transient BufferedImage bufferedImage;

    private byte[] rawData;

    private PersistenceKey persistenceKey;

    /**
     * Create a serializable image.
     * @param image the decoded image
     * @param rawData the encoded data of the image, or null
     */
    public SerializableImage( Image image, @Nullable byte[] rawData ) {
        this.image = image;
        this.rawData = rawData;
    }

    /**
     * @return the wrapped image
     */
    public Image getImage() {
        return image;
    }

    /**
     * @return the image as BufferedImage; an image of another kind is drawn into a new ARGB image once
     */
    public BufferedImage getBufferedImage() {
        if( image instanceof BufferedImage ) {
            return (BufferedImage)image;
        }
        if( bufferedImage == null ) {
            bufferedImage = new BufferedImage( Math.max( 1, image.getWidth( null ) ), Math.max( 1, image.getHeight( null ) ), BufferedImage.TYPE_INT_ARGB );
            Graphics g = bufferedImage.getGraphics();
            g.drawImage( image, 0, 0, null );
            g.dispose();
        }
        return bufferedImage;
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

    /**
     * @return the width of the image
     */
    public int getWidth() {
        return image.getWidth( null );
    }

    /**
     * @return the height of the image
     */
    public int getHeight() {
        return image.getHeight( null );
    }

    /**
     * Get a part of the image that shares its pixels.
     * @param x the left side
     * @param y the top side
     * @param w the width
     * @param h the height
     * @return the part
     * @see BufferedImage#getSubimage(int, int, int, int)
     */
    public BufferedImage getSubimage( int x, int y, int w, int h ) {
        return getBufferedImage().getSubimage( x, y, w, h );
    }

    @Override
    public int getWidth( ImageObserver observer ) {
        return image.getWidth( observer );
    }

    @Override
    public int getHeight( ImageObserver observer ) {
        return image.getHeight( observer );
    }

    @Override
    public ImageProducer getSource() {
        return image.getSource();
    }

    @Override
    public Graphics getGraphics() {
        return image.getGraphics();
    }

    @Override
    public Object getProperty( String name, ImageObserver observer ) {
        return image.getProperty( name, observer );
    }

    @Override
    public void flush() {
        image.flush();
    }

    @Override
    public long getSizeInMemory() {
        return 64 + MemorySize.getSizeOfObject( getBufferedImage() ) + (rawData != null ? rawData.length : 0);
    }

    @Override
    public ImageSerializer getSerializer() {
        return SERIALIZER;
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        BufferedImage img = getBufferedImage();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if( !ImageIO.write( img, "png", png ) ) {
            // the color model has no PNG form, so the pixels are written as ARGB
            BufferedImage argb = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB );
            Graphics g = argb.getGraphics();
            g.drawImage( img, 0, 0, null );
            g.dispose();
            png.reset();
            ImageIO.write( argb, "png", png );
        }
        out.writeObject( png.toByteArray() );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        image = ImageIO.read( new ByteArrayInputStream( (byte[])in.readObject() ) );
        if( image == null ) {
            throw new IOException( "image data can not be read" );
        }
    }
}
