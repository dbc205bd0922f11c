package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pdf trailer
 */
public class Trailer
{
    /**
     * The info object.
     */
    private PdfObject infoRef;

    /**
     * The encryption
     */
    private PdfWrapperObject encryptRef;

    /**
     * The root reference.
     */
    private final PdfCatalog rootRef;

    private int xrefOffset;

    private byte[] fileId;

    private PdfDocumentContext document;

    /**
     * Create the trailer
     * 
     * @param ctx the document context
     * @param infoRef the reference to the info resource
     * @param encryptRef the reference the the encrypt resource
     * @param rootRef the reference to the root resource
     * @param xrefOffset the offset of the cross-reference table
     * @param fileId the file identifier
     */
    public Trailer( PdfDocumentContext ctx, @Nullable PdfObject infoRef, @Nullable PdfWrapperObject encryptRef,
            @Nonnull PdfCatalog rootRef, int xrefOffset, byte[] fileId )
    {
        this.document = ctx;
        this.infoRef = infoRef;
        this.encryptRef = encryptRef;
        this.rootRef = rootRef;
        this.xrefOffset = xrefOffset;
        this.fileId = fileId;
    }

    /**
     * Write the trailer
     * 
     * @param data the output buffer
     */
    public void writeTrailer( OutputBuffer data )
    {
        data.write( PdfConstants.TRAILER_START );
        data.write( PdfConstants.SIZE_KEY );
        //the object count including the object 0
        data.writeIntAsString( document.getResourcePool().getObjectCounter().get() + 1 );
        data.write( ' ' );
        // /Info is optional and left out when null.
        if( infoRef != null )
        {
            data.write( PdfConstants.INFO_KEY );
            data.write( infoRef.getCachedBytes() );
        }
        data.write( PdfConstants.ROOT_KEY );
        data.write( rootRef.getCachedBytes() );

        if( encryptRef != null )
        {
            data.write( PdfConstants.ENCRYPT_KEY );
            data.write( encryptRef.getCachedBytes() );
        }

        // Both /ID elements are the same value, so the permanent and the changing identifier match
        // for a newly written file.
        if( fileId != null )
        {
            data.write( PdfConstants.ID_KEY );
            data.write( FontUtils.getBytes( "[<" ) );
            data.writeBytesAsHexString( fileId );
            data.write( FontUtils.getBytes( ">\n<" ) );
            data.writeBytesAsHexString( fileId );
            data.write( FontUtils.getBytes( ">] " ) ); // last entry escapes with ']' and stops
        }

        data.write( PdfConstants.STARTXREF );
        // xrefOffset must be the byte offset of the xref keyword. Readers locate the table through
        // it.
        data.writeIntAsString( xrefOffset );
        data.write( PdfConstants.EOF_MARKER );

    }
}
