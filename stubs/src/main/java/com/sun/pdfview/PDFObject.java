// Stand-in for the PDF library's class com.sun.pdfview.PDFObject; it wraps an object that Apache PDFBox has read.
package com.sun.pdfview;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

import com.sun.pdfview.decrypt.PDFDecrypter;
import com.sun.pdfview.error.PDFParseException;

/**
 * An object of a PDF file: a number, string, name, array, dictionary or stream.
 */
public class PDFObject
{
    public static final int BOOLEAN = 1;

    public static final int NUMBER = 2;

    public static final int STRING = 3;

    public static final int NAME = 4;

    public static final int ARRAY = 5;

    public static final int DICTIONARY = 6;

    public static final int STREAM = 7;

    public static final int NULL = 8;

    private final PDFFile file;

    private final COSBase value;

    private final COSObjectKey key;

    /**
     * @param file the file the object belongs to
     * @param base the object, direct or a reference
     */
    PDFObject( PDFFile file, COSBase base )
    {
        this.file = file;
        if( base instanceof COSObject )
        {
            key = ( (COSObject)base ).getKey();
            value = ( (COSObject)base ).getObject();
        }
        else
        {
            key = base != null ? base.getKey() : null;
            value = base;
        }
    }

    /**
     * @return the object as PDFBox holds it, a reference for indirect objects
     */
    COSBase cos()
    {
        return key != null && value != null && value.getKey() == null ? new COSObject( value, key ) : value;
    }

    /**
     * @return one of the type constants
     */
    public int getType()
    {
        if( value instanceof COSStream )
        {
            return STREAM;
        }
        if( value instanceof COSDictionary )
        {
            return DICTIONARY;
        }
        if( value instanceof COSArray )
        {
            return ARRAY;
        }
        if( value instanceof COSString )
        {
            return STRING;
        }
        if( value instanceof COSName )
        {
            return NAME;
        }
        if( value instanceof COSNumber )
        {
            return NUMBER;
        }
        return value instanceof COSBoolean ? BOOLEAN : NULL;
    }

    /**
     * @param name the key
     * @return the entry of this dictionary or null
     * @throws PDFParseException never, the object is already read
     */
    public PDFObject getDictRef( String name ) throws PDFParseException
    {
        if( !( value instanceof COSDictionary ) )
        {
            return null;
        }
        COSBase item = ( (COSDictionary)value ).getItem( COSName.getPDFName( name ) );
        return item == null ? null : new PDFObject( file, item );
    }

    /**
     * @return the entries of a dictionary, empty for other objects
     * @throws PDFParseException never, the object is already read
     */
    public HashMap<String, PDFObject> getDictionary() throws PDFParseException
    {
        HashMap<String, PDFObject> map = new HashMap<>();
        if( value instanceof COSDictionary )
        {
            COSDictionary dict = (COSDictionary)value;
            for( COSName name : dict.keySet() )
            {
                map.put( name.getName(), new PDFObject( file, dict.getItem( name ) ) );
            }
        }
        return map;
    }

    /**
     * @return the entries of an array; any other object gives an array with itself
     * @throws PDFParseException never, the object is already read
     */
    public PDFObject[] getArray() throws PDFParseException
    {
        if( !( value instanceof COSArray ) )
        {
            return new PDFObject[] { this };
        }
        COSArray array = (COSArray)value;
        PDFObject[] result = new PDFObject[array.size()];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = new PDFObject( file, array.get( i ) );
        }
        return result;
    }

    /**
     * @param index the position in the array
     * @return the entry, or null if this is no array or too short
     * @throws PDFParseException never, the object is already read
     */
    public PDFObject getAt( int index ) throws PDFParseException
    {
        if( !( value instanceof COSArray ) || index >= ( (COSArray)value ).size() )
        {
            return null;
        }
        return new PDFObject( file, ( (COSArray)value ).get( index ) );
    }

    /**
     * @return the text of a string, or the name of a name; null for other objects
     * @throws PDFParseException never, the object is already read
     */
    public String getStringValue() throws PDFParseException
    {
        if( value instanceof COSString )
        {
            return ( (COSString)value ).getString();
        }
        return value instanceof COSName ? ( (COSName)value ).getName() : null;
    }

    /**
     * @return the value of a number, 0 for other objects
     * @throws PDFParseException never, the object is already read
     */
    public float getFloatValue() throws PDFParseException
    {
        return value instanceof COSNumber ? ( (COSNumber)value ).floatValue() : 0;
    }

    /**
     * @return the value of a number, 0 for other objects
     * @throws PDFParseException never, the object is already read
     */
    public double getDoubleValue() throws PDFParseException
    {
        return getFloatValue();
    }

    /**
     * @return the value of a number, 0 for other objects
     * @throws PDFParseException never, the object is already read
     */
    public int getIntValue() throws PDFParseException
    {
        return value instanceof COSNumber ? ( (COSNumber)value ).intValue() : 0;
    }

    /**
     * @return the reference of an indirect object, else null
     */
    public PDFXref getRefValue()
    {
        return key == null ? null : new PDFXref( (int)key.getNumber(), key.getGeneration() );
    }

    /**
     * @return this object; references are resolved while reading
     * @throws PDFParseException never
     */
    public PDFObject dereference() throws PDFParseException
    {
        return this;
    }

    /**
     * @return the document catalog of the file
     */
    public PDFObject getRoot()
    {
        return new PDFObject( file, file.getDocument().getDocumentCatalog().getCOSObject() );
    }

    /**
     * The decoded data of a stream. PDFBox has decrypted it already.
     *
     * @param ref the reference of the stream, not needed
     * @param decrypter the security handler, not needed
     * @param decode unused, the data is always decoded
     * @return the data, empty for other objects
     * @throws PDFParseException if the stream cannot be decoded
     */
    public ByteBuffer getStream( PDFXref ref, PDFDecrypter decrypter, boolean decode ) throws PDFParseException
    {
        if( !( value instanceof COSStream ) )
        {
            return ByteBuffer.allocate( 0 );
        }
        try( InputStream in = ( (COSStream)value ).createInputStream() )
        {
            return ByteBuffer.wrap( in.readAllBytes() );
        }
        catch( IOException ex )
        {
            throw new PDFParseException( "Cannot decode stream " + ref, ex );
        }
    }

    /**
     * @return the file whose fonts the content of this object uses
     */
    public PDFFile getFontCache()
    {
        return file;
    }

    @Override
    public String toString()
    {
        return String.valueOf( value );
    }
}
