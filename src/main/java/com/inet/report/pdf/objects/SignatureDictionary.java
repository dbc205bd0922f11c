package com.inet.report.pdf.objects;

import com.inet.report.signing.SignatureProcessor;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.cache3.PageStore;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The signature info. It writes the info and change the page content during the write.
 */
public class SignatureDictionary extends PdfBlockObject
{
    /**
     * Position of the '<' that opens the /Contents hex string, relative to the start of this
     * object.
     */
    private int contentsOffset;

    private PdfPage signatureField;

    private SignatureProcessor signer;

    private int hexOffset;

    private int afterContentsOffset;

    private int signatureBlockOffset;

    /**
     * Stays -1 until onPageSizeChanged reports the page that holds this object. signPages needs it
     * set.
     */
    private int signaturePage = -1;

    private Date date;

    /**
     * Absolute file offset at which this object's page data starts. It turns the local offsets
     * into /ByteRange values.
     */
    private int baseOffset;

    /**
     * Create the signature dictionary.
     *
     * @param context the document context
     * @param signatureField the page of the signature field
     * @param signer the signature processor
     * @param date the signing date
     */
    public SignatureDictionary( PdfDocumentContext context, PdfPage signatureField, SignatureProcessor signer, Date date )
    {
        super( context, PdfObject.WriteMode.INDIRECT );

        this.signatureField = signatureField;
        this.signer = signer;
        this.date = date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEntries( OutputBuffer out )
    {
        out.writeAscii( "/Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached" );

        out.writeAscii( " /M (" );
        out.writeAscii( formatPdfDate( date, false ) );
        out.writeAscii( ") " );

        // The length of this placeholder fixes all offsets recorded below, so the final signature
        // must fit into the reserved part of it.
        byte[] inital = signer.finishSignature( true );
        int reservedSize = signer.getReservedSize();

        out.writeAscii( " /Contents <" );
        // Points at the '<' just written, so the first hashed range ends right before the hex
        // string's opening delimiter.
        contentsOffset = out.size() - 1;
        for( int i = 0; i < inital.length; i++ )
        {
            out.writeByteAsHexString( inital[i] );
        }
        // The last reservedSize bytes of the placeholder, at two hex digits each, form the slot
        // that signPages overwrites with the final signature.
        hexOffset = out.size() - reservedSize * 2;
        // Points past the '>' written next, so the second hashed range starts right after the
        // closing delimiter.
        afterContentsOffset = out.size() + 1;
        out.writeAscii( ">\n" );

        // reserve the space for the /ByteRange entry that is filled in later
        signatureBlockOffset = out.size();
        // The /ByteRange text built in signPages overwrites these 64 bytes in place. It must fit
        // so that no later offset shifts.
        for( int i = 0; i < 64; i++ )
        {
            out.write( ' ' );
        }
        out.write( '\n' );
    }

    /**
     * Hashes every page in order, leaving out only the hex string, then stores the signature into
     * the signature page. Pages are numbered from 1, and onPageSizeChanged must have run first.
     */
    public void signPages( PageStore pages, int totalSize )
    {
        int pageCount = pages.getPageCount();

        //calculate the hash over the pages.
        for( int i = 1; i <= pageCount; i++ )
        {
            byte[] data = pages.getPageData( i );

            if( i == signaturePage )
            {
                // write the signature  and exclude the hex string from the hash.
                OutputBuffer block = new OutputBuffer();
                block.writeAscii( "/ByteRange [0 " );
                // With baseOffset 1000, contentsOffset 150, afterContentsOffset 4300 and totalSize
                // 9000 this writes "/ByteRange [0 1150 5300 3700]".
                block.writeIntAsString( baseOffset + contentsOffset );
                block.write( ' ' );
                block.writeIntAsString( baseOffset + afterContentsOffset );
                block.write( ' ' );
                // The second range runs to the end of the file.
                block.writeIntAsString( totalSize - baseOffset - afterContentsOffset );
                block.write( ']' );

                // change the the Data inplace.
                copyBytes( block.toByteArray(), data, signatureBlockOffset );
                // The hash covers this page up to the '<' and from after the '>' to its end, so
                // the reserved hex string is the only part left out.
                signer.updateRange( data, 0, contentsOffset );
                signer.updateRange( data, afterContentsOffset, data.length - afterContentsOffset );
            }
            else
            {
                signer.update( data );
            }
        }

        // The page data is fetched again and written back with setPageData2 so that the stored
        // page carries the signature.
        byte[] data = pages.getPageData( signaturePage );
        copyBytes( signer.sign( true ), data, hexOffset );
        pages.setPageData2( data, signaturePage );
    }

    /**
     * Write all bytes of the source into the target at given offset the doesn't increase the target size.
     */
    private static void copyBytes( byte[] source, byte[] target, int targetStart )
    {
        System.arraycopy( source, 0, target, targetStart, source.length );
    }

    /**
     * format the date into the PDF conform format.
     * 
     * @param date the date
     * @param isXml write a xml or PDF info dict
     * @return the formatted date
     */
    public static String formatPdfDate( Date date, boolean isXml )
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime( date );

        StringBuffer buffer = new StringBuffer();

        if( !isXml )
        {
            buffer.append( "D:" );
        }
        appendPadded( buffer, calendar.get( Calendar.YEAR ), 4 );
        if( isXml )
        {
            buffer.append( "." );
        }
        appendPadded( buffer, calendar.get( Calendar.MONTH ) + 1, 2 );
        if( isXml )
        {
            buffer.append( "." );
        }
        appendPadded( buffer, calendar.get( Calendar.DAY_OF_MONTH ), 2 );

        int hours = calendar.get( Calendar.HOUR_OF_DAY );
        if( isXml )
        {
            buffer.append( " " );
        }
        appendPadded( buffer, hours, 2 );

        int minutes = calendar.get( Calendar.MINUTE );
        if( isXml )
        {
            buffer.append( ":" );
        }
        appendPadded( buffer, minutes, 2 );

        int seconds = calendar.get( Calendar.SECOND );
        if( isXml )
        {
            buffer.append( ":" );
        }
        appendPadded( buffer, seconds, 2 );

        // ZONE_OFFSET plus DST_OFFSET is the full local offset. An offset of 19800000 ms gives 5
        // hours and 330 - 300 = 30 minutes, written as "+05'30'".
        int timeZoneOffset = calendar.get( Calendar.ZONE_OFFSET ) + calendar.get( Calendar.DST_OFFSET );
        if( timeZoneOffset == 0 )
        {
            buffer.append( "Z" );
        }
        else
        {
            if( timeZoneOffset < 0 )
            {
                buffer.append( "-" );
                timeZoneOffset = -timeZoneOffset;
            }
            else
            {
                buffer.append( "+" );
            }

            int tzHours = timeZoneOffset / ( 60 * 60 * 1000 );
            int tzMinutes = timeZoneOffset / ( 60 * 1000 ) - tzHours * 60;

            appendPadded( buffer, tzHours, 2 );
            buffer.append( '\'' );
            appendPadded( buffer, tzMinutes, 2 );
            buffer.append( '\'' );
        }
        return buffer.toString();
    }

    /**
     * Pads with leading zeros to length. Longer values keep only their leading digits, so 12345 at
     * length 4 becomes "1234".
     */
    private static void appendPadded( StringBuffer buffer, int value, int length )
    {
        StringBuffer valueString = new StringBuffer();
        valueString.append( value );
        int diff = length - valueString.length();

        if( diff > 0 )
        {
            for( int i = 0; i < diff; i++ )
            {
                buffer.append( '0' );
            }
        }
        else if( diff < 0 )
        {
            //cut of to large value
            valueString.setLength( length );
        }
        buffer.append( valueString );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageSizeChanged( int page, int length )
    {
        // Records the page that holds this object and the absolute offset at which that page's
        // data starts.
        signaturePage = page;
        baseOffset = length;
    }

}
