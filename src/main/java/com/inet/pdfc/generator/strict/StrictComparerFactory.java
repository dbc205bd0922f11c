/*
 * Plugs the page by page comparison into the comparator framework. Each comparator it creates
 * builds a PageDataGenerator around a new StrictDataSource, and when it is reused it only
 * reinitializes the existing comparer with the current profile, listener, tracker and cache.
 */
package com.inet.pdfc.generator.strict;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.GeneratorProgressListener;
import com.inet.pdfc.generator.PageDataGenerator;
import com.inet.pdfc.generator.ProfileDataGenerator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;

/**
 * Creates the comparators of the compare mode "STRICT", which compares the documents page by page.
 */
@InternalApi
public class StrictComparerFactory implements ComparatorFactory
{
    @Override
    public String getExtensionName()
    {
        return "STRICT";
    }

    @Override
    public AbstractComparator createComparator( IProfile profile )
    {
        // Every call returns a new anonymous comparator bound to the given profile.
        return new AbstractComparator( profile )
        {
            @Override
            protected PageDataGenerator createComparer( DataGeneratorListener listener, GeneratorProgressListener tracker, PdfcRenderCache storeMap )
            {
                // A fresh data source is made for each comparer; the progress tracker is not
                // passed on here.
                return new PageDataGenerator( getProfile(), new StrictDataSource( getProfile() ), listener, storeMap );
            }

            @Override
            protected void reInitComparer( ProfileDataGenerator<Page> comparer, DataGeneratorListener listener, GeneratorProgressListener tracker,
                                           PdfcRenderCache storeMap )
            {
                // Reuse keeps the existing comparer and its data source instead of building new
                // ones, and hands it the current profile and collaborators.
                comparer.initialize( listener, getProfile(), tracker, storeMap );
            }
        };
    }
}
