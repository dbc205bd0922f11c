package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.model.DrawableElement;

/**
 * Decides whether two elements of the two documents are equal, so the comparison can match them.
 */
@InternalApi
public interface IElementComparator
{
    /**
     * Sets up the comparator for the profile.
     * @param config the profile of the comparison
     */
    public void init( IProfile config );

    /**
     * Whether the two elements are equal.
     * @param o1 the element of the first document
     * @param o2 the element of the second document
     * @return true if they are equal
     */
    public boolean isEqual( DrawableElement o1, DrawableElement o2 );
}
