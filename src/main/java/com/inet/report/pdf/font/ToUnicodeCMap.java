/*
 * Builds the ToUnicode CMap stream for a CID font from the glyph map of a TrueTypeSubsetWriter. An
 * index in that map is a character id, its entry is the Unicode value, and 0xFFFF marks an unused
 * slot. getData writes a fixed header, a codespace range from the first to the last used id,
 * bfrange blocks of at most 100 entries, and a fixed trailer. The stream is marked compressed.
 */
package com.inet.report.pdf.font;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfStreamObject;

/**
 * A ToUnicode CMap that maps the character IDs of a CID font to unicode. It is
 * needed because in CID fonts the character IDs are not generally the same as
 * the unicode values.<br>
 */
public class ToUnicodeCMap extends PdfStreamObject
{

    private TrueTypeSubsetWriter charSet;

    /**
     * Creates a new, empty CMap.
     *
     * @param context The document context
     * @param charSet The list of characters used in this CMap
     */
    public ToUnicodeCMap( PdfDocumentContext context, TrueTypeSubsetWriter charSet )
    {
        super( context, PdfObject.WriteMode.INDIRECT_FOOT );
        this.charSet = charSet;
    }

    /**
     * Returns the character map stream of the pdf.
     * This method maps all used characters to their unicode values.
     */
    @Override
    protected byte[] getData()
    {
        byte[] bytes = null;
        char[] charsUsed = charSet.getGlyphMap();
        // If the subset writer has no glyph map, a warning is logged when warnings are enabled and
        // null is returned as the stream data.
        if( charsUsed == null )
        {
            if( ReportHelper.isWarning() )
            {
                ReportHelper.warn( "charsUsed=null" ); //$NON-NLS-1$
            }
        }
        else
        {
            OutputBuffer baos = new OutputBuffer();
            baos.write( FontUtils
                    .getBytes( "/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n/CIDSystemInfo\n<< /Registry (Adobe)\n/Ordering (UCS)\n/Supplement 0\n>> def\n/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n1 begincodespacerange\n" ) ); //$NON-NLS-1$
            // Skips unused slots at the start to find the lowest used id.
            int minIndex = 0;
            while( minIndex < charsUsed.length && charsUsed[minIndex] == 0xFFFF )
            {
                minIndex++;
            }
            // When every slot is unused, the lower bound falls back to 0.
            if( minIndex == charsUsed.length )
            {
                // no character is used
                minIndex = 0;
            }
            String min = toPdfHex( minIndex );
            // Scans from the end in the same way for the highest used id. It becomes -1 when
            // nothing is used and is then reset to 0, so an empty map yields the range
            // <0000><0000>.
            int maxIndex = charsUsed.length - 1;
            while( maxIndex >= 0 && charsUsed[maxIndex] == 0xFFFF )
            {
                maxIndex--;
            }
            if( maxIndex == -1 )
            {
                maxIndex = 0;
            }
            String max = toPdfHex( maxIndex );
            // Example: if ids 3 and 0x41 are the only used ones, this writes "<0003><0041>".
            baos.write( FontUtils.getBytes( min + max + "\nendcodespacerange\n" ) ); //$NON-NLS-1$
            // Entries are first collected in this buffer because each block's count has to be
            // written before its beginbfrange keyword.
            final OutputBuffer section = new OutputBuffer();
            int sectionLength = 0;
            for( int i = 0; i < charsUsed.length; i++ )
            {
                if( charsUsed[ i ] != 0xFFFF )
                {
                    // When a block already holds 100 entries, it is flushed with its count before
                    // the next entry starts a new block.
                    if( sectionLength == 100 )
                    {
                        section.write( FontUtils.getBytes( "endbfrange\n" ) ); //$NON-NLS-1$
                        baos.writeIntAsString(sectionLength);
                        baos.write( FontUtils.getBytes( " beginbfrange\n" ) ); //$NON-NLS-1$
                        section.writeTo(baos);
                        section.setLength(0);
                        sectionLength = 0;
                    }
                    // Each used id becomes a one-code range mapping to its Unicode value. Example:
                    // id 5 mapped to 'A' gives <0005><0005><0041>.
                    String min2 = toPdfHex( i );
                    String max2 = toPdfHex( charsUsed[ i ] );
                    section.write( FontUtils.getBytes( min2 ) );
                    section.write( FontUtils.getBytes( min2 ) );
                    section.write( FontUtils.getBytes( max2 ) );
                    sectionLength++;
                }
            }
            // Writes the last, partly filled block. It is skipped when no id was used.
            if( sectionLength > 0 )
            {
                baos.writeIntAsString(sectionLength);
                baos.write( FontUtils.getBytes( " beginbfrange\n" ) ); //$NON-NLS-1$
                section.writeTo(baos);
                baos.write( FontUtils.getBytes( "\nendbfrange\n" ) ); //$NON-NLS-1$
            }
            try
            {
                // Any failure while closing the scratch buffer is ignored.
                section.close();
            }
            catch( Throwable e )
            {
            }
            baos.write( FontUtils.getBytes( "endcmap\nCMapName currentdict /CMap defineresource pop\nend end\n" ) ); //$NON-NLS-1$
            bytes = baos.toByteArray();
        }
        return bytes;
    }

    /**
     * Pads a value to four hex digits inside angle brackets. Example: 0x41 has two digits, so
     * "<0000".substring(0, 3) gives "<00" and the result is "<0041>". A negative value is written
     * as "<0000>", and a five-digit value such as 0x10000 comes out unpadded as "<10000>".
     */
    private static String toPdfHex( int i )
    {
        if( i < 0 )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "pdf hex number is negative" ); //$NON-NLS-1$
            }
            return "<0000>"; //$NON-NLS-1$
        }
        String hex = Integer.toHexString( i );
        return "<0000".substring( 0, 5 - hex.length() ) + hex + ">"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected boolean isCompressed()
    {
        return true;
    }

}
