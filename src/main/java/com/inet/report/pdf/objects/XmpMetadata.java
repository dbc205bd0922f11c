package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.graphics.DocumentInfo;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The xml metadata object
 */
public class XmpMetadata extends PdfStreamObject
{
    private DocumentInfo info;

    /**
     * Create the metadata object.
     *
     * @param document the document context
     * @param info the document info
     */
    public XmpMetadata( PdfDocumentContext document, DocumentInfo info )
    {
        super( document, PdfObject.WriteMode.INDIRECT );
        this.info = info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeHeaderEntries( OutputBuffer out )
    {
        super.writeHeaderEntries( out );

        out.writeAscii( "/Type /Metadata /Subtype /XML\n" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] getData()
    {
        OutputBuffer out = new OutputBuffer();
        // The xpacket wrapper marks the XMP packet. end="w" declares it writable in place.
        out.writeAscii( "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n" );
        out.writeAscii( "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n" );
        out.writeAscii( "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" );

        out.writeAscii( "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:format>application/pdf</dc:format>" );
        // The title is always written. A null title becomes an empty element through escapeXml.
        out.writeAscii( "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">" + escapeXml( info.getTitle() )
                + "</rdf:li></rdf:Alt></dc:title>" );

        String str = info.getAuthor();
        // The author is written only when non-empty. The subject below is written when non-null,
        // even if empty. Keywords are written only when not blank.
        if( str != null && str.length() != 0 )
        {
            out.writeAscii( "<dc:creator>" );
            out.writeAscii( "<rdf:Seq>" );
            out.writeAscii( "<rdf:li>" + escapeXml( str ) + "</rdf:li>" );
            out.writeAscii( "</rdf:Seq>" );
            out.writeAscii( "</dc:creator>" );
        }
        str = info.getSubject();
        if( str != null )
        {
            out.writeAscii( "<dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">" + escapeXml( str )
                    + "</rdf:li></rdf:Alt></dc:description>" );
        }
        out.writeAscii( "</rdf:Description>\n" );

        out.writeAscii( "<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">" );
        out.writeAscii( "<pdf:Producer>" + escapeXml( info.getApplication() ) + "</pdf:Producer>" );

        str = info.getKeywords();
        if( str != null && str.trim().length() != 0 )
        {
            out.writeAscii( "<pdf:Keywords>" + escapeXml( str ) + "</pdf:Keywords>" );
        }
        out.writeAscii( "</rdf:Description>\n" );

        out.writeAscii( "<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\"><xmp:CreateDate>" );
        // Both dates come from the creation date. A null date leaves the element empty.
        writeDate( info.getCreated2(), out );
        out.writeAscii( "</xmp:CreateDate><xmp:ModifyDate>" );
        writeDate( info.getCreated2(), out );
        out.writeAscii( "</xmp:ModifyDate></rdf:Description>\n" );

        // Declares PDF/A-1b. It must agree with the GTS_PDFA1 output intent in OutputIntent.
        out.writeAscii( "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\"><pdfaid:conformance>B</pdfaid:conformance><pdfaid:part>1</pdfaid:part></rdf:Description>\n" );

        out.writeAscii( "</rdf:RDF></x:xmpmeta>\n" );
        out.writeAscii( "<?xpacket end=\"w\"?>" );

        return out.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isCompressed()
    {
        // PDF/A-1 does not allow a Filter on the metadata stream.
        return false; // XMP metadata should not be compressed
    }

    /**
     * Escape all characters outside of printable ASCII and the characters &lt;, &amp; and &gt;
     * as numeric XML character references.
     * 
     * @param s String to escape, may be null
     * @return an escaped version of <var>s</var>. Not null.
     */
    @Nonnull
    public static String escapeXml( @Nullable String s )
    {
        // The result is written with writeAscii, so every char above 0x7e is turned into a
        // reference. "a<b" becomes "a&#60;b" and 'é' becomes "&#233;".
        boolean dirty = false;
        if( s == null )
            return "";
        int length = s.length();
        StringBuffer out = new StringBuffer();
        for( int i = 0; i < length; i++ )
        {
            char ch = s.charAt( i );
            if( ch < 0x20 || ch > 0x7e || ch == '<' || ch == '&' || ch == '>' )
            {
                // non printable ASCII or XML special character
                out.append( "&#" + (int)ch + ";" );
                dirty = true;
            }
            else
            {
                // unreserved char
                out.append( ch );
            }
        }
        // When nothing was escaped, the same instance is returned.
        if( !dirty ) //don't create a duplicate for nothing
            return s;
        return out.toString();
    }

    /**
     * Format a date using the XMP convention.
     * 
     * @param date The date, can be <code>null</code>.
     * @param out target output buffer, not <code>null</code>.
     */
    public void writeDate( @Nullable Date date, OutputBuffer out )
    {
        // A null date writes nothing.
        if( date == null )
            return;
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime( date );
        DecimalFormat decimalFormat = new DecimalFormat( "00" );

        int year = gc.get( Calendar.YEAR );
        // The year is written unpadded. The other fields are padded to two digits by the "00"
        // pattern.
        out.writeIntAsString( year );
        out.write( '-' );
        out.write( FontUtils.getBytes( decimalFormat.format( gc.get( Calendar.MONTH ) + 1 ) ) );
        out.write( '-' );
        out.write( FontUtils.getBytes( decimalFormat.format( gc.get( Calendar.DATE ) ) ) );

        out.write( 'T' );
        out.write( FontUtils.getBytes( decimalFormat.format( gc.get( Calendar.HOUR_OF_DAY ) ) ) );
        out.write( ':' );
        out.write( FontUtils.getBytes( decimalFormat.format( gc.get( Calendar.MINUTE ) ) ) );
        out.write( ':' );
        out.write( FontUtils.getBytes( decimalFormat.format( gc.get( Calendar.SECOND ) ) ) );

        // This is the zone offset including daylight saving. -12600000 ms gives "-03:30".
        int tzo = gc.get( Calendar.ZONE_OFFSET ) + gc.get( Calendar.DST_OFFSET );

        // the sign is written separately
        int absTzo = Math.abs( tzo );
        int tzoHours = absTzo / ( 1000 * 60 * 60 );
        int tzoMinutes = absTzo % ( 1000 * 60 * 60 ) / ( 1000 * 60 );

        if( tzo > 0 )
        {
            out.write( '+' );
        }
        else if( tzo < 0 )
        {
            out.write( '-' );
        }
        else
        {
            out.write( 'Z' );
            return;
        }
        out.write( FontUtils.getBytes( decimalFormat.format( tzoHours ) ) );
        out.write( ':' );
        out.write( FontUtils.getBytes( decimalFormat.format( tzoMinutes ) ) );
    }
}
