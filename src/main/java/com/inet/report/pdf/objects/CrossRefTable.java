package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class hold the CrossRef-Table of the PDF Document. It deals with the object-offsets and
 * puts them into the xref table inorder to create a valid PDF.
 */
public class CrossRefTable
{
    /**
     * All entry for the cross-ref table with their length and order.
     *
     */
    private class ContentEntry
    {
        /**
         * The position in the output PDF.
         */
        private int position;

        /**
         * The length of the content-object in the output PDF.
         */
        private int length;

        /**
         * The order of the object in the output Pdf
         */
        private int order;
    }

    /**
     * The buffer for the cross-ref table
     */
    private OutputBuffer xrefBuffer;

    /**
     * The current index in the output PDF after witch the next content-element will be written.
     */
    private int index;

    /**
     * List of all content-objects
     */
    private List<ContentEntry> contentEntries;

    /**
     * The document context
     */
    private PdfDocumentContext document;

    /**
     * Create the CrossRef-Table.
     * 
     * @param document the document context
     */
    public CrossRefTable( PdfDocumentContext document )
    {
        xrefBuffer = new OutputBuffer();
        // The first object starts right after the header line and the binary comment.
        index = PdfConstants.PDF_HEADER.length + PdfConstants.BINARY_COMMENT.length;
        contentEntries = new ArrayList<ContentEntry>( 20 );
        this.document = document;
    }

    /**
     * Write the xref entry for the current index and advance the index by the given length.
     * 
     * @param length the length
     */
    public void reserveObjects( int length )
    {
        // Lines are added in call order. Calls must follow object number order, because xref lines
        // are matched to object numbers only by their position.
        xrefBuffer.write( FontUtils.getBytes( PdfConstants.OFFSET_FORMAT.get().format( index ) ) );
        xrefBuffer.write( PdfConstants.XREF_ENTRY );

        index += length;
    }

    /**
     * Add a content entry to the CrossRefTable.
     *
     * @param length The length that the content will occupie in the output PDF-Document.
     * @param order The order num of the object in the output.
     */
    public void addContentEntry( int length, int order )
    {
        // Content entries must be added before writeContentOffsets. That call sets the list to
        // null.
        if( contentEntries == null )
        {
            throw new IllegalStateException( "The Content-objects have alreday been written!" );
        }

        // The position stays unknown until writeContentOffsets lays out all entries.
        ContentEntry entry = new ContentEntry();
        entry.length = length;
        entry.order = order;
        contentEntries.add( entry );
    }

    /**
     * Write the cross ref table into the given data, this method should only be called once.
     * 
     * @param data the output buffer
     */
    public void writeXrefTable( OutputBuffer data )
    {
        data.write( PdfConstants.XREF_START );
        //the object id 0 with the generation GEN_FREE
        data.writeIntAsString( document.getResourcePool().getObjectCounter().get() + 1 );
        data.write( PdfConstants.XREF_FREE_ENTRY );

        xrefBuffer.copyTo( data );
        // The buffer is released, so later calls to reserveObjects or writeXrefTable fail.
        xrefBuffer = null;
    }

    /**
     * Write all ContentObject offsets into the internal xref buffer and
     * calculate the total length of the PDF and release the unused content entry memory 
     * and release several internal objects to be used from the garbage collector.
     */
    public void writeContentOffsets()
    {
        if( contentEntries == null )
        {
            throw new IllegalStateException( "The Content-objects have alreday been written!" );
        }

        //set offsets in the output.
        for( ContentEntry entry : contentEntries )
        {
            // Positions follow the order in which entries were added, which is their order in the
            // file. Entries (length 100, order 7) then (length 50, order 5) from index 1000 get
            // 1000 and 1100.
            entry.position = index;
            index += entry.length;
        }

        //order after the order number
        Collections.sort( contentEntries, new Comparator()
        {
            public int compareEntries( ContentEntry o1, ContentEntry o2 )
            {
                return o1.order - o2.order;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int compare( Object o1, Object o2 )
            {
                return compareEntries( (ContentEntry)o1, (ContentEntry)o2 );
            }
        } );

        //write the xref table
        for( ContentEntry entry : contentEntries )
        {
            xrefBuffer.write( FontUtils.getBytes( PdfConstants.OFFSET_FORMAT.get().format( entry.position ) ) );
            xrefBuffer.write( PdfConstants.XREF_ENTRY );
        }

        //release unused objects.
        this.contentEntries = null;
    }

    /**
     * Get the current index in the PDF. After the content writeContentOffsets()
     * this will be the end of the PDF document.
     * 
     * @return the index
     */
    public int getIndex()
    {
        // Before writeContentOffsets this is the position after the last reserved object.
        return index;
    }
}
