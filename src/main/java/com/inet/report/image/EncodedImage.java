package com.inet.report.image;

import com.inet.report.ReportAnnotation;
import com.inet.report.ReportHelper;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Superclass for ImageData implementations that must be decoded into an AWT image.
 */
@ReportAnnotation
public abstract class EncodedImage implements ImageData
{

    /** The raw data. */
    protected byte[] buffer;

    /** The offset within the raw data. */
    protected int     offset;

    /** The length of the data. */
    protected int     length;

    /** The decoded image. */
    private transient Image image;

    /**
     * The cached width of {@link #image} for the parameter given to {@link #getImage(int, int)}.
     */
    private transient int cachedWidth;

    /**
     * The cached height of {@link #image} for the parameter given to {@link #getImage(int, int)}.
     */
    private transient int cachedHeight;

    /** The image hash code, needed to implement equals. */
    private transient int hash = 0;

    /**
     * Public no-arg constructor for serialization
     */
    public EncodedImage()
    {
        // nothing
    }

    /**
     * Instantiate an EncodedImage from raw data.
     *
     * @param data The raw data
     * @param off The offset
     * @param len The length
     */
    EncodedImage( byte[] data, int off, int len )
    {
        buffer = data;
        offset = off;
        length = len;
    }

    /**
     * Set the data that this field holds.
     *
     * @param data the image data
     * @param off the offset within <code>data</code>
     * @param len the used bytes within <code>data</code>
     */
    public void setData( byte[] data, int off, int len )
    {
        buffer = data;
        offset = off;
        length = len;
    }

    /**
     * Returns the byte buffer of the encoded image.
     *
     * @return the byte buffer of the encoded image.
     */
    public byte[] getBuffer()
    {
        return buffer;
    }

    /**
     * make sure the image is decoded
     *
     * @param maxWidth the max size of the image
     * @param maxHeight the max size of the image
     */
    private synchronized void ensureImage( int maxWidth, int maxHeight )
    {
        if( image == null || maxWidth != cachedWidth || maxHeight != cachedHeight )
        {
            try
            {
                image = decodeImage( maxWidth, maxHeight );
            }
            catch( Exception e )
            {
                ReportHelper.error( e );
                image = DecoderFactory.createWrappedTextImage( e.getLocalizedMessage(), maxWidth, maxHeight );
            }
            cachedWidth = maxWidth;
            cachedHeight = maxHeight;
        }
    }

    @Override
    public double getResolutionScaleX()
    {
        return 1;
    }

    @Override
    public double getResolutionScaleY()
    {
        return 1;
    }

    /**
     * Returns this image as an AWT image.
     *
     * @param maxw The maximal width of the original field
     * @param maxh The maximal height of the original field
     * @return the decoded AWT image
     */
    public Image getImage( int maxw, int maxh )
    {
        if( image == null || maxw != cachedWidth || maxh != cachedHeight )
        {
            ensureImage( maxw, maxh );
        }
        return image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth()
    {
        return getImage( 100, 100 ).getWidth( null ) * 15;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight()
    {
        return getImage( 100, 100 ).getHeight( null ) * 15;
    }

    /**
     * Returns the decoded Image.
     * @param maxw The maximal width of the original field
     * @param maxh The maximal width of the original field
     * @return the decoded image
     * @throws Exception if the image can not be decoded
     */
    abstract Image decodeImage( int maxw, int maxh ) throws Exception;

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        out.writeObject( buffer );
        out.writeInt( offset );
        out.writeInt( length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        buffer = (byte[])in.readObject();
        offset = in.readInt();
        length = in.readInt();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if( hash != 0 )
        {
            return hash;
        }
        // getBuffer, as a subclass may fill the buffer only when it is first asked for.
        byte[] buffer = getBuffer();
        for( int i = 0; i < buffer.length; i++ )
        {
            hash = hash * 31 + buffer[i];
        }
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj.getClass() != getClass() )
        {
            return false;
        }

        EncodedImage other = (EncodedImage)obj;
        if( other.hashCode() != hashCode() )
        {
            return false; //calculate equals only if there is a hope that the objects are equal
        }
        if( other.buffer.length != buffer.length )
        {
            return false;
        }
        for( int i = 0; i < buffer.length; i++ )
        {
            if( other.buffer[i] != buffer[i] )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTransparent()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage2( int maxWidth, int maxHeight )
    {
        Image img = getImage( maxWidth, maxHeight );
        return scaleImage( img, maxWidth, maxHeight );
    }

    /**
     * Scale the image if necessary
     *
     * @param img image
     * @param maxWidth a new max width
     * @param maxHeight a new max height
     * @return scaled image
     */
    protected static Image scaleImage( Image img, int maxWidth, int maxHeight )
    {
        int w = img.getWidth( null );
        int h = img.getHeight( null );
        if( w > maxWidth || h > maxHeight )
        {
            if( (w * maxHeight) > (h * maxWidth) )
            {
                return img.getScaledInstance( maxWidth, -1, Image.SCALE_DEFAULT );
            }
            return img.getScaledInstance( -1, maxHeight, Image.SCALE_DEFAULT );
        }
        return img;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScalable()
    {
        return false;
    }
}
