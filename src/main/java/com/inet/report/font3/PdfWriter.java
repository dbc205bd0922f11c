/*
 * A caller sets the options, encryption, page mode and page layout, then calls start, writeHeader,
 * writeElements once per finished page, and writeTrailer last. The writer never sees where its
 * buffers end up; each call receives the file position of its buffer, and offsets records by
 * object number where every object began. length holds the file position after the last page
 * buffer, and writeTrailer assumes its buffer starts there.
 */
package com.inet.report.font3;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.pdf.encrypt.PdfEncryptor;
import com.inet.report.pdf.objects.PageTree;
import com.inet.report.pdf.objects.PdfCatalog;
import com.inet.report.pdf.objects.PdfConstants;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfObjectFactory;
import com.inet.report.pdf.objects.PdfWrapperObject;
import com.inet.report.pdf.objects.Trailer;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the parts of a PDF file: the header, the objects of each page as soon as the page is done,
 * and at the end the remaining objects, the cross reference table and the trailer. It keeps the
 * offset of every object for the cross reference table.
 */
public class PdfWriter {

    private final PdfDocumentContext context;

    /**
     * Passed to newPageTree in start and only changed in place by setPageLayout, never replaced.
     */
    private final PageLayout pageLayout = new PageLayout();

    private int marginLeft, marginTop;

    private DocumentInfo dataSource;

    private PdfCatalog catalog;

    private PageTree pageTree;

    private String pageMode;

    private byte[] fileId;

    /** The offsets of the written objects by object number. */
    private final List<Integer> offsets = new ArrayList<>();

    /** The count of bytes of the file written so far. */
    private int length;

    /**
     * Creates a writer.
     * @param options the settings of the export
     */
    public PdfWriter( PdfOptions options ) {
        context = new PdfDocumentContext( options );
    }

    /**
     * @return the context of the document
     */
    public PdfDocumentContext getEnvironment() {
        return context;
    }

    /**
     * Sets the encryption of the document.
     * @param encryptor the encryptor, or null for none
     * @param documentId the file identifier, or null
     */
    public void initialize( PdfEncryptor encryptor, byte[] documentId ) {
        // A non-null encryptor makes writeTrailer add an encryption stream and hand it to the
        // trailer.
        context.setContentSource( encryptor );
        fileId = documentId;
    }

    /**
     * @return the file identifier, or null
     */
    public byte[] getFileId() {
        return fileId;
    }

    /**
     * Sets the navigation view that the document opens with.
     * @param type "bookmarks" or "pages"
     */
    public void setDocumentId( String type ) {
        // Read only by start, so it must be set before start to reach the catalog.
        pageMode = type;
    }

    /**
     * @param info the information of the document
     */
    public void setDataSource( DocumentInfo info ) {
        dataSource = info;
    }

    /**
     * @return the information of the document
     */
    public DocumentInfo getDataSource() {
        return dataSource;
    }

    /**
     * Sets the size of the following pages.
     * @param pageWidth the page width in twips
     * @param pageHeight the page height in twips
     * @param marginLeft the left margin in twips
     * @param marginTop the top margin in twips
     */
    public void setPageLayout( int pageWidth, int pageHeight, int marginLeft, int marginTop ) {
        pageLayout.setSize( pageWidth, pageHeight );
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
    }

    /**
     * @return the left margin of the page in twips
     */
    int getMarginLeft() {
        return marginLeft;
    }

    /**
     * @return the top margin of the page in twips
     */
    int getMarginTop() {
        return marginTop;
    }

    /**
     * Starts the document: creates the catalog and the page tree.
     */
    public void start() {
        PdfObjectFactory factory = context.getResourcePool();
        pageTree = factory.newPageTree( pageLayout );
        catalog = factory.newResources();
        catalog.setPageTree( pageTree );
        catalog.setPageMode( pageMode );
        // Offsets and length start over, so objects from an earlier document do not appear in this
        // cross reference table.
        offsets.clear();
        length = 0;
    }

    /**
     * @return the catalog of the document
     */
    public PdfCatalog getPainter() {
        return catalog;
    }

    /**
     * @return the page tree of the document
     */
    public PageTree getPage() {
        return pageTree;
    }

    /**
     * @return the document-level objects that are written before the first page, or null
     */
    public PdfObject getResources() {
        // Uses the catalog, so this only works after start.
        return catalog.getOutlines();
    }

    /**
     * Writes the header of the file.
     * @param buf the buffer of the first page
     */
    public void writeHeader( OutputBuffer buf ) {
        buf.write( PdfConstants.PDF_HEADER );
        buf.write( PdfConstants.BINARY_COMMENT );
    }

    /**
     * Writes the objects that are done, the page and its content among them, after the data in the buffer.
     * @param buf the buffer of the page
     * @param elementCount the number of the block that the buffer becomes
     * @param offset the position in the file where the buffer starts
     */
    public void writeElements( OutputBuffer buf, int elementCount, int offset ) {
        List<PdfObject> objects = context.getResourcePool().getIndirectObjects();
        for( PdfObject obj : objects ) {
            // Each object's position is offset plus what the buffer held at that moment: with
            // offset 0 and a 15-byte header already in buf, the first object lands at 15.
            writeObject( obj, buf, offset );
        }
        // Clearing the factory's list keeps these objects out of later pages and the trailer.
        objects.clear();
        length = offset + buf.size();
    }

    /**
     * Writes the remaining objects, the cross reference table and the trailer.
     * @param buf the buffer for the end of the file
     */
    public void writeTrailer( OutputBuffer buf ) {
        PdfObjectFactory factory = context.getResourcePool();
        // Copied before the factory's list is cleared; pending objects are written before the
        // footer objects.
        List<PdfObject> objects = new ArrayList<>( factory.getIndirectObjects() );
        objects.addAll( factory.getFooterObjects() );
        factory.getIndirectObjects().clear();
        for( PdfObject obj : objects ) {
            // Every offset here is relative to length, the end of the last page buffer.
            writeObject( obj, buf, length );
        }
        PdfObject info = dataSource == null ? null : factory.newDocumentInfo( dataSource );
        if( info != null ) {
            writeObject( info, buf, length );
        }
        PdfWrapperObject encrypt = null;
        if( context.getContentSource() != null ) {
            encrypt = factory.newStream( context.getContentSource() );
            writeObject( encrypt, buf, length );
        }
        // The cross reference position is the file offset where XREF_START begins, which the
        // trailer points to.
        int xref = length + buf.size();
        buf.write( PdfConstants.XREF_START );
        // The count includes object 0, hence counter + 1.
        buf.writeIntAsString( factory.getObjectCounter().get() + 1 );
        buf.write( PdfConstants.XREF_FREE_ENTRY );
        for( int i = 1; i <= factory.getObjectCounter().get(); i++ ) {
            // Numbers that were never written, or that lie above the largest written one, get a
            // free entry: with a counter of 5 and objects 1 to 3 written, 4 and 5 are free.
            Integer pos = i < offsets.size() ? offsets.get( i ) : null;
            if( pos == null ) {
                buf.writeAscii( "0000000000 65535 f \n" );
            } else {
                buf.writeAscii( PdfConstants.OFFSET_FORMAT.get().format( pos ) );
                buf.write( PdfConstants.XREF_ENTRY );
            }
        }
        new Trailer( context, info, encrypt, catalog, xref, fileId ).writeTrailer( buf );
    }

    private void writeObject( PdfObject obj, OutputBuffer buf, int offset ) {
        int number = obj.getObjectNumber();
        // Pads with nulls so that set works for any number; gaps stay null and become free
        // entries.
        while( offsets.size() <= number ) {
            offsets.add( null );
        }
        // Recorded before writeIndirect, because the entry must point at the object's first byte.
        offsets.set( number, offset + buf.size() );
        obj.writeIndirect( buf );
    }
}
