package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.ImageContentDiff;
import com.inet.pdfc.generator.model.diff.ImageContentPartDiff;
import com.inet.pdfc.generator.model.diff.ImageMetaDiff;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * This result class creates a modification for each difference. Each modification of an image part difference is fed
 * with its own visualization elements (for each side).
 */
public class ImagePostCompareResult extends IPostComparator.PostCompareResult {

    private final AffineTransform beforeTransform;

    private final AffineTransform afterTransform;

    private final Rectangle2D beforeBounds;

    private final Rectangle2D afterBounds;

    /**
     * @param changes            the found differences
     * @param beforeTransform    the transformation of the first image
     * @param afterTransform     the transformation of the second image
     * @param groupType          the type of the created group
     * @param beforeBounds       the bounds that are used to normalize the page coordinates
     * @param afterBounds        the bounds that are used to normalize the page coordinates
     */
    public ImagePostCompareResult( List<AttributeDifference<?>> changes, AffineTransform beforeTransform, AffineTransform afterTransform,
                                   DiffGroup.GroupType groupType, Rectangle2D beforeBounds, Rectangle2D afterBounds ) {
        super( changes, groupType );
        this.beforeTransform = beforeTransform;
        this.afterTransform = afterTransform;
        this.beforeBounds = beforeBounds;
        this.afterBounds = afterBounds;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void createDiffGroups( List<CompareDiffGroup> diffGroups, PagedElement before, PagedElement after ) {
        // Each change becomes its own modification; this list is renewed after each one.
        List<AttributeDifference<?>> currentChanges = new ArrayList<>();
        List<Modification> modifications = new ArrayList<>();
        for( AttributeDifference<?> change : getChanges() ) {
            List<PagedElement> elementsBefore = new ArrayList<>();
            List<PagedElement> elementsAfter = new ArrayList<>();

            boolean shouldMerge = false;
            if( change instanceof ImageContentPartDiff ) {

                // The new value of a part difference is cast to a list of rectangles in image
                // coordinates.
                List<Rectangle2D.Double> bounds2 = (List<Rectangle2D.Double>)change.getNewValue();

                // Union of all part rectangles, truncated to ints. An empty list leaves minx and
                // miny at Integer.MAX_VALUE.
                int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE;
                int maxx = 0, maxy = 0;
                for( Rectangle2D.Double bounds : bounds2 ) {
                    minx = Math.min( minx, (int)bounds.getX() );
                    miny = Math.min( miny, (int)bounds.getY() );
                    maxx = Math.max( maxx, (int)(bounds.getWidth() + bounds.getX()) );
                    maxy = Math.max( maxy, (int)(bounds.getHeight() + bounds.getY()) );
                }

                // visualization / tracking element (all image parts are contained by this element)
                double scaleWidth = beforeBounds.getWidth() / before.getBounds().getWidth();
                double scaleHeight = beforeBounds.getHeight() / before.getBounds().getHeight();
                Rectangle2D.Double referenceBounds = new Rectangle2D.Double( (double)minx / scaleWidth, (double)miny / scaleHeight, (double)(maxx - minx) / scaleWidth,
                        (double)(maxy - miny) / scaleHeight );

                if( change instanceof ImageContentPartDiff ) {
                    for( Rectangle2D.Double bounds : bounds2 ) {
                        // visualization elements that represent each difference part
                        elementsBefore.add( new ImagePartElement( transformBounds( beforeBounds, bounds, before.getBounds(), beforeTransform ), before, referenceBounds ) );
                        elementsAfter.add( new ImagePartElement( transformBounds( afterBounds, bounds, after.getBounds(), afterTransform ), after, referenceBounds ) );
                    }
                    // Only part differences are marked to be merged.
                    shouldMerge = true;
                }
            } else {
                if( change instanceof ImageMetaDiff ) {
                    // show the difference info in the image area
                    elementsBefore.add( new ImageMetaElement( before.getBounds(), before, (ImageMetaDiff)change ) );
                    elementsAfter.add( new ImageMetaElement( after.getBounds(), after, (ImageMetaDiff)change ) );
                } else {
                    // Other differences are attached as they are and highlight the whole image on
                    // both sides.
                    currentChanges.add( change );
                    if( elementsBefore.isEmpty() ) {
                        elementsBefore.add( before );
                        elementsAfter.add( after );
                    }
                }
            }
            // Part and meta differences are represented by an ImageContentDiff rather than by
            // themselves.
            if( currentChanges.isEmpty() ) {
                currentChanges.add( new ImageContentDiff() );
            }
            Modification modification = new Modification( getType(), elementsBefore, elementsAfter, currentChanges );
            modification.setShouldMerge( shouldMerge );

            modifications.add( modification );
            currentChanges = new ArrayList<>();
        }
        // All modifications of one image share a single group.
        diffGroups.add( new CompareDiffGroup( modifications, null, null, null, null, getType() ) );
    }

    /**
     * Maps an image-coordinate rectangle into the page bounds. Example: image 200x100 shown at
     * (10,20) with size 100x50 gives factor 0.5, so part (40,20,20,10) becomes (30,30,9,4).
     */
    private Rectangle2D transformBounds( Rectangle2D imageBounds, Rectangle2D partialBounds, Rectangle2D bounds, AffineTransform transform ) {
        // transform snippet part to page coordinates
        // This is required, as the snippet coordinates refer to the image bounds
        double imageWidthFactor = bounds.getWidth() / imageBounds.getWidth();
        double imageHeightFactor = bounds.getHeight() / imageBounds.getHeight();
        double y = bounds.getY() + partialBounds.getY() * imageHeightFactor;
        // A negative y scale means the image is flipped, so y is measured from the bottom. With
        // the example above, y = 20 + (100 - 20 - 10) * 0.5 = 55.
        if( transform.getScaleY() < 0 ) {
            y = bounds.getY() + (imageBounds.getHeight() - partialBounds.getY() - partialBounds.getHeight()) * imageHeightFactor;
        }
        // Width and height are each reduced by one page unit.
        return new Rectangle2D.Double( bounds.getX() + partialBounds.getX() * imageWidthFactor, y, partialBounds.getWidth() * imageWidthFactor - 1,
                partialBounds.getHeight() * imageHeightFactor - 1 );
    }

    private class ImagePartElement implements PagedElement {

        private Rectangle2D bounds;

        private PagedElement element;

        private Rectangle2D referenceBounds;

        /**
         * @param bounds          the page bounds of the image part
         * @param imageRef        the original image element
         * @param referenceBounds the bounds containing all changed image parts
         */
        public ImagePartElement( Rectangle2D bounds, PagedElement imageRef, Rectangle2D referenceBounds ) {
            super();
            this.bounds = bounds;
            this.element = imageRef;
            this.referenceBounds = referenceBounds;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getPageIndex() {
            return element.getPageIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ElementType getType() {
            return ElementType.ImagePart;
        }

        /**
         * to show the image difference position in the UI (x,y,w,h)
         */
        @Override
        public String getLabel() {
            // The label shows the rounded union of all parts of the difference, not this part's
            // own bounds, so all parts of one difference share it.
            String x = Long.toString( Math.round( referenceBounds.getX() ) );
            String y = Long.toString( Math.round( referenceBounds.getY() ) );
            String w = Long.toString( Math.round( referenceBounds.getWidth() ) );
            String h = Long.toString( Math.round( referenceBounds.getHeight() ) );
            return Messages.getMsg( "ElementType." + getType(), x, y, w, h );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Rectangle2D getBounds() {
            return bounds;
        }

    }

}
