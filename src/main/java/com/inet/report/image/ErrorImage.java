package com.inet.report.image;

import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.imageio.ImageIO;

/**
 * This class is used to display an error on GUI. Text will be displayed with a
 * red color on transparent background.
 */
public class ErrorImage extends EncodedImage
{

    private String errorText;

    private ErrorCode errorCode;


    /**
     * Default constructor for serialization
     */
    public ErrorImage()
    {
    }


    /**
     * Create a new error image.
     * 
     * @param message
     *            the message to display as Error
     */
    public ErrorImage( String message )
    {
        // No bytes are stored. getBuffer renders the image as PNG when it is first asked for.
        errorText = message;
    }


    /**
     * The normal constructor
     * 
     * @param bytes
     *            bytes to decode
     * @param offset
     *            start offset
     * @param length
     *            length of byte array
     * @param message
     *            the error message
     */
    public ErrorImage( byte[] bytes, int offset, int length, String message )
    {
        super( bytes, offset, length );
        errorText = message;
    }


    /**
     * The normal constructor
     * 
     * @param bytes
     *            bytes to decode
     * @param offset
     *            start offset
     * @param length
     *            length of byte array
     * @param errorcode
     *            the errorCode
     */
    public ErrorImage( byte[] bytes, int offset, int length, ErrorCode errorcode )
    {
        super( bytes, offset, length );
        errorCode = errorcode;
        // The code is kept so toException can rebuild the exception from it. The text is formatted
        // once, here.
        errorText = ReportExceptions.formatMessage( errorcode );
    }


    /**
     * @return errorText
     */
    public String getErrorMessage()
    {
        return errorText;
    }


    /**
     * @return the error as exception
     */
    public ReportException2 toException()
    {
        // Without a code, the stored text travels in a PictureError.
        if( errorCode != null )
        {
            return ReportExceptions.create( errorCode );
        }
        return ReportExceptions.create( ErrorCode.PictureError, errorText );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Image decodeImage( int width, int height )
    {
        // The message passes through Messages.getMsg and is wrapped to the requested size.
        return DecoderFactory.createWrappedTextImage( getMsg(), width, height );
    }


    /**
     * Get the image buffer.
     * 
     * @return the image buffer
     */
    @Override
    public byte[] getBuffer()
    {
        // The PNG is rendered at 100 x 100 on first use. If writing fails, buffer stays null and
        // the next call tries again.
        if( buffer == null )
        {
            Image img = getImage( 100, 100 );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                ImageIO.write( (BufferedImage)img, "PNG", out );
                buffer = out.toByteArray();
            }
            catch( IOException ex )
            {
                ReportHelper.printStackTrace( ex );
            }
        }
        return buffer;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        // Only the text follows the superclass data, and readExternal must read in the same order.
        // The error code is not written, so a deserialised image reports PictureError.
        super.writeExternal( out );
        out.writeObject( errorText );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        super.readExternal( in );
        errorText = (String)in.readObject();
    }


    private String getMsg()
    {
        return Messages.getMsg( errorText );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScalable()
    {
        return true;
    }
}
