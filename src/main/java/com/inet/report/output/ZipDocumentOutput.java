/*
 * Turns the finished pages of a multi-file export into one ZIP archive for another output. Each
 * page is split into named files, every file becomes an archive entry in page order, the archive
 * is built in memory, and then the target output is finished. The group tree skips the archive and
 * goes straight to the target.
 */
package com.inet.report.output;

import com.inet.report.biff.HtmlViewer;
import com.inet.report.cache3.CachedPages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects the pages of an export whose pages are lists of named files (each a little-endian length and the bytes of
 * the name, then of the data, as the HTML export writes them) and hands them to another output as one ZIP archive.
 */
public class ZipDocumentOutput extends CachedPages implements DocumentOutput {

    private final DocumentOutput target;

    /**
     * @param target the output that receives the archive
     */
    public ZipDocumentOutput( DocumentOutput target ) {
        this.target = target;
    }

    @Override
    public void setGroupTree( byte[] data ) {
        target.setGroupTree( data );
    }

    @Override
    public void finishPages() {
        super.finishPages();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of the try block writes the archive directory,
        // and that must happen before the bytes are taken from the buffer.
        try( ZipOutputStream out = new ZipOutputStream( zip ) ) {
            for( int i = 1; i <= getPageCount(); i++ ) {
                for( Map.Entry<String, byte[]> file : HtmlViewer.readStringsAndBytes( getPageData( i ) ).entrySet() ) {
                    // A name that already came on an earlier page makes putNextEntry throw a
                    // ZipException, which leaves as an UncheckedIOException before the target is
                    // finished.
                    out.putNextEntry( new ZipEntry( file.getKey() ) );
                    out.write( file.getValue() );
                    out.closeEntry();
                }
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
        clear();
        target.setGroupTree2( zip.toByteArray() );
        target.finishPages();
    }
}
