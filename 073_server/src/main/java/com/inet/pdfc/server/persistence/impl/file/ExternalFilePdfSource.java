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
 * PdfSource that is backed by a file that is stored externally.
 */
@InternalApi
public class ExternalFilePdfSource extends PdfSource
{
    /**
     * Marked transient and written by hand in writeObject, so readObject must read it back after
     * the default fields, in the same order.
     */
    private transient File pdfFile;

    /**
     * @param pdfFile The file
     */
    public ExternalFilePdfSource( File pdfFile )
    {
        super( pdfFile.getName(), pdfFile.getAbsolutePath(), pdfFile.lastModified(), pdfFile.length() );
        this.pdfFile = pdfFile;
    }

    public ExternalFilePdfSource( File pdfFile, String explicitName )
    {
        this( pdfFile );
        getMetaProperties().put( "NAME", explicitName );
    }

    /**
     * @param pdfFile The file
     * @param explicitName Display name of the file
     * @param setNoMetaPath If true, the path is removed from the meta properties
     */
    public ExternalFilePdfSource( File pdfFile, String explicitName, boolean setNoMetaPath )
    {
        this( pdfFile, explicitName );
        if (setNoMetaPath) {
            getMetaProperties().remove( "PATH" );
        }
    }

    /**
     * This and getSize read the file on every call, so they can differ from the values captured at
     * construction; a missing file gives 0.
     */
    @Override
    public long getLastModified()
    {
        return pdfFile.lastModified();
    }

    @Override
    public long getSize()
    {
        return pdfFile.length();
    }

    /**
     * Falls back to the absolute path of the file if no path is set.
     */
    @Override
    public String getPath()
    {
        String p = super.getPath();
        if( p == null )
        {
            p = pdfFile.getAbsolutePath();
        }
        return p;
    }

    @Override
    public RandomAccessRead getContent() throws IOException
    {
        // Checked first so that a missing file fails with a localized message naming its absolute
        // path.
        if( !pdfFile.exists() )
        {
            throw new FileNotFoundException( PDFCServerPlugin.MSG_CLIENT.getMsg("pdfc.filenotfound", new Object[]{ pdfFile.getAbsolutePath() } ) );
        }
        return RandomAccessRead.wrap( pdfFile );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.defaultWriteObject();
        out.writeObject( pdfFile );
    }

    private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();
        pdfFile = (File)s.readObject();
    }

}
