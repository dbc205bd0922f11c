package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

/**
 * A setting with a value of any type, stored as string.
 *
 * @param <T> the type of the value
 */
@PublicApi
public interface ObjectSetting<T> extends VisibilitySetting
{
    /**
     * Converts the stored string into the value.
     * @param value the string, can be null
     * @return the value
     */
    public T getObject( String value );

    /**
     * Converts the value into the string to store.
     * @param value the value
     * @return the string
     * @throws IllegalArgumentException if the value is not valid for this setting
     */
    public String getAsString( T value );
}
