/*
 * Compares two pages by their text words alone. compare decides whether text regions must be
 * matched and builds a ContinuousDiff from the profile's element comparator. It then feeds that
 * diff a text-only copy of each page, first page before second, and collects the grouped
 * differences. extractTextPage builds each copy as a TextOnlyPage. That page keeps the original's
 * index, size and rotation and holds only its TextWord elements, while rendering and error queries
 * go to the wrapped original page.
 */
package com.inet.pdfc.generator.strict.compare.text;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.SyncDataGenerator;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.continuous.ContinuousDiff;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.postcompare.MatchedRegionComparator;
import com.inet.pdfc.generator.strict.compare.StrictComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Compares the text of two pages.
 *
 */
public class TextStrictComparator implements StrictComparator {

    private IProfile profile;

    /**
     * @param profile the profile for the comparison
     */
    public TextStrictComparator( IProfile profile ) {
        this.profile = profile;
    }

    @Override
    public List<CompareDiffGroup> compare( Page page1, Page page2, int pageIndex1, int pageIndex2 ) {
        // A non-empty COMPARE_TEXT_STYLES value alone is enough to turn region matching on; the
        // strict continuous check below is only consulted when it is empty.
        boolean useRegionMatching = !profile.getString( PDFCProperty.COMPARE_TEXT_STYLES ).isEmpty();
        //If CONTINUOUS COMPARE is STRICT and TOLERANCE_TEXT_LOCATION is not negative, we have to match text regions
        if( !useRegionMatching && "STRICT".equalsIgnoreCase( profile.getString( PDFCProperty.CONTINUOUS_COMPARE ) )
                && profile.getDouble( PDFCProperty.TOLERANCE_TEXT_LOCATION ) >= 0 ) {
            useRegionMatching = true;
        }
        // The compare-type list holds only TEXT, and its remove always returns false, so the
        // region comparator cannot take TEXT out of it; without region matching null is passed
        // instead.
        MatchedRegionComparator matchtedRegionComparator = useRegionMatching ? new MatchedRegionComparator( profile, new ArrayList<CompareType>(
                Arrays.asList( CompareType.TEXT ) ) {
            @Override
            public boolean remove( Object o ) {
                return false;//the list must not be changed
            }
        } ) : null;

        // Merging is requested only for a positive DIFF_MERGE_FACTOR; zero or a negative value
        // passes false.
        int mergeLimit = profile.getInt( PDFCProperty.DIFF_MERGE_FACTOR );
        SyncDataGenerator continuousDiff = new ContinuousDiff( ElementComparatorFactory.createComparator( profile ),
                                                                                matchtedRegionComparator, 1, mergeLimit > 0, null );

        // The boolean marks the side: true for the first document, false for the second. Results
        // are collected only after both pages have been added.
        continuousDiff.addPage( extractTextPage( page1 ), true );
        continuousDiff.addPage( extractTextPage( page2 ), false );
        return continuousDiff.collectResults( true );
    }

    /**
     * Only elements of type TextWord are kept, so images, shapes and other types never reach the
     * diff.
     */
    private Page extractTextPage( Page page ) {
        TextOnlyPage textPage = new TextOnlyPage( page );
        for( DrawableElement de : page.getElementList().getList() ) {
            if( de.getType() == ElementType.TextWord ) {
                textPage.getElementList().addDrawableElement( de );
            }
        }
        return textPage;
    }

    private static class TextOnlyPage extends Page {

        private Page wrappedPage;

        public TextOnlyPage( Page page ) {
            // Index, size and rotation come from the original page, so the kept words keep their
            // coordinates in the same page space.
            super( page.getPageIndex(), page.getWidth(), page.getHeight(), page.getRotation() );
            this.wrappedPage = page;
        }

        @Override
        public BufferedImage getImage( int scalex, int scaley, Rectangle2D clip, boolean showAnnotations, boolean showSyntheticFields ) {
            // Rendering is delegated to the full original page, so images still show its non-text
            // content.
            return wrappedPage.getImage( scalex, scaley, clip, showAnnotations, showSyntheticFields );
        }

        @Override
        public void releaseResources() {
            // not needed
        }

        @Override
        public Exception getRecentError() {
            return wrappedPage.getRecentError();
        }
    }
}
