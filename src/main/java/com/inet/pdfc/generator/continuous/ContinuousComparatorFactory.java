/*
 * Registers a ComparatorFactory under the extension name CONTINUOUS. Its comparators produce a
 * PageDataGenerator that runs a ContinuousDiff. createComparer builds a new generator and diff
 * from the profile. reInitComparer only re-initializes an existing generator with a new listener,
 * tracker and render cache, and keeps its diff.
 */
package com.inet.pdfc.generator.continuous;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.GeneratorProgressListener;
import com.inet.pdfc.generator.PageDataGenerator;
import com.inet.pdfc.generator.ProfileDataGenerator;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.postcompare.MatchedRegionComparator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;

/**
 * Creates the comparators of the compare mode "CONTINUOUS", which compares the documents as one continuous flow of
 * content, independent of the page breaks.
 */
@InternalApi
public class ContinuousComparatorFactory implements ComparatorFactory
{
    @Override
    public String getExtensionName()
    {
        return "CONTINUOUS";
    }

    @Override
    public AbstractComparator createComparator( IProfile profile )
    {
        // Each call returns a new anonymous comparator bound to the given profile.
        return new AbstractComparator( profile )
        {
            @Override
            protected PageDataGenerator createComparer( DataGeneratorListener listener, GeneratorProgressListener tracker, PdfcRenderCache storeMap )
            {
                // The profile is read when the comparer is created, so later changes to it reach
                // only a new comparer or the reinitialization.
                IProfile profile = getProfile();
                // The window is the number of pages that are compared together to find the moved content.
                ContinuousDiff diff = new ContinuousDiff( ElementComparatorFactory.createComparator( profile ), new MatchedRegionComparator( profile ),
                                                          profile.getInt( PDFCProperty.CONTINUOUS_DETECT_PAGES ),
                                                          profile.getInt( PDFCProperty.DIFF_MERGE_FACTOR ) > 0, tracker );
                // The element comparator, the region comparator and the diff settings all come
                // from the same profile as the generator.
                return new PageDataGenerator( profile, diff, listener, storeMap );
            }

            @Override
            protected void reInitComparer( ProfileDataGenerator<Page> comparer, DataGeneratorListener listener, GeneratorProgressListener tracker,
                                           PdfcRenderCache storeMap )
            {
                // The diff built in createComparer stays in place; only the listener, the profile,
                // the tracker and the render cache are set again.
                comparer.initialize( listener, getProfile(), tracker, storeMap );
            }
        };
    }
}
