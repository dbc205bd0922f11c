package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;

import java.awt.Paint;
import java.util.Comparator;

/**
 * Extension that compares paints of a class that the core does not know, e.g. the patterns of a parser.
 */
@InternalApi
public interface PaintComparatorFactory {

    /**
     * The class of the paints that the comparators of this factory compare.
     * @return the paint class
     */
    public Class<? extends Paint> getComparableClass();

    /**
     * Create a comparator. It returns 0 for paints that count as equal.
     * @param profile the profile of the comparison
     * @return the comparator
     */
    public Comparator<Paint> createComparator( IProfile profile );
}
