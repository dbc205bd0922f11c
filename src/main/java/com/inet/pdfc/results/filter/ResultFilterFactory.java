package com.inet.pdfc.results.filter;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Bon;
import com.inet.plugin.NamedExtension;

import java.io.IOException;
import java.io.InputStream;

/**
 * Factory for creating and de-serializing of Result Filters.
 *
 * @param <T> The type of the Result Filter.
 */
@InternalApi
public class ResultFilterFactory<T extends ResultFilter> implements NamedExtension
{

    /**
     * Needs an accessible no-argument constructor, because createInstance goes through
     * Class.newInstance.
     */
    private Class<T> implementationClass;

    private String filterName;

    /**
     * Creates the factory with given classes.
     * 
     * @param implementation The implementing class.
     * @param filterName {@link #getExtensionName()}
     */
    public ResultFilterFactory( Class<T> implementation, String filterName )
    {
        this.implementationClass = implementation;
        this.filterName = filterName;
    }

    /**
     * Creates a new instance of the {@link ResultFilter} for this factory.
     * 
     * @return Returns a new instance.
     */
    public T createInstance()
    {
        try
        {
            return implementationClass.newInstance();
        }
        catch( SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e )
        {
            // Construction failures are rethrown unchecked, so callers need no checked exception
            // handling.
            throw new IllegalStateException( e );
        }
    }

    /**
     * Reads a filter instance from a stream using the .bon format.
     * 
     * @param in The stream, to parse.
     * @return Returns the instance.
     * @throws IOException Thrown in case of any problems while reading or parsing the stream.
     */
    @SuppressWarnings( "unchecked" )
    public T fromBonStream( InputStream in ) throws IOException
    {
        // The cast is unchecked but matches the class passed to fromBinary.
        return new Bon().fromBinary( in, implementationClass );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return filterName;
    }

}
