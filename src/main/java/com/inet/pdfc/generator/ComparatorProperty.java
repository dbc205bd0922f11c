package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;

/**
 * Property set for generator.
 */
@InternalApi
public enum ComparatorProperty
{
    /**
     * optional this allows to disable the image creation of the comparator.
     */
    createImages( Boolean.TRUE.toString() ),

    /**
     * optional this allows to disable the text data creation of the comparator.
     */
    createTextSelectionData( Boolean.TRUE.toString() ),

    /**
     * optional this allows to disable the highlight data creation of the comparator.
     */
    createHighlightData( Boolean.TRUE.toString() ),

    /**
     * optional this allows to enable a retry on low memory.
     */
    retryOnLowMemory( Boolean.FALSE.toString() );

    /**
     * save the default value if nothing set for the property.
     */
    private String defaultValue;

    /**
     * Rejecting a null default keeps getDefault, and with it getProperty, from ever returning
     * null.
     */
    ComparatorProperty( String defaultValue )
    {
        if( defaultValue == null )
        {
            throw new IllegalArgumentException( "The default of a ComparatorProperty must not be null" );
        }
        this.defaultValue = defaultValue;
    }

    /**
     * Get the default.
     * 
     * @return not null.
     */
    public String getDefault()
    {
        return defaultValue;
    }
}
