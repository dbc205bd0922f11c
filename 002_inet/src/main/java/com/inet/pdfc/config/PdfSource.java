package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the minimum information that is available for one source.
 */
@JsonData
@PublicApi
public abstract class PdfSource implements Comparable<PdfSource>, Serializable
{
    protected static final String KEY_PASSWORD = "PASSWORD";

    protected static final String KEY_NAME = "NAME";

    protected static final String KEY_PATH = "PATH";

    private static final String KEY_PAGE_LIMIT = "LIMIT";

    private static final String KEY_DOCUMENT_LANGUAGE = "LANGUAGE";

    /**
     * All descriptive state is held here as strings. Subclasses write NAME and PATH through
     * getMetaProperties.
     */
    private Map<String, String> metaProperties = new HashMap<>();

    /**
     * Define the language the text of this source should be interpreted as.
     * 
     * @param language language to use
     */
    public void setLanguage( String language )
    {
        getMetaProperties().put(KEY_DOCUMENT_LANGUAGE, language);
    }

    /**
     * Returns the language of this source
     *
     * @return language of this source
     */
    public String getLanguage()
    {
        return getMetaProperties().get(KEY_DOCUMENT_LANGUAGE);
    }

    /**
     * Set the maximum number of pages one can compare
     * 
     * @param pageLimited max pages, or <=0 to unlimit
     */
    public void setPageLimit( int pageLimited )
    {
        // The limit is stored as a decimal string. A value of zero or less removes the key, so an
        // absent key means no limit.
        if (pageLimited > 0)
        {
            getMetaProperties().put(KEY_PAGE_LIMIT, pageLimited + "");
        }
        else
        {
            getMetaProperties().remove(KEY_PAGE_LIMIT);
        }
    }

    /**
     * @return The name of this file. An url or any other name can be used here.
     */
    public String getName()
    {
        return getMetaProperties().get(KEY_NAME);
    }

    /**
     * @return The path of this file. Can be a path in the local file system or elsewhere.
     */
    public String getPath()
    {
        return getMetaProperties().get(KEY_PATH);
    }

    /**
     * @return The time when this file was last modified
     */
    public abstract long getLastModified();

    /**
     * @return The size of this file
     */
    public abstract long getSize();

    /**
     * Get the password of this source.
     *
     * @return the password of this file
     */
    public String getPassword()
    {
        // This reads the field directly, so an overridden getMetaProperties does not affect the
        // password.
        return metaProperties.get(KEY_PASSWORD);
    }

    /**
     * Set the password of this source.
     *
     * @param password the password of this file
     */
    public void setPassword( String password )
    {
        metaProperties.put(KEY_PASSWORD, password);
    }

    protected Map<String, String> getMetaProperties()
    {
        return metaProperties;
    }

    @Override
    public int compareTo( PdfSource o )
    {
        if (o == null)
        {
            return 1;
        }
        // Names are compared case-insensitively first, with a case-sensitive tiebreak, so "a.pdf"
        // and "A.pdf" order deterministically. Both names must be non-null.
        int result = getName().toLowerCase().compareTo(o.getName().toLowerCase());
        return result != 0 ? result : getName().compareTo(o.getName());
    }

    @Override
    public boolean equals( Object obj )
    {
        if (!(obj instanceof PdfSource))
        {
            return false;
        }
        PdfSource other = (PdfSource)obj;
        // Equality uses only size and name, not path, password or other meta properties.
        if (other.getSize() != getSize())
        {
            return false;
        }
        return getName() != null ? getName().equals(other.getName()) : other.getName() == null;
    }

    @Override
    public int hashCode()
    {
        // The size is truncated to int. It uses the same fields as equals, so equal sources hash
        // alike.
        return (int)getSize() + (getName() != null ? getName().hashCode() : 0);
    }

}
