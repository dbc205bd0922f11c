package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.plugin.NamedExtension;

/**
 * Extension that creates a filter of the comparison. Its name is the key of the filter in the profile.
 *
 * @param <T> the type of the filters
 */
@InternalApi
public interface IFilterFactory<T> extends NamedExtension
{
    /**
     * Marks of a filter.
     */
    public enum FLAG
    {
        /** the filter is used by the comparison itself and not offered to the user */
        internal,
        /** the filter runs even if the profile does not name it */
        executeAlways,
        /** the filter is on in new profiles */
        isDefault
    }

    /**
     * Create a filter for the profile.
     * @param configuration the profile of the comparison
     * @return the filter
     */
    public T createInstance( IProfile configuration );

    /**
     * Whether the filter has the mark.
     * @param flag the mark
     * @return true if it has it
     */
    public boolean hasFlag( FLAG flag );
}
