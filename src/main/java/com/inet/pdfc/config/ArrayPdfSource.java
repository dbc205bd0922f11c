/*
 * Wraps an in-memory byte array as a PdfSource with no path, reporting the array length as its
 * size and serving reads through RandomAccessRead.wrap. The array is transient and writeObject
 * writes it right after the default fields, so readObject must read it back in that same order.
 */
package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.i18n.Msg;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents a document backed by an in-memory byte array.
 *
 */
@PublicApi
public class ArrayPdfSource extends PdfSource {

    private transient byte[] bytes;

    /**
     * Constructor for a pdf source backed by the given bytes
     * 
     * @param name the name
     * @param lastChanged the last modification time as unix timestamp
     * @param bytes the stored bytes
     */
    public ArrayPdfSource( String name, long lastChanged, byte[] bytes ) {
        // The superclass call must come first, so the size is computed null-safely here and the
        // null checks follow; a null array still ends in IllegalArgumentException.
        super( name, null, lastChanged, bytes != null ? bytes.length : 0 );
        if( name == null ) {
            throw new IllegalArgumentException( Msg.getMsg( "Error.NameIsNull" ) );
        }
        if( bytes == null ) {
            throw new IllegalArgumentException( Msg.getMsg( "Error.ContentIsNull" ) );
        }
        this.bytes = bytes;
    }

    @Override
    public long getSize() {
        return bytes.length;
    }


    /**
     * Returns the held array itself, so writing into it changes what getContent serves.
     */
    public byte[] getRawContent() {
        return bytes;
    }

    @Override
    public RandomAccessRead getContent() throws IOException {
        return RandomAccessRead.wrap( bytes );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        out.writeObject( bytes );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        bytes = (byte[])in.readObject();
    }
}
