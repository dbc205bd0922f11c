/*
 * Exposes a file on disk as a PdfSource, passing its name, absolute path, modification time and
 * length to the superclass and then checking that the file exists, is readable and is not a
 * directory. Size and modification time are read from the file on each call, not from the values
 * given at construction. The File is transient and written after the default fields, and
 * readObject restores it in that order.
 */
package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.i18n.Msg;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents a document backed by a file in the file system.
 *
 */
@PublicApi
public class FilePdfSource extends PdfSource {

    private transient File file;

    /**
     * Create a new pdf source from a pdf file.
     * 
     * @param pdfFile the pdf file
     */
    public FilePdfSource( File pdfFile ) {
        // The superclass call must come first, so its metadata is taken before validation; a
        // missing file still ends in IllegalArgumentException.
        super( pdfFile.getName(), pdfFile.getAbsolutePath(), pdfFile.lastModified(), pdfFile.length() );
        if( !pdfFile.exists() ) {
            throw new IllegalArgumentException( Msg.getMsg( "Error.DoesNotExist", pdfFile.getName() ) );
        }
        if( !pdfFile.canRead() ) {
            throw new IllegalArgumentException( Msg.getMsg( "Error.CannotRead", pdfFile.getName() ) );
        }
        if( pdfFile.isDirectory() ) {
            throw new IllegalArgumentException( Msg.getMsg( "Error.IsDiretory", pdfFile.getName() ) );
        }
        this.file = pdfFile;
    }

    /**
     * Create a new pdf source from a pdf file.
     * 
     * @param pdfFile the pdf file
     * @param name the name to use
     */
    public FilePdfSource( File pdfFile, String name ) {
        this( pdfFile );
        // Stores the given display name under the NAME meta property.
        getMetaProperties().put( "NAME", name );
    }

    /**
     * Create a new pdf source from a pdf file.
     * @param pdfFile the pdf file
     * @param name the name to use
     * @param serverSide set to true if the path should be removed from the meta properties.
     */
    public FilePdfSource( File pdfFile, String name, boolean serverSide )
    {
        this( pdfFile, name );
        if( serverSide )
        {
            getMetaProperties().remove( "PATH" );
        }
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public String getPath() {
        // When the superclass reports no path, the file's absolute path is returned instead.
        String path = super.getPath();
        if( path == null ) {
            path = file.getAbsolutePath();
        }
        return path;
    }

    @Override
    public RandomAccessRead getContent() throws IOException {
        return RandomAccessRead.wrap( file );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        out.writeObject( file );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        file = (File)in.readObject();
    }
}
