package com.inet.pdfc.generator.strict.compare.page;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.PageAspectRatioDiff;
import com.inet.pdfc.generator.model.diff.PageBoxBoundsDiff;
import com.inet.pdfc.generator.model.diff.PageBoxLocationDiff;
import com.inet.pdfc.generator.model.diff.PageBoxSizeDiff;
import com.inet.pdfc.generator.model.diff.PageRotationDiff;
import com.inet.pdfc.generator.strict.compare.ModuleComparator;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPage.PageBoundaries;

import inet.elements.ElementType;
import inet.elements.PagedElement;
import inet.i18n.Msg;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a simple page size and page box comparison. It detects differences between pages by giving a
 * relative or absolute tolerance for an allowed difference.
 */
public class PageComparator implements ModuleComparator
{

    /**
     * Largest absolute difference between the two aspect ratios that still counts as equal; only a
     * strictly greater difference is reported.
     */
    private double aspectRatioTolerance;

    /**
     * One tolerance in page-box units, applied separately to x, y, width and height of every box.
     */
    private int pageSizeTolerance;

    /**
     * Creates a new instance and configures the module
     * 
     * @param configuration to be used
     */
    public PageComparator( IConfiguration configuration )
    {
        aspectRatioTolerance = configuration.getDouble( PDFCProperty.TOLERANCE_PAGE_RATIO );
        pageSizeTolerance = configuration.getInt( PDFCProperty.TOLERANCE_PAGE_SIZE );
    }

    /** {@inheritDoc} */
    @Override
    public List<DiffGroupImpl> compare( PDFPage before, PDFPage after, int indexOfFirstWord, int indexOfSecondWord )
    {
        // Stays null until the first difference is found, so pages without differences make
        // compare return null instead of an empty list.
        List<AttributeDifference<?>> diffs = null;
        if( before.getRotation() != after.getRotation() )
        {
            diffs = new ArrayList<AttributeDifference<?>>();
            diffs.add( new PageRotationDiff( before.getRotation(), after.getRotation() ) );
        }
        // Example: ratios 0.707 and 0.75 differ by 0.043, which is not reported with a tolerance
        // of 0.05.
        double diff = Math.abs( before.getAspectRatio() - after.getAspectRatio() );
        if( diff > aspectRatioTolerance )
        {
            diffs = diffs != null ? diffs : new ArrayList<AttributeDifference<?>>();
            diffs.add( new PageAspectRatioDiff( before.getAspectRatio(), after.getAspectRatio() ) );
        }
        // Boxes are checked in this fixed order, so their differences appear in the list in this
        // order, after rotation and aspect ratio.
        diffs = compareBoxes( before, after, PageBoundaries.MediaBox, diffs );
        diffs = compareBoxes( before, after, PageBoundaries.CropBox, diffs );
        diffs = compareBoxes( before, after, PageBoundaries.BleedBox, diffs );
        diffs = compareBoxes( before, after, PageBoundaries.TrimBox, diffs );
        diffs = compareBoxes( before, after, PageBoundaries.ArtBox, diffs );
        if( diffs == null )
            return null;
        // Both page elements carry only the page index; they do not keep the pages.
        Modification modification =
            new Modification( GroupType.MetadataChanged, new PageElement( before ), new PageElement( after ), diffs );
        List<DiffGroupImpl> groupList = new ArrayList<DiffGroupImpl>();
        groupList.add( new DiffGroupImpl( modification, GroupType.MetadataChanged ) );
        return groupList;
    }

    /**
     * Compares the current kind of boxes (e.g. MediaBox) and adds the differences to the given list.
     * 
     * @param before the page of the before pdf
     * @param after the page of the after pdf
     * @param boxType the kind of box to compare
     * @param diffs the list of differences to which the differences are added, may be <code>null</code>
     * @return the list of differences, which may be <code>null</code>
     */
    private List<AttributeDifference<?>> compareBoxes( PDFPage before, PDFPage after, PageBoundaries boxType,
                                                       List<AttributeDifference<?>> diffs )
    {
        Rectangle2D boxBefore = before.getPageBounds( boxType );
        Rectangle2D boxAfter = after.getPageBounds( boxType );
        // A box missing on both pages produces no difference; if only one side lacks it, that side
        // is compared through its fallback bounds.
        if(boxBefore == null && boxAfter == null) {
            return diffs;
        }
        if( boxBefore == null )
        {
            boxBefore = fallbackBounds( before, boxType );
        }
        if( boxAfter == null )
        {
            boxAfter = fallbackBounds( after, boxType );
        }
        // Example: with a tolerance of 2, heights 792 and 795 differ by 3, which is a size
        // difference.
        boolean sizeDiff =
            Math.abs( boxBefore.getHeight() - boxAfter.getHeight() ) > pageSizeTolerance
                            || Math.abs( boxBefore.getWidth() - boxAfter.getWidth() ) > pageSizeTolerance;
        boolean locationDiff =
            Math.abs( boxBefore.getX() - boxAfter.getX() ) > pageSizeTolerance
                            || Math.abs( boxBefore.getY() - boxAfter.getY() ) > pageSizeTolerance;
        // A box that both resized and moved gives one bounds difference, not separate size and
        // location differences.
        if( sizeDiff )
        {
            diffs = diffs != null ? diffs : new ArrayList<AttributeDifference<?>>();
            if( locationDiff )
            {
                diffs.add( new PageBoxBoundsDiff( boxBefore, boxAfter, boxType ) );
            }
            else
            {
                diffs.add( new PageBoxSizeDiff( (float)boxBefore.getWidth(), (float)boxBefore.getHeight(), (float)boxAfter.getWidth(), (float)boxAfter.getHeight(),
                                                boxType ) );
            }
        }
        else if( locationDiff )
        {
            diffs = diffs != null ? diffs : new ArrayList<AttributeDifference<?>>();
            diffs.add( new PageBoxLocationDiff( (float)boxBefore.getX(), (float)boxBefore.getY(), (float)boxAfter.getX(), (float)boxAfter.getY(),
                                                boxType ) );
        }
        return diffs;
    }

    /**
     * Gets the box before the given box type. If that box does not exist, then any box before that box or the fallback
     * BBox is returned.
     *
     * @param page the page
     * @param boxType the type of box
     * @return the page box bounds.
     */
    private Rectangle2D fallbackBounds( PDFPage page, PageBoundaries boxType )
    {
        // Walks the PageBoundaries constants declared before boxType, nearest first, and returns
        // the first box the page defines.
        for( int i = boxType.ordinal() - 1; i >= 0; i-- )
        {
            Rectangle2D bbox = page.getPageBounds( PageBoundaries.values()[i] );
            if( bbox != null )
            {
                return bbox;
            }
        }
        // Last resort when none of the earlier box types is defined.
        return page.getBBox();
    }

    /**
     * This class represents a single page.
     */
    private static class PageElement implements PagedElement
    {

        private int pageIndex;

        /**
         * Creates a instance and gets the page number
         * 
         * @param before the page
         */
        public PageElement( PDFPage before )
        {
            pageIndex = before.getPageIndex();
        }

        /** {@inheritDoc} */
        @Override
        public int getPageIndex()
        {
            return pageIndex;
        }

        /** {@inheritDoc} */
        @Override
        public Rectangle2D getBounds()
        {
            return new Rectangle2D.Double( 0, 0, 20, 20 );
        }

        /** {@inheritDoc} */
        @Override
        public ElementType getType()
        {
            return ElementType.Page;
        }

        /** {@inheritDoc} */
        @Override
        public String getLabel()
        {
            // The message key is built from the enum constant name, e.g. "ElementType.Page".
            return Msg.getMsg( "ElementType." + getType() );
        }
    }
}
