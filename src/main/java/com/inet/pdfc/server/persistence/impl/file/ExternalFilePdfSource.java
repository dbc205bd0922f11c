package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Override of PdfSource to use an existing file as source.
 */
@InternalApi
public class ExternalFilePdfSource extends PdfSource
{
    /**
     * Transient because writeObject writes the File explicitly and readObject restores it after
     * the default fields.
     */
    private transient File file;

    /**
     * Create a new Source for the given file.
     * 
     * @param pdfFile for the source.
     */
    public ExternalFilePdfSource( File pdfFile )
    {
        super( pdfFile.getName(), pdfFile.getAbsolutePath(), pdfFile.lastModified(), pdfFile.length() );
        this.file = pdfFile;
    }

    /**
     * Create a new Source for the given file and explicit name.
     * 
     * @param pdfFile for the source.
     * @param explicitName for the source.
     */
    public ExternalFilePdfSource( File pdfFile, String explicitName )
    {
        this( pdfFile );
        // The explicit name is stored as NAME meta property, next to the file name given to the
        // super constructor.
        getMetaProperties().put( "NAME", explicitName );
    }

    /**
     * Create a new Source for the given file and explicit name.
     * 
     * @param pdfFile for the source.
     * @param explicitName for the source.
     * @param setNoMetaPath If true, the PdfSource does not get a PATH meta-data with the absolute path.
     */
    public ExternalFilePdfSource( File pdfFile, String explicitName, boolean setNoMetaPath )
    {
        this( pdfFile, explicitName );
        if( setNoMetaPath )
        {
            // Runs after the two-argument constructor has filled the meta properties, so PATH is
            // removed afterwards.
            getMetaProperties().remove( "PATH" );
        }
    }

    /**
     * {@inheritDoc}
     */
    public long getLastModified()
    {
        // Read from the file on every call, so later changes show instead of the values given at
        // construction.
        return file.lastModified();
    }

    /**
     * {@inheritDoc}
     */
    public long getSize()
    {
        return file.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        String result = super.getPath();
        if( result == null )
        {
            // Falls back to the file's absolute path when the superclass has none.
            result = file.getAbsolutePath();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public RandomAccessRead getContent() throws IOException
    {
        // Checked first so a missing file gives a localized message naming its absolute path.
        if( !file.exists() )
        {
            throw new FileNotFoundException( PDFCServerPlugin.MSG_CLIENT.getMsg( "pdfc.filenotfound", file.getAbsolutePath() ) );
        }
        return RandomAccessRead.wrap( file );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        // Order must match readObject: default fields first, then the File.
        out.defaultWriteObject();
        out.writeObject( file );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        file = (File) in.readObject();
    }
}
