package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains an {@link Serializable} source of a pdf. It is thought to read the data from some storage, when
 * it is needed.
 *
 */
@JsonData
@PublicApi
public abstract class PdfSource implements Serializable, Comparable<PdfSource>
{
    
    protected static final String KEY_PASSWORD = "PASSWORD"; //$NON-NLS-1$
    
    protected static final String KEY_NAME = "NAME"; //$NON-NLS-1$
    
    protected static final String KEY_PATH = "PATH"; //$NON-NLS-1$
    
    protected static final String KEY_LAST_MODIFIED = "lastModified"; //$NON-NLS-1$
    
    protected static final String KEY_SIZE = "size"; //$NON-NLS-1$
    
    private static final String KEY_PAGE_LIMIT = "LIMIT"; //$NON-NLS-1$
    
    /** defines the document language. */
    private static final String KEY_DOCUMENT_LANGUAGE = "LANGUAGE"; //$NON-NLS-1$

    /**
     * Holds every attribute as a string, including the numbers, which the getters parse back.
     */
    private Map<String, String> metaProperties;

    /**
     * Intended for internal use.
     */
    public PdfSource()
    {
        // Uses an empty name, no path, and zero for both time and size.
        this( "", null, 0, 0 ); //$NON-NLS-1$
    }

    /**
     * @param name display name.
     * @param path to reach pdf.
     * @param lastModified timestamp of last modifying.
     * @param size size of the pdf.
     */
    protected PdfSource( String name, String path, long lastModified, long size )
    {
        // Numbers are stored as decimal strings, so a size of 2048 becomes "2048".
        metaProperties = new HashMap<>();
        getMetaProperties().put( KEY_NAME, name );
        getMetaProperties().put( KEY_PATH, path );
        getMetaProperties().put( KEY_LAST_MODIFIED, Long.toString( lastModified ) );
        getMetaProperties().put( KEY_SIZE, Long.toString( size ) );
    }

    /**
     * @param language the document language for this pdf.
     * 
     * @see PDFCProperty#DOCUMENT_LANGUAGE
     */
    public void setLanguage( String language )
    {
        getMetaProperties().put( KEY_DOCUMENT_LANGUAGE, language );
    }

    /**
     * @return the document language for this pdf or null if not set
     * 
     * @see PDFCProperty#DOCUMENT_LANGUAGE
     */
    public String getLanguage()
    {
        return getMetaProperties().get( KEY_DOCUMENT_LANGUAGE );
    }

    /**
     * @param pageLimited the page limit to use for the comparing.
     */
    public void setPageLimit( int pageLimited )
    {
        // A limit of zero or below removes the entry instead of storing it.
        if( pageLimited > 0 )
        {
            getMetaProperties().put( KEY_PAGE_LIMIT, ( pageLimited + "" ) );
        }
        else
        {
            getMetaProperties().remove( KEY_PAGE_LIMIT );
        }
    }

    /**
     * Returns the name of this source.
     *
     * @return the name of this source.
     */
    public String getName()
    {
        return getMetaProperties().get( KEY_NAME );
    }

    /**
     * Returns the path of the source. Note that this path does not need to lead to the source. It is just the original
     * path.
     *
     * @return path of the source.
     */
    public String getPath()
    {
        return getMetaProperties().get( KEY_PATH );
    }

    /**
     * Returns the date of the last update of the source. Used for identifying if the source was canged.
     *
     * @return timestamp of last update in milliseconds.
     */
    public long getLastModified()
    {
        // A missing or malformed value yields 0 instead of an exception. Long.parseLong also
        // throws on null, and that is caught here too.
        String value = getMetaProperties().get( KEY_LAST_MODIFIED );
        try
        {
            return Long.parseLong( value );
        }
        catch( Exception e )
        {
            return 0;
        }
    }

    /**
     * Returns the size of the source.
     *
     * @return size of the source.
     */
    public long getSize()
    {
        // Falls back to 0 in the same way as getLastModified.
        String value = getMetaProperties().get( KEY_SIZE );
        try
        {
            return Long.parseLong( value );
        }
        catch( Exception e )
        {
            return 0;
        }
    }

    /**
     * Get the pdf as stream.
     *
     * @return a {@link RandomAccessRead} with the stream, not null. Callers should always close the stream at the end
     *             to be sure to release all resources.
     * @throws IOException thrown if the source cannot be read.
     */
    public abstract RandomAccessRead getContent() throws IOException;

    /**
     * Returns the password for this pdf (if necessary).
     *
     * @return the password for this pdf (if necessary) or null if not set.
     */
    public String getPassword()
    {
        return metaProperties.get( KEY_PASSWORD );
    }

    /**
     * Store the password for this pdf.
     *
     * @param password the password for this pdf.
     */
    public void setPassword( String password )
    {
        metaProperties.put( KEY_PASSWORD, password );
    }

    /**
     * Return the metaProperties of this source.<br>
     * It holds properties like source path, source file name, etc.<br>
     * Not null.
     *
     * @return metaProperties for this specific PdfSource.
     */
    protected Map<String, String> getMetaProperties()
    {
        return metaProperties;
    }

    @Override
    public int compareTo( PdfSource o )
    {
        // A null argument sorts before any source.
        if( o == null )
        {
            return 1;
        }
        // Names are first ordered ignoring case. The case-sensitive comparison only breaks ties,
        // so "a" and "A" still get a fixed order.
        int result = getName().toLowerCase().compareTo( o.getName().toLowerCase() );
        if( result != 0 )
        {
            return result;
        }
        return getName().compareTo( o.getName() );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof PdfSource ) )
        {
            return false;
        }
        PdfSource other = (PdfSource)obj;

        // Equality uses only size and name; path, time, password and language are ignored. getSize
        // may be overridden, so a subclass compares its own notion of size.
        if( other.getSize() != getSize() )
        {
            return false;
        }

        return getName() != null ? getName().equals( other.getName() ) : other.getName() == null;
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields as equals. The size is truncated to int, so size 10 with a
        // name hash of 5 gives 15.
        int hash = (int)getSize();
        return hash + ( getName() != null ? getName().hashCode() : 0 );
    }
}
