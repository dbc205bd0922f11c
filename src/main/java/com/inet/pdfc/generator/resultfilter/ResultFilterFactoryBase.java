package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.filter.IFilterFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * A base class for implementing result filter factories.
 *
 */
@InternalApi
public class ResultFilterFactoryBase<T extends IResultFilter> implements IResultFilterFactory
{
    private String extensionName;

    private Class<T> filterClass;

    private List<IFilterFactory.FLAG> flags;

    /**
     * Create a new result filter factory instance.
     * 
     * @param ext the extension name of result filters created by this factory
     * @param filterClass the class of result filters created by this factory
     */
    public ResultFilterFactoryBase( String ext, Class<T> filterClass )
    {
        this( ext, filterClass, null );
    }

    /**
     * Create a new result filter factory instance.
     * 
     * @param ext the extension name of result filters created by this factory
     * @param filterClass the class of result filters created by this factory
     * @param flags flags for the FilterFactory
     */
    public ResultFilterFactoryBase( String ext, Class<T> filterClass, List<IFilterFactory.FLAG> flags )
    {
        this.extensionName = ext;
        this.filterClass = filterClass;
        this.flags = flags;
    }

    @Override
    public String getExtensionName()
    {
        return this.extensionName;
    }

    @Override
    public boolean hasFlag( IFilterFactory.FLAG flag )
    {
        // Without flags, hasFlag is false for every flag.
        return flags != null && flags.contains( flag );
    }

    @Override
    public T createInstance( IProfile configuration )
    {
        try
        {
            // Needs a public no-argument constructor; the profile is applied right after creation.
            T filter = this.filterClass.getConstructor().newInstance();
            filter.setResultFilterProfile( configuration );
            return filter;
        }
        catch( InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                | SecurityException e )
        {
            // Every reflection failure, including an exception thrown by the constructor, ends up
            // as this unchecked exception.
            throw new IllegalStateException( "The filter '" + getExtensionName() + "' is invalid an cannot be used." );
        }
    }
}
