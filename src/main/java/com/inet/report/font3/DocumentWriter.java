/*
 * Writes a linearized PDF into a PageStore in several passes. write first sorts the collected
 * objects into leading, first-page, per-page, shared and trailing groups, numbers them in two xref
 * tables, then streams the parts in file order through ObjectBuffer, flushing chunks into the
 * store. Sections whose content is known only at the end (the linearization dict with the main
 * xref, the hint stream and the closing xref) are held by PageBuffer handles and rewritten
 * afterwards. addPage must be called at least once before write, because pages.get(0) is treated
 * as the first page.
 */
package com.inet.report.font3;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.cache3.PageStore;
import com.inet.report.pdf.objects.PdfDocumentInfo;
import com.inet.report.pdf.objects.PageTree;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.pdf.objects.PdfWrapperObject;
import com.inet.report.pdf.linearize.HintStream;
import com.inet.report.pdf.linearize.LinearizedDict;
import com.inet.report.pdf.linearize.OffsetTable;
import com.inet.report.pdf.linearize.PageInfo;
import com.inet.report.pdf.linearize.XrefTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This writes the PDF pages so that it matches the recommended ordering of the
 * specification.
 * 
 */
public class DocumentWriter
{

    private static final boolean debugEnabled = false;

    /**
     * Streams bytes into the store: written counts bytes already flushed, so written plus the
     * buffered length is the absolute file offset used for every registered object.
     */
    private static class ObjectBuffer
    {
        private PageStore pageStore;

        private OutputBuffer buffer = new OutputBuffer();

        private int written;

        private OffsetTable offsetTracker;

        public ObjectBuffer( PageStore className, OffsetTable offsetTable )
        {
            this.pageStore = className;
            this.offsetTracker = offsetTable;
        }

        /**
         * Hands the buffered bytes to the store as one chunk and starts an empty buffer; offsets
         * stay continuous because written grows by the chunk size.
         */
        public void flush()
        {
            byte[] byteArray = buffer.toByteArray();
            written += byteArray.length;
            pageStore.setGroupTree2( byteArray );
            buffer = new OutputBuffer();
        }

        /**
         * Flushes first, so the returned handle refers to the store entry at the page count
         * reached after this flush; later code overwrites that entry through the handle.
         */
        public PageBuffer toPageBuffer()
        {
            flush();
            return new PageBuffer( pageStore, pageStore.getPageCount() );
        }

        public OutputBuffer getBuffer()
        {
            return buffer;
        }

        public int getOffset()
        {
            return written + buffer.getLength();
        }

        /**
         * Writes obj as an indirect object and registers its start offset, byte length, chunk
         * number (current page count plus one) and flushed byte count with offsetTracker. Example:
         * with 500 bytes flushed and 20 buffered, an 80-byte object registers offset 520 and
         * length 80. A null object writes and registers nothing and returns 0.
         */
        public int writeObject( @Nullable PdfObject obj )
        {
            if( obj == null )
            {
                return 0;
            }
            int pos = getOffset();
            obj.onPageSizeChanged( pageStore.getPageCount() + 1, written );
            obj.writeIndirect( buffer );
            int length = getOffset() - pos;
            offsetTracker.register( obj, pos, length, pageStore.getPageCount() + 1, written );
            return length;
        }

        /**
         * Registers obj at the current offset with length 0 without writing any bytes; used for
         * the hint stream, whose bytes go into a PageBuffer later and whose length is then
         * corrected with resizeObject.
         */
        public void writeObjectAtOffset( PdfObject obj )
        {
            offsetTracker.register( obj, getOffset(), 0, pageStore.getPageCount() + 1, written );
        }

        public void writeComment( String str )
        {
            // comments are not written to the output
        }

        /**
         * Records the table's own start offset before writing it, so offsetTracker tracks the
         * position where the table begins.
         */
        public void writeXrefEntry( XrefTable table, boolean generate )
        {
            table.setPosition( getOffset() );
            table.writeXref( buffer, generate );
            offsetTracker.trackPosition( table );
        }
    }

    /**
     * Collects replacement bytes for one existing store entry; its offsets start at 0 and are
     * never registered, so it only rewrites content whose positions are already recorded.
     */
    private static class PageBuffer
    {
        private OutputBuffer buffer = new OutputBuffer();

        private PageStore pageStore;

        private int pageIndex;

        private PageBuffer( PageStore pageStore, int pageIndex )
        {
            this.pageStore = pageStore;
            this.pageIndex = pageIndex;
        }

        private int writeObject( @Nullable PdfObject obj )
        {
            if( obj == null )
            {
                return 0;
            }
            int pos = buffer.size();
            obj.writeIndirect( buffer );
            return buffer.size() - pos;
        }

        private void writeComment( String str )
        {
            // comments are not written to the output
        }

        private void writeXref( XrefTable table )
        {
            table.writeXref( buffer, false );
        }

        /**
         * Replacing an entry with bytes of a different length would shift everything after it and
         * invalidate offsets already recorded in the xref tables and the linearization dict, so a
         * length mismatch throws IllegalStateException showing both versions.
         */
        private void update()
        {
            byte[] byteArray = buffer.toByteArray();
            int oldSize = pageStore.getPageData( pageIndex ).length;
            if( oldSize != byteArray.length )
            {
                throw new IllegalStateException( "Length changed during update " + oldSize + " != " + byteArray.length
                    + "\n" + new String( pageStore.getPageData( pageIndex ) ) + "\n***** vs. *****\n"
                    + new String( byteArray ) );
            }
            pageStore.setPageData2( byteArray, pageIndex );
        }

        /**
         * Stores the bytes without a length check; used for the hint stream entry, whose length is
         * accounted for separately through catalogLen.
         */
        private void flushPage()
        {
            byte[] byteArray = buffer.toByteArray();
            pageStore.setPageData2( byteArray, pageIndex );
        }
    }

    /**
     * Kept in addPage order; index 0 is the first page in every later step.
     */
    private List<PageInfo> pages = new LinkedList<PageInfo>();

    private PdfDocumentContext source;

    private PdfWriter options;

    private LinearizedDict infoObject;

    private HintStream catalogObject;

    /**
     * Objects reached neither through pages nor through leading objects; written after the shared
     * objects.
     */
    private List<PdfObject> trailingObjects;

    private List<PdfObject> leadingObjects;

    /**
     * Objects listed more than once but not by the first page itself; written after all pages.
     */
    private List<PdfObject> sharedObjects;

    private OffsetTable offsetTracker;

    private XrefTable mainXref;

    private XrefTable pageXref;

    private PageBuffer firstPageBuffer;

    private PageBuffer catalogBuffer;

    private PageBuffer xrefBuffer;

    private PdfWrapperObject extraObject;

    private PdfDocumentInfo resourcesObject;

    public DocumentWriter( PdfDocumentContext source )
    {
        this.source = source;
    }

    public void addPage( PdfPage obj )
    {
        pages.add( new PageInfo( obj ) );
    }

    /**
     * The steps depend on each other: numbering needs the collected groups, writeParts needs the
     * numbers, and the hint stream and patched headers need offsets that exist only after
     * writeParts. The result adds the hint stream bytes, which objectBuffer never counted: 10000
     * written bytes plus a 300-byte hint stream give 10300.
     */
    public int write( PdfWriter options, PageStore className )
    {
        this.options = options;
        infoObject = new LinearizedDict( source );
        catalogObject = new HintStream( source );
        offsetTracker = new OffsetTable();

        collectObjects();
        buildMainXref();

        ObjectBuffer objectBuffer = new ObjectBuffer( className, offsetTracker );
        int headerOffset = writeParts( objectBuffer );
        int catalogLen = writeCrossRefTable();
        int len = objectBuffer.getOffset() + catalogLen;
        // The first-page end is shifted by catalogLen because the hint stream bytes sit before the
        // first page's objects but are missing from objectBuffer's offsets.
        patchHeaders( headerOffset + catalogLen, catalogLen, len );
        return len;
    }

    /**
     * An object goes into firstPage when it is already in collector on arrival: when it is the
     * linearization dict, the hint stream or a leading object, or when an earlier page lists it.
     * Example: a font used by pages 1 and 2 enters collector on page 1 and lands in firstPage on
     * page 2.
     */
    private void collectObjects()
    {
        leadingObjects = new ArrayList<PdfObject>();
        trailingObjects = new LinkedList<PdfObject>();
        addIfNotNull( leadingObjects, options.getPainter() );
        addIfNotNull( leadingObjects, options.getResources() );
        if( source.getContentSource() != null )
        {
            // This stream is later set as the main xref's encrypt entry.
            extraObject = source.getResourcePool().newStream( source.getContentSource() );
            leadingObjects.add( extraObject );
        }
        HashSet<PdfObject> collector = new HashSet<PdfObject>();
        HashSet<PdfObject> firstPage = new HashSet<PdfObject>();
        collector.add( infoObject );
        collector.add( catalogObject );
        collector.addAll( leadingObjects );
        for( PageInfo page : pages )
        {
            page.collectObjects();
            if( page.isFirstPage() )
            {
                // Only the first page gets the references of the painter's document info added to
                // its object set.
                PdfObject.addReferences( page.getObjects(), options.getPainter().getDocumentInfo() );
            }
            collector.add( page.getPage() );
            for( PdfObject obj : page.getObjects() )
            {
                if( collector.contains( obj ) )
                {
                    firstPage.add( obj );
                }
                else
                {
                    collector.add( obj );
                }
            }
        }
        // collect all objects referenced by more than one page, and put them
        // into
        // the shared objects array
        for( PageInfo page : pages )
        {
            // Classification runs after the whole scan, since the set of repeated objects is
            // complete only then.
            page.classifyObjects( firstPage );
        }
        resourcesObject = source.getResourcePool().newDocumentInfo( options.getDataSource() );
        trailingObjects.add( resourcesObject );
        // collector filters out pool objects already placed, so each one is written once.
        for( PdfObject obj : source.getResourcePool().getIndirectObjects() )
        {
            if( !collector.contains( obj ) )
            {
                trailingObjects.add( obj );
            }
        }
        for( PdfObject obj : source.getResourcePool().getFooterObjects() )
        {
            if( !collector.contains( obj ) )
            {
                trailingObjects.add( obj );
            }
        }

        // With an empty page list, get(0) throws here.
        Set<PdfObject> privs = pages.get( 0 ).getObjects();
        sharedObjects = new ArrayList<PdfObject>();
        // Repeated objects that the first page itself lists stay with the first page; the rest
        // become sharedObjects. HashSet iteration fixes no order for this list.
        for( PdfObject obj : firstPage )
        {
            if( !privs.contains( obj ) )
            {
                sharedObjects.add( obj );
            }
        }
    }

    private static <T> void addIfNotNull( List<T> list, T obj )
    {
        if( obj != null )
        {
            list.add( obj );
        }
    }

    /**
     * pageXref numbers everything outside the first-page section: pages 1 onward with their
     * private objects, then shared and trailing objects. mainXref is built from pageXref only
     * after that, and it numbers the linearization dict, leading objects, hint stream and first
     * page in their file order. Each page object is also put into the page tree at its index.
     */
    private void buildMainXref()
    {
        PageTree tree = options.getPage();
        pageXref = new XrefTable( offsetTracker );
        for( int i = 1; i < pages.size(); i++ )
        {
            PageInfo info = pages.get( i );
            pageXref.assignNumber( info.getPage() );
            for( PdfObject obj : pages.get( i ).getPrivateObjects() )
            {
                pageXref.assignNumber( obj );
            }
            tree.replacePage( i, info.getPage() );
        }
        for( PdfObject obj : sharedObjects )
        {
            pageXref.assignNumber( obj );
        }
        for( PdfObject obj : trailingObjects )
        {
            pageXref.assignNumber( obj );
        }

        mainXref = new XrefTable( pageXref );
        mainXref.setRoot( options.getPainter() );
        mainXref.setInfo( resourcesObject );
        mainXref.setEncrypt( extraObject );
        mainXref.setFileId( options.getFileId() );
        mainXref.assignNumber( infoObject );
        for( PdfObject obj : leadingObjects )
        {
            mainXref.assignNumber( obj );
        }

        mainXref.assignNumber( catalogObject );
        PageInfo firstPage = pages.get( 0 );
        mainXref.assignNumber( firstPage.getPage() );
        // The first page numbers all its objects, including those shared with other pages, not
        // only its private ones.
        for( PdfObject obj : firstPage.getObjects() )
        {
            mainXref.assignNumber( obj );
        }
        tree.replacePage( 0, firstPage.getPage() );
    }

    /**
     * Write the PDF document. The following order is observed:
     * <ol>
     * <li>Header</li>
     * <li>Linearization parameter dict</li>
     * <li>First page Xref (the main Xref)</li>
     * <li>Leading objects</li>
     * <li>Catalog</li>
     * <li>First page objects</li>
     * <li>All other pages (including their content streams and the remaining
     * page objects)</li>
     * <li>Shared objects</li>
     * <li>Remaining objects as well as the document info</li>
     * <li>Xref of the remaining objects</li>
     * </ol>
     * 
     * @param objectBuffer the buffer to write to
     * @return the offset at which the objects of the first page end.
     */
    private int writeParts( ObjectBuffer objectBuffer )
    {
        options.writeHeader( objectBuffer.getBuffer() );

        // Flushing after the header gives the linearization dict and the main xref a chunk of
        // their own, which firstPageBuffer rewrites later.
        objectBuffer.flush();
        objectBuffer.writeComment( "====== Part 2 ======" );
        // The dict is written before its values are known; patchHeaders regenerates it, and update
        // only accepts that if the byte length is unchanged.
        objectBuffer.writeObject( infoObject );

        objectBuffer.writeComment( "====== Part 3 ======" );
        objectBuffer.writeXrefEntry( mainXref, true );
        firstPageBuffer = objectBuffer.toPageBuffer();

        objectBuffer.writeComment( "====== Part 4 ======" );
        for( PdfObject obj : leadingObjects )
        {
            objectBuffer.writeObject( obj );
        }

        objectBuffer.writeComment( "====== Part 5 ======" );
        // The second flush isolates the hint stream position: the entry behind catalogBuffer is
        // filled only by writeCrossRefTable, and writeObjectAtOffset reserves its offset with
        // length 0.
        objectBuffer.flush();
        catalogBuffer = objectBuffer.toPageBuffer();
        objectBuffer.writeObjectAtOffset( catalogObject );

        objectBuffer.writeComment( "====== Part 6 ======" );
        PageInfo firstPage = pages.get( 0 );
        objectBuffer.writeObject( firstPage.getPage() );
        for( PdfObject obj : firstPage.getPrivateObjects() )
        {
            objectBuffer.writeObject( obj );
        }
        for( PdfObject obj : firstPage.getSharedObjects() )
        {
            objectBuffer.writeObject( obj );
        }
        // Object count of the first-page section, which is the page itself plus its private and
        // shared objects: 4 private and 2 shared objects give 7.
        firstPage.setHintOffset( 1 + firstPage.getPrivateObjects().size() + firstPage.getSharedObjects().size() );
        int offset = objectBuffer.getOffset();
        // Page length runs from the page object's recorded offset to the end of its last object.
        firstPage.setLength( offset - offsetTracker.getObjectOffset( firstPage.getPage() ) );
        objectBuffer.flush();

        objectBuffer.writeComment( "====== Part 7 ======" );
        for( int i = 1; i < pages.size(); i++ )
        {
            objectBuffer.writeComment( "=== Page " + i );
            PageInfo info = pages.get( i );
            objectBuffer.writeObject( info.getPage() );
            for( PdfObject obj : info.getPrivateObjects() )
            {
                objectBuffer.writeObject( obj );
            }
            info.setLength( objectBuffer.getOffset() - offsetTracker.getObjectOffset( info.getPage() ) );
            info.setHintOffset( 1 + info.getPrivateObjects().size() );
            // Each page is flushed as its own chunk.
            objectBuffer.flush();
        }

        objectBuffer.writeComment( "====== Part 8 ======" );
        for( PdfObject obj : sharedObjects )
        {
            objectBuffer.writeObject( obj );
        }

        objectBuffer.writeComment( "====== Part 9 ======" );
        for( PdfObject obj : trailingObjects )
        {
            objectBuffer.writeObject( obj );
        }
        objectBuffer.flush();

        objectBuffer.writeComment( "====== Part 11 ======" );
        // The closing xref points back to the main xref's position; patchHeaders sets this again
        // when it rewrites the table.
        pageXref.setStartXref( mainXref.getPosition() );
        objectBuffer.writeXrefEntry( pageXref, true );
        xrefBuffer = objectBuffer.toPageBuffer();
        // Returns the end of the first-page section, measured before the hint stream length is
        // added.
        return offset;
    }

    private int writeCrossRefTable()
    {
        // The hint stream can only be built now, since it needs the page lengths and offsets
        // recorded by writeParts; its real length then replaces the zero length reserved for it.
        catalogObject.build( pages, offsetTracker, sharedObjects );
        int catalogLen = catalogBuffer.writeObject( catalogObject );
        offsetTracker.resizeObject( catalogObject, catalogLen );
        catalogBuffer.flushPage();
        return catalogLen;
    }

    /**
     * Fills the linearization dict with the final file length, page count, hint stream offset and
     * length, first page object number, closing xref offset and first-page end, then rewrites the
     * first chunk and the closing xref in place. Both rewrites go through update, so their byte
     * length must match what writeParts produced.
     */
    private void patchHeaders( int headerOffset, int catalogLen, int len )
    {
        infoObject.setFileLength( len );
        infoObject.setPageCount( pages.size() );
        // The offset is looked up by object number from the position reserved in writeParts.
        int hintOffset = offsetTracker.getOffset( catalogObject.getObjectNumber() );
        infoObject.setHintOffset( hintOffset );
        infoObject.setHintLength( catalogLen );
        infoObject.setFirstPageObject( pages.get( 0 ).getPage().getObjectNumber() );
        infoObject.setMainXrefOffset( pageXref.getXrefOffset() );
        infoObject.setFirstPageEnd( headerOffset );

        firstPageBuffer.writeComment( "====== Part 2 ======" );
        firstPageBuffer.writeObject( infoObject );

        firstPageBuffer.writeComment( "====== Part 3 ======" );
        firstPageBuffer.writeXref( mainXref );
        firstPageBuffer.update();

        xrefBuffer.writeComment( "====== Part 11 ======" );
        pageXref.setStartXref( mainXref.getPosition() );
        xrefBuffer.writeXref( pageXref );
        xrefBuffer.update();
    }

}
