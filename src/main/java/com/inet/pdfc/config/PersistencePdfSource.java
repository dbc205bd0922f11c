package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This PdfSource works in the Persitence.
 *
 */
@InternalApi
public class PersistencePdfSource extends PdfSource
{

    /**
     * The entry is transient and not serialized. writeObject stores its path, and readObject
     * resolves the entry again from that path.
     */
    private transient PersistenceEntry pdfEntry;

    /**
     * This constructor is intended for internal use.
     *
     * @param pdfFile referring to the file in the {@link Persistence}.
     */
    public PersistencePdfSource( PersistenceEntry pdfFile )
    {
        // super must come first, so the entry's attributes are read before its existence is
        // checked.
        super( pdfFile.getName(), pdfFile.getPath(), pdfFile.lastModified(), pdfFile.size() );
        if( !pdfFile.exists() )
        {
            throw new IllegalArgumentException( Msg.getMsg( "Error.DoesNotExist", pdfFile.getName() ) ); //$NON-NLS-1$
        }
        pdfEntry = pdfFile;
    }

    /**
     * Creates a new PersistencePdfSource with a new name.
     *
     * @param pdfFile referring to the file in the {@link Persistence}.
     * @param explicitName name to be used of the {@link PdfSource}.
     */
    public PersistencePdfSource( PersistenceEntry pdfFile, String explicitName )
    {
        this( pdfFile );
        // Replaces the name the superclass took from the entry.
        getMetaProperties().put( KEY_NAME, explicitName );
    }

    /**
     * Creates a new PersistencePdfSource with a new name and remove full path.
     *
     * @param pdfFile referring to the file in the {@link Persistence}.
     * @param explicitName name to be used of the {@link PdfSource}.
     * @param setNoMetaPath remove the meta path information
     */
    public PersistencePdfSource( PersistenceEntry pdfFile, String explicitName, boolean setNoMetaPath )
    {
        this( pdfFile, explicitName );
        if( setNoMetaPath )
        {
            // Only the metadata entry is removed. getPath still falls back to the entry's own
            // path.
            getMetaProperties().remove( KEY_PATH );
        }
    }

    @Override
    public long getLastModified()
    {
        // Read from the entry on every call, not from the values recorded at construction. equals
        // and hashCode therefore follow the entry's current size.
        return pdfEntry.lastModified();
    }

    @Override
    public long getSize()
    {
        return pdfEntry.size();
    }

    @Override
    public String getPath()
    {
        String path = super.getPath();
        if( path == null )
        {
            path = pdfEntry.getPath();
        }
        return path;
    }

    /**
     * Writes the path of the transient entry after the default fields.
     *
     * @param out the stream to write to
     * @throws IOException if writing fails
     */
    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.defaultWriteObject();
        // Writes the entry's own path, not getPath(). readObject must read the default fields
        // first and this path second, in the same order.
        out.writeObject( pdfEntry.getPath() );
    }

    /**
     * Reads the default fields and resolves the entry from the stored path.
     *
     * @param in the stream to read from
     * @throws IOException if reading fails
     * @throws ClassNotFoundException if a class of the stream cannot be found
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        String path = (String)in.readObject();
        pdfEntry = Persistence.getInstance().resolve( path );
    }

    /**
     * Get the pdf as stream.
     *
     * @return the {@link RandomAccessRead} with the stream, not null. Callers should always close the stream at the end to
     *             be sure to release all resources.
     * @throws IOException thrown if the source cannot be read.
     */
    @Override
    public RandomAccessRead getContent() throws IOException
    {
        return pdfEntry.getRandomAccessRead();
    }

}
