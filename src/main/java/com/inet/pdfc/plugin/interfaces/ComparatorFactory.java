package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.plugin.NamedExtension;

/**
 * Extension that creates the comparator of a compare mode. Its name is the mode, the value of
 * {@link com.inet.pdfc.config.PDFCProperty#CONTINUOUS_COMPARE} in the profile.
 */
@InternalApi
public interface ComparatorFactory extends NamedExtension
{
    /**
     * Create a comparator.
     * @param profile the profile of the comparison
     * @return the comparator
     */
    public AbstractComparator createComparator( IProfile profile );
}
