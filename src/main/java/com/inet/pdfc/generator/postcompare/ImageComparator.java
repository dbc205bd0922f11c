/*
 * Decides whether two image elements from the compared documents match and, in compareElements,
 * which differences separate them. Both public methods run cheap checks first (metadata, decoded
 * data size or page-box geometry), then consult a cache of earlier pixel verdicts keyed by the
 * pair of image cache keys, and only then load the decoded images from the session's image cache.
 * Pixels are compared either as whole images by the HSB comparator or, with the change-area
 * option, on a 25-pixel block grid over aligned copies limited to each element's clip. In
 * compareElements, changed blocks become content-part differences grouped into connected regions,
 * and verdicts are written back to the cache for later calls.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.ImageContentDiff;
import com.inet.pdfc.generator.model.diff.ImageContentPartDiff;
import com.inet.pdfc.generator.model.diff.ImageMetaDiff;
import com.inet.pdfc.generator.model.diff.ImageLocationDiff;
import com.inet.pdfc.generator.model.diff.ImageSizeDiff;
import com.inet.pdfc.generator.model.forms.image.HSBImageComparator;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ImageMetaData;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.ImageNormalizer;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.thread.SessionLocator;
import com.inet.thread.ThreadPool;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Compares ImageElements
 */

@InternalApi
public class ImageComparator extends BasePostComparator<ImageElement>
{
    /**
     * Determines if in case of differing images the changed area should be determined
     */
    private boolean useChangeArea = false;

    /**
     * When set, differing image metadata counts as a difference before any pixels are compared.
     */
    private boolean useMetaComparison = false;

    /**
     * Built once from the pixel tolerance and pixel-medium setting; used both for whole-image
     * checks and for single blocks.
     */
    private HSBImageComparator hsbComparator;

    /**
     * Edge length in pixels of one grid block, measured on the normalized images; block (x, y)
     * covers pixels x*25 to x*25+24.
     */
    private final int blockSize = 25;

    private final double blockThreshold = 0.5; // If more than 50% of the blocks changed: use full clipRect

    /**
     * Kept so compareElements can read the size and distance tolerances on each call.
     */
    private IProfile profile;

    /**
     * Also loosens hasSimilarDataSize: its limit is 1.5 plus half of this value.
     */
    private final double pixelTolerance;

    /**
     * Outer key is the first image's cache key; the inner map goes from the second key to the
     * equality verdict, so (a, b) and (b, a) are separate entries.
     */
    private transient MemoryStoreMap<Object, Map<Object, Boolean>> comparisonCache;

    /**
     * @param config
     *            the current Config
     */
    public ImageComparator( IProfile config )
    {
        profile = config;

        // Read before the HSB comparator is built, since that comparator takes this tolerance.
        pixelTolerance = config.getDouble( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE );

        boolean usePixelMedium = config.getBool( PDFCProperty.USE_PIXEL_MEDIUM_VALUE );
        useChangeArea = config.getBool( PDFCProperty.IMAGE_CHANGE_AREA );
        useMetaComparison = config.getBool( PDFCProperty.IMAGE_META_COMPARISON );

        // set up comparator
        hsbComparator = new HSBImageComparator( pixelTolerance, usePixelMedium );

        // Created per comparator instance, so cached verdicts are shared by every call on this
        // object.
        comparisonCache = new MemoryStoreMap<Object, Map<Object, Boolean>>( 60, true );
    }

    /**
     * Is this image equal to the other image. This test is on a pdfc-image level.
     * 
     * @param first
     *            ImageElement the first
     * @param second
     *            the other to compare this to
     * @return true if the images are considered equal
     */
    public boolean isEqual( ImageElement first, ImageElement second )
    {
        final SerializableImageCache cacheStoreMap = PdfcSession.getStoreMapFromSession();
        Object keyOne = first.getCacheKey();
        Object keyTwo = second.getCacheKey();
        // Without cache keys no image can be loaded, so the pair counts as unequal and nothing is
        // cached.
        if( keyOne == null || keyTwo == null )
        {
            return false;
        }
        // A verdict stored by an earlier isEqual or compareElements call is returned without
        // loading pixels.
        Boolean equal = getStoredComparison( keyOne, keyTwo );
        if( equal != null )
        {
            return equal;
        }

        // The data-size and metadata checks decide without touching pixels, and their negative
        // result is not cached.
        if( !hasSimilarDataSize( first, second ) )
        {
            return false;
        }
        if( useMetaComparison && compareMetaData( first.getImageMetaData(), second.getImageMetaData(), null ) != null )
        {
            return false;
        }

        Image firstImage = cacheStoreMap.getImageIfInMemory( keyOne );
        Image secondImage = cacheStoreMap.getImageIfInMemory( keyTwo );

        // Above 3,000,000 pixels each (for example 2000 x 2000), the second image is decoded on a
        // pool sub-thread in the current session while this thread decodes the first, so both
        // loads overlap.
        if( firstImage == null && secondImage == null && first.getDataSize().width * first.getDataSize().height > 3000000
            && second.getDataSize().width * second.getDataSize().height > 3000000 )
        {
            ThreadPool.Work work = ThreadPool.DEFAULT.startSubThread( () -> {
                Thread.currentThread().setName( "Image Reader" );
                return cacheStoreMap.getImage( keyTwo );
            }, SessionLocator.getCurrent() );
            firstImage = cacheStoreMap.getImage( keyOne );
            try
            {
                secondImage = (Image)work.get();
            }
            catch( Exception e )
            {
                // On failure the error is only logged; secondImage stays null and is loaded again
                // synchronously below.
                PDFCCore.LOGGER_COMPARE
                        .error( PdfcException.create( PdfcErrorCode.errorWhileComparing, e ) );
            }
        }
        if( firstImage == null )
        {
            firstImage = cacheStoreMap.getImage( keyOne );
        }
        if( secondImage == null )
        {
            secondImage = cacheStoreMap.getImage( keyTwo );
        }
        if( useChangeArea )
        {
            // The block grid spans the larger width and height of the two source images.
            int maxWidth = Math.max( firstImage.getWidth( null ), secondImage.getWidth( null ) );
            int maxHeight = Math.max( firstImage.getHeight( null ), secondImage.getHeight( null ) );


            List<Rectangle2D.Double> changes = new ArrayList<>();
            HashSet<Point> changedBlocks = new HashSet<>();

            // A null pair means the images could not be brought to a common size, which is cached
            // as unequal.
            Pair<BufferedImage> normalized = ImageNormalizer.alignImagePair( firstImage, secondImage );
            if( normalized == null )
            {
                storeComparison( keyOne, keyTwo, false );
                return false;
            }
            BufferedImage imageCurrent = normalized.get( true );
            BufferedImage imageNext = normalized.get( false );
            final Shape clipCurrent = computeClipShape( first, imageCurrent );
            final Shape clipNext = computeClipShape( second, imageNext );
            // Matching is decided by the clips: both absent counts as equal, exactly one absent as
            // unequal.
            if( clipCurrent == null && clipNext == null )
            {
                storeComparison( keyOne, keyTwo, true );
                return true;
            }
            else if( clipCurrent != null && clipNext != null )
            {

                int blockCount = collectChangedBlocks( maxWidth, maxHeight, new Pair<>( clipCurrent, clipNext ), normalized,
                        changes, changedBlocks );
                // collectChangedBlocks yields no blocks only when the larger width or height is at
                // most 1 pixel.
                if( blockCount == 0 )
                {
                    // images are too small to be split into blocks
                    return true;
                }
                // The pair is equal when under half the blocks changed: 2 of 6 gives 0.33 and
                // equal, 3 of 6 gives 0.5 and unequal.
                boolean change = changes.size() * 1.0 / blockCount < blockThreshold;
                storeComparison( keyOne, keyTwo, change );
                return change;
            }
            else
            {
                storeComparison( keyOne, keyTwo, false );
                return false;
            }
        }
        else
        {
            // The HSB comparator returns true for matching images, so this value is the equality
            // verdict that is cached and returned.
            boolean change = hsbComparator.equals( firstImage, secondImage );
            storeComparison( keyOne, keyTwo, change );
            return change;
        }
    }

    /**
     * Walks a grid over the normalized images and returns the number of grid cells; each changed
     * cell is added to changes as a pixel rectangle and to changedBlocks as its grid coordinate.
     * For maxWidth 60 and maxHeight 30, x runs 0, 25, 50 and y runs 0, 25, giving 6 blocks.
     */
    private int collectChangedBlocks( int maxWidth, int maxHeight, Pair<Shape> clip, Pair<BufferedImage> normalized,
                                      List<Rectangle2D.Double> changes,
                                      HashSet<Point> changedBlocks )
    {
        int blockCount = 0;
        for( int blockY = 0; blockY < maxHeight - 1; blockY += blockSize )
        {
            for( int blockX = 0; blockX < maxWidth - 1; blockX += blockSize )
            {
                blockCount++;
                Rectangle2D.Double blockArea = new Rectangle2D.Double( blockX, blockY, blockSize, blockSize );
                // Shape.contains needs the whole block inside the clip, so a block crossing the
                // clip edge counts as outside.
                boolean includeBlockCurrent = clip.get( true ).contains( blockArea );
                boolean includeBlockNext = clip.get( false ).contains( blockArea );
                // A block changed when exactly one clip covers it, or when both do and its pixels
                // differ; blocks outside both clips are counted but never changed.
                if( includeBlockCurrent && !includeBlockNext || !includeBlockCurrent && includeBlockNext
                    || includeBlockCurrent && includeBlockNext && !hsbComparator.equals( normalized.get( true ),
                            normalized.get( false ), blockX, blockY, blockSize, blockSize ) )
                {
                    // saves the region where a difference occurred
                    changedBlocks.add( new Point( blockX / blockSize, blockY / blockSize ) );
                    changes.add( blockArea );
                }
            }
        }
        return blockCount;
    }

    /**
     * Maps the element's render clip, or its bounds when there is none, from page coordinates into
     * the normalized image's pixel space by inverting translate-to-position followed by
     * scale-from-pixels-to-page-size.
     */
    private Shape computeClipShape( ImageElement image, BufferedImage normalized )
    {
        Shape clipCurrent = image.getRenderClip();
        if( clipCurrent == null )
        {
            clipCurrent = image.getBounds();
        }
        AffineTransform imageTransfromation = new AffineTransform();
        imageTransfromation.translate( image.getX(), image.getY() );
        imageTransfromation.scale( image.getWidth() / normalized.getWidth(), image.getHeight() / normalized.getHeight() );
        try
        {
            imageTransfromation = imageTransfromation.createInverse();
        }
        catch( NoninvertibleTransformException e )
        {
        }
        // The resulting shape is what collectChangedBlocks tests each block against.
        Shape clipCurrentTransformed = imageTransfromation.createTransformedShape( clipCurrent );
        // fix image movement
        if( clipCurrentTransformed.getBounds2D().getX() > 0 && clipCurrentTransformed.getBounds2D().getX() < 1e-2 )
        {
            // A clip starting at, say, x = 0.005 would not fully contain any block in column 0, so
            // offsets under 0.01 are shifted back to 0.
            AffineTransform fixImageOffset = new AffineTransform();
            fixImageOffset.translate( -clipCurrentTransformed.getBounds2D().getX(), 0 );
            clipCurrentTransformed = fixImageOffset.createTransformedShape( clipCurrentTransformed );
        }
        // fix image movement
        if( clipCurrentTransformed.getBounds2D().getY() > 0 && clipCurrentTransformed.getBounds2D().getY() < 1e-2 )
        {
            // Same snapping for the vertical offset, so row 0 blocks can lie inside the clip.
            AffineTransform fixImageOffset = new AffineTransform();
            fixImageOffset.translate( 0, -clipCurrentTransformed.getBounds2D().getY() );
            clipCurrentTransformed = fixImageOffset.createTransformedShape( clipCurrentTransformed );
        }
        return clipCurrentTransformed;
    }

    /**
     * Compares the proportions of the decoded pixel data, not the absolute size: 200x200 against
     * 100x100 gives factors 2 and 2, ratio 1, similar; 200x100 against 100x100 gives factors 2 and
     * 1, ratio 2, which fails the 1.5 limit at zero tolerance.
     */
    private boolean hasSimilarDataSize( ImageElement first, ImageElement second )
    {
        Dimension firstSize = first.getDataSize();
        Dimension secondSize = second.getDataSize();

        double sizeScaleFactor = firstSize.getWidth() / secondSize.getWidth();
        double heightScaleFactor = firstSize.getHeight() / secondSize.getHeight();
        // Dividing the larger factor by the smaller keeps the ratio at 1 or more whichever way the
        // images differ.
        double differenceSizeRatio = Math.max( heightScaleFactor, sizeScaleFactor ) / Math.min( heightScaleFactor, sizeScaleFactor );

        return Math.abs( differenceSizeRatio ) < 1.5 + pixelTolerance / 2;
    }

    /**
     * Checks every metadata key and appends one ImageMetaDiff per key whose values differ; the
     * list passed in is returned with any additions, and callers treat a non-null result as a
     * metadata difference.
     */
    private List<AttributeDifference<?>> compareMetaData( ImageMetaData first, ImageMetaData second,
                                                          List<AttributeDifference<?>> diffs )
    {
        for( ImageMetaData.KEY key : ImageMetaData.KEY.values() )
        {
            Object firstValue = first.get( key );
            Object secondValue = second.get( key );
            if( firstValue == null && secondValue == null )
            {
                // metas are equal
                continue;
            }
            // A value present on only one side is a difference, as are two values that are not
            // equal.
            if( firstValue == null || secondValue == null || !firstValue.equals( secondValue ) )
            {
                diffs = addDiff( diffs, new ImageMetaDiff( key, firstValue, secondValue ) );
            }
        }
        return diffs;
    }

    /**
     * Compare the two given objects, list differences
     * 
     * @param base
     *            the base object
     * @param comparison
     *            the comparison object
     * @param stopAtFirstDifference
     *            The compare call should return at the first found difference
     * @return the modification holding all detected differences, if any
     */
    @Override
    public IPostComparator.PostCompareResult compareElements( ImageElement base, ImageElement comparison, boolean stopAtFirstDifference )
    {
        // Replaced is the group type of every result except the block-region result, which uses
        // Modified.
        DiffGroup.GroupType type = DiffGroup.GroupType.Replaced;
        List<AttributeDifference<?>> changes = null;
        // Relative tolerance shared by the area and aspect-ratio checks in isSimilarSize.
        double sizeTolerance = profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_SIZE );

        final Rectangle bounds1 = LocationUtils.getBounds( base.getBounds() );
        final Rectangle bounds2 = LocationUtils.getBounds( comparison.getBounds() );

        if( useMetaComparison )
        {
            changes = compareMetaData( base.getImageMetaData(), comparison.getImageMetaData(), changes );
            // With stopAtFirstDifference set, metadata differences end the comparison before any
            // geometry or pixel work.
            if( stopAtFirstDifference && changes != null )
            {
                return new ImagePostCompareResult( changes, null, null, type, null, null );
            }
        }
        if( !isSimilarSize( sizeTolerance, bounds1, bounds2 ) )
        {
            changes = addDiff( changes, new ImageSizeDiff( bounds1.getSize(), bounds2.getSize() ) );
            if( stopAtFirstDifference )
            {
                return new ImagePostCompareResult( changes, null, null, type, null, null );
            }
        }
        // a move farther than the distance tolerance is a difference of its own
        double distanceTolerance = profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_DISTANCE );
        // X and Y are checked separately: with tolerance 2 a shift of (3, 0) adds a location
        // difference.
        if( Math.abs( bounds1.getX() - bounds2.getX() ) > distanceTolerance || Math.abs( bounds1.getY() - bounds2.getY() ) > distanceTolerance )
        {
            changes = addDiff( changes, new ImageLocationDiff( new Rectangle2D.Double( bounds1.x, bounds1.y, bounds1.width, bounds1.height ),
                                                               new Rectangle2D.Double( bounds2.x, bounds2.y, bounds2.width, bounds2.height ) ) );
            if( stopAtFirstDifference )
            {
                return new ImagePostCompareResult( changes, null, null, type, null, null );
            }
        }

        final SerializableImageCache cacheStoreMap = PdfcSession.getStoreMapFromSession();
        Object keyOne = base.getCacheKey();
        Object keyTwo = comparison.getCacheKey();
        Boolean equal = getStoredComparison( keyOne, keyTwo );
        // The reference comparison is sound because stored verdicts are autoboxed booleans, which
        // are always Boolean.TRUE or Boolean.FALSE.
        if( equal == Boolean.TRUE )
        {
            // Pixels are known equal, so only the metadata, size or location differences found
            // above remain; a null result means no difference.
            return changes == null ? null : new ImagePostCompareResult( changes, null, null, type, null, null );
        }
        else if( equal == Boolean.FALSE && !useChangeArea )
        {
            // full diff or straight forward
            changes = addDiff( changes, new ImageContentDiff() );
            // A cached unequal verdict gives a full content difference without loading pixels;
            // with change area enabled the regions are recomputed instead.
            return new ImagePostCompareResult( changes, null, null, type, null, null );
        }

        Image firstImage = cacheStoreMap.getImageIfInMemory( keyOne );
        Image secondImage = cacheStoreMap.getImageIfInMemory( keyTwo );

        // Parallel loading of two very large images as in isEqual, with the same synchronous
        // fallback below.
        if( firstImage == null && secondImage == null && base.getDataSize().width * base.getDataSize().height > 3000000
            && comparison.getDataSize().width * comparison.getDataSize().height > 3000000 )
        {
            ThreadPool.Work work = ThreadPool.DEFAULT.startSubThread( () -> {
                Thread.currentThread().setName( "Image Reader" );
                return cacheStoreMap.getImage( keyTwo );
            }, SessionLocator.getCurrent() );
            firstImage = cacheStoreMap.getImage( keyOne );
            try
            {
                secondImage = (Image)work.get();
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_COMPARE
                        .error( PdfcException.create( PdfcErrorCode.errorWhileComparing, e ) );
            }
        }
        if( firstImage == null )
        {
            firstImage = cacheStoreMap.getImage( keyOne );
        }
        if( secondImage == null )
        {
            secondImage = cacheStoreMap.getImage( keyTwo );
        }
        if( useChangeArea )
        {
            int maxWidth = Math.max( firstImage.getWidth( null ), secondImage.getWidth( null ) );
            int maxHeight = Math.max( firstImage.getHeight( null ), secondImage.getHeight( null ) );

            List<Rectangle2D.Double> changes2 = new ArrayList<>();
            HashSet<Point> changedBlocks = new HashSet<>();

            Pair<BufferedImage> normalized = ImageNormalizer.alignImagePair( firstImage, secondImage );
            // Images that cannot be aligned cannot be split into blocks, so the whole image is
            // reported as changed.
            if( normalized == null )
            {
                changes = addDiff( changes, new ImageContentDiff() );
                return new ImagePostCompareResult( changes, null, null, type, null, null );
            }
            BufferedImage imageBase = normalized.get( true );
            BufferedImage imageComparisson = normalized.get( false );
            final Shape clipBase = computeClipShape( base, imageBase );
            final Shape clipComparisson = computeClipShape( comparison, imageComparisson );
            int blockCount = 0;
            if( clipBase == null && clipComparisson == null )
            {
                return null;
            }
            else if( clipBase != null && clipComparisson != null )
            {

                blockCount = collectChangedBlocks( maxWidth, maxHeight, new Pair<>( clipBase, clipComparisson ), normalized,
                        changes2, changedBlocks );
            }
            else
            {
                // A clip on only one side is reported as a full content difference.
                changes = addDiff( changes, new ImageContentDiff() );
                return new ImagePostCompareResult( changes, null, null, type, null, null );
            }
            // With 6 blocks, 4 changed gives 0.67 and a full difference, while 3 gives 0.5 and
            // per-region differences; a zero block count with nothing changed gives NaN, which
            // fails this test and reaches the empty case.
            if( ((double)changes2.size()) / blockCount > blockThreshold )
            {
                // full diff
                storeComparison( keyOne, keyTwo, false );
                changes = addDiff( changes, new ImageContentDiff() );
            }
            else
            {
                if( changes2.isEmpty() )
                {
                    // The pair is cached as equal only when no metadata, size or location
                    // difference was found either.
                    storeComparison( keyOne, keyTwo, changes == null );
                    return changes == null ? null : new ImagePostCompareResult( changes, null, null, type, null, null );
                }

                // group adjacent changed blocks into connected regions
                List<HashSet<Point>> regions = new ArrayList<>();
                // Each pass seeds a region from one remaining changed block, lets
                // ImageNormalizer.fillRegion collect into it from the pending blocks, then removes
                // the region so the loop ends once every block is assigned.
                while( !changedBlocks.isEmpty() )
                {
                    HashSet<Point> region = new HashSet<Point>();
                    Iterator<Point> it = changedBlocks.iterator();
                    if( it.hasNext() )
                    {
                        final Point next = it.next();
                        region.add( next );
                        ImageNormalizer.fillRegion( next, changedBlocks, region );
                    }
                    regions.add( region );
                    changedBlocks.removeAll( region );
                }
                for( HashSet<Point> rangeList : regions )
                {
                    List<Rectangle2D.Double> changedRegion = new ArrayList<>();
                    for( Point point : rangeList )
                    {
                        // Rectangles are rebuilt from grid coordinates; at the right edge with
                        // maxWidth 60 and point.x 2, (3*25)-60 is 15, so the width shrinks to
                        // 60-50 = 10.
                        int width = blockSize;
                        int height = blockSize;
                        // adjust block size for those at right and bottom border
                        if( ( point.x + 1 ) * blockSize - maxWidth > 0 )
                        {
                            width = maxWidth - point.x * blockSize;
                        }
                        if( ( point.y + 1 ) * blockSize - maxHeight > 0 )
                        {
                            height = maxHeight - point.y * blockSize;
                        }
                        changedRegion.add( new Rectangle2D.Double( point.x * blockSize, point.y * blockSize, width, height ) );
                    }
                    // Both sides get the same rectangles because the aligned images share one
                    // pixel grid; each connected region becomes one content-part difference.
                    changes = addDiff( changes, new ImageContentPartDiff( changedRegion, changedRegion ) );
                }

                // Flip transforms let the regions, which are in image-pixel coordinates, be drawn
                // the right way up for each element.
                AffineTransform imageTransfromation1 = getFlipTransform( base );
                AffineTransform imageTransfromation2 = getFlipTransform( comparison );

                // Clip bounds cover the full normalized image of each side, the space the region
                // rectangles are expressed in.
                final Rectangle2D.Double clipBounds1 =
                        new Rectangle2D.Double( 0, 0, imageBase.getWidth( null ), imageBase.getHeight( null ) );
                final Rectangle2D.Double clipBounds2 =
                        new Rectangle2D.Double( 0, 0, imageComparisson.getWidth( null ), imageComparisson.getHeight( null ) );
                // Only this path reports Modified, carrying the per-region differences together
                // with any earlier ones.
                return new ImagePostCompareResult( changes, imageTransfromation1, imageTransfromation2, DiffGroup.GroupType.Modified, clipBounds1,
                    clipBounds2 );
            }

        }
        else
        {
            // The HSB comparator returns true for matching images, so true here means equal, and
            // only false adds a content difference.
            boolean changed = hsbComparator.equals( firstImage, secondImage );

            // full diff
            storeComparison( keyOne, keyTwo, changed );
            if( !changed )
            {
                changes = addDiff( changes, new ImageContentDiff() );
            }
        }
        // finally we must build the result object or null if there diff list is empty
        return changes != null ? new ImagePostCompareResult( changes, null, null, type, null, null ) : null;
    }

    /**
     * Remembers the comparison result for the given pair of cache keys
     */
    private void storeComparison( Object keyOne, Object keyTwo, boolean equal )
    {
        // The inner map is created under a lock and the lookup is repeated inside it, so two
        // threads storing for the same first key end up sharing one inner map.
        Map<Object, Boolean> oneMap = comparisonCache.get( keyOne );
        if( oneMap == null )
        {
            synchronized( comparisonCache )
            {
                oneMap = comparisonCache.get( keyOne );
                if( oneMap == null )
                {
                    oneMap = new HashMap<>();
                    comparisonCache.put( keyOne, oneMap );
                }
            }
        }
        oneMap.put( keyTwo, equal );
    }

    /**
     * Returns null when the ordered pair was never compared, which makes callers do the full
     * comparison.
     */
    private Boolean getStoredComparison( Object keyOne, Object keyTwo )
    {
        Map<Object, Boolean> oneMap = comparisonCache.get( keyOne );
        Boolean equal = null;
        if( oneMap != null )
        {
            synchronized( comparisonCache )
            {
                equal = oneMap.get( keyTwo );
            }
        }
        return equal;
    }

    /**
     * Returns a vertical flip when the element's y-inverted flag and the sign of its render
     * transform's y-scale disagree, and the identity otherwise.
     */
    private AffineTransform getFlipTransform( ImageElement current )
    {
        AffineTransform imageTransfromation = new AffineTransform();
        if( ( current.isyInverted() && current.getRenderTransform().getScaleY() > 0 )
            || ( !current.isyInverted() && current.getRenderTransform().getScaleY() < 0 ) )
        {
            // transform is flipped
            imageTransfromation.scale( 1, -1 );
        }
        return imageTransfromation;
    }

    /**
     * Similar needs both area and aspect ratio within the relative tolerance: with tolerance 0.1,
     * 100x50 (area 5000, ratio 2) against 105x50 (area 5250, ratio 2.1) passes, since 5250 lies in
     * 4500 to 5500 and 2.1 in 1.8 to 2.2.
     */
    private boolean isSimilarSize( double sizeTolerance, final Rectangle bounds1, final Rectangle bounds2 )
    {
        int width1 = bounds1.width;
        int height1 = bounds1.height;
        int width2 = bounds2.width;
        int height2 = bounds2.height;

        double area1 = Math.abs( width1 * height1 );
        double area2 = Math.abs( width2 * height2 );

        boolean positionWithinTolerance =
                area1 * ( 1 + sizeTolerance ) >= area2 && area1 * ( 1 - sizeTolerance ) <= area2;

        // Prevent division by zero
        if( height1 == 0 )
        {
            // With a zero height the ratio becomes the width itself rather than a division by
            // zero.
            height1 = 1;
        }
        // Prevent division by zero
        if( height2 == 0 )
        {
            height2 = 1;
        }

        // Compare image ratios (not the position of the images)
        double ratio1 = Math.abs( (double)width1 / height1 );
        double ratio2 = Math.abs( (double)width2 / height2 );

        boolean ratioWithinTolerance = ratio1 * ( 1 + sizeTolerance ) >= ratio2 && ratio1 * ( 1 - sizeTolerance ) <= ratio2;

        // Both conditions must hold; a scaled copy with the same proportions still fails once its
        // area leaves the tolerance band.
        return positionWithinTolerance && ratioWithinTolerance;
    }

}
