/*
 * Serves a PDF held entirely in memory as a PdfSource: the constructor keeps the name, timestamp
 * and byte array, the getters report them, and getContent parses the bytes into a fresh PDFFile on
 * every call.
 */
package com.inet.pdfc.config;

import com.inet.pdfc.i18n.Messages;
import com.sun.pdfview.ArrayBuffer;
import com.sun.pdfview.IDataBuffer;
import com.sun.pdfview.PDFFile;

import java.io.IOException;

/**
 * Wrapper for a (file) source to make it accessible.
 *
 */
public class ArrayPdfSource extends PdfSource {

    private String name;

    private byte[] content;

    private long lastModified;

    /**
     * Create instance of this wrapper.
     *
     * @param name         the filename for this fileBuffer
     * @param lastModified the time the document is modified.
     * @param content      a byte array wrapping the contents of a PDF file.
     */
    public ArrayPdfSource( final String name, final long lastModified, final byte[] content ) {
        // lastModified is taken as given, even zero or negative; only name and content are checked
        // for null, each failing with a localized message.
        this.lastModified = lastModified;
        if( name == null ) {
            throw new IllegalArgumentException( Messages.getMsg( "Error.NameIsNull" ) );
        }
        if( content == null ) {
            throw new IllegalArgumentException( Messages.getMsg( "Error.ContentIsNull" ) );
        }
        this.name = name;
        // The caller's array is kept by reference, so later changes to it show up in getSize and
        // getContent.
        this.content = content;
    }

    /**
     * <p>
     * Method getName.
     * </p>
     *
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * <p>
     * Method getLastModified.
     * </p>
     *
     * @return the last modification time
     */
    @Override
    public long getLastModified() {
        return lastModified;
    }

    /**
     * <p>
     * Method getSize.
     * </p>
     *
     * @return the size of the content in bytes
     */
    @Override
    public long getSize() {
        return content.length;
    }

    /**
     * Get pdfFile.
     *
     * @return a PDFFile for the wrapped pdf Document
     * @throws IOException rethrow
     */
    @Override
    public PDFFile getContent() throws IOException {
        // Each call wraps the same array in a new buffer and builds a new PDFFile; nothing is
        // cached between calls.
        IDataBuffer buffer = ArrayBuffer.wrap( content );
        return new PDFFile( buffer, false, false, getName(), null );
    }

}
