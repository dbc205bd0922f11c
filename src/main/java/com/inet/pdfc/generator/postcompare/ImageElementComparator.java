/*
 * Compares two image elements first by their bounds and then by pixel content. Sizes match when
 * both area and aspect ratio stay within the configured image size tolerance. In strict mode a
 * size mismatch returns at once without decoding either image. Otherwise both images are decoded,
 * on two threads when neither is cached and both are large, and an HSB tolerance comparator checks
 * the pixels. Any difference found gives a Replaced result holding a size difference, a content
 * difference or both; no difference gives null.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.ImageContentDiff;
import com.inet.pdfc.generator.model.diff.ImageSizeDiff;
import com.inet.pdfc.generator.model.forms.ImageElement;
import com.inet.pdfc.generator.model.forms.image.HsbToleranceComparator;
import com.inet.pdfc.generator.model.forms.image.ImageComparator;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ImageElementComparator implements ElementComparator<ImageElement> {

    /**
     * The parallel path is taken only when both images exceed this pixel count and neither is
     * cached.
     */
    private static final int LARGE_IMAGE_PIXELS = 3000000;

    private IConfiguration configuration;

    private ImageComparator pixelComparator;

    public ImageElementComparator( IConfiguration configuration ) {
        this.configuration = configuration;

        // Pixel tolerance and median option are read once here, while the size tolerance is read
        // again on every compare call.
        double tolerance = configuration.getDouble( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE );
        boolean medianize = configuration.getBool( PDFCProperty.USE_PIXEL_MEDIUM_VALUE );
        pixelComparator = new HsbToleranceComparator( tolerance, medianize );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ComparisonResult compare( ImageElement before, ImageElement after, boolean strict ) {
        List<AttributeDifference<?>> diffs = null;

        boolean sameSize = sizeWithinTolerance( configuration.getDouble( PDFCProperty.TOLERANCE_IMAGE_SIZE ), before.getBounds(),
                                                after.getBounds() );
        if( !sameSize ) {
            diffs = new ArrayList<AttributeDifference<?>>();
            diffs.add( new ImageSizeDiff( before.getBounds().getSize(), after.getBounds().getSize() ) );
            if( strict ) {
                // no need to read image
                return new ImageElementComparator.ComparisonResult( diffs, GroupType.Replaced );
            }
        }

        BufferedImage beforeImage = before.getCachedImage();
        BufferedImage afterImage = after.getCachedImage();

        // use threads for image reading if it is not cached
        if( beforeImage == null && afterImage == null && before.getPixelCount() > LARGE_IMAGE_PIXELS
            && after.getPixelCount() > LARGE_IMAGE_PIXELS ) {
            final Object lock = new Object();
            final AtomicReference<BufferedImage> result = new AtomicReference<BufferedImage>();
            final AtomicBoolean finished = new AtomicBoolean();
            // The helper thread decodes the second image while the calling thread decodes the
            // first.
            Thread thread = new Thread( new Runnable() {
                @Override
                public void run() {
                    BufferedImage afterImage = null;
                    try {
                        afterImage = after.getBufferedImage();
                        if( afterImage == null ) {
                            // A 1x1 placeholder keeps the result non-null, so a null result always
                            // means the reader has not finished or has failed.
                            afterImage = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
                        }
                    } finally {
                        // Runs in finally so the waiter is woken even if decoding throws; the
                        // result then stays null and the image is loaded again below on the
                        // calling thread.
                        synchronized( lock ) {
                            result.set( afterImage );
                            finished.set( true );
                            lock.notifyAll();
                        }
                    }
                }
            } );
            thread.setName( "Image Reader" );
            // As a daemon the reader does not keep the JVM alive.
            thread.setDaemon( true );
            thread.start();
            beforeImage = before.getBufferedImage();
            synchronized( lock ) {
                // Testing the flag under the lock catches a notify that happened before this
                // thread got here, so wait is not entered after the reader has finished.
                if( !finished.get() ) {
                    try {
                        lock.wait();
                    } catch( InterruptedException e ) {
                    }
                }
                // If the wait was interrupted before the reader finished, this is null and the
                // later fallback decodes the image on this thread.
                afterImage = result.get();
            }
        }

        // Covers the small or cached case and any null left by the parallel path.
        if( beforeImage == null ) {
            beforeImage = before.getBufferedImage();
        }

        if( afterImage == null ) {
            afterImage = after.getBufferedImage();
        }

        // In non-strict mode a content mismatch is added after an earlier size difference, so a
        // result can hold both.
        if( !pixelComparator.matches( beforeImage, afterImage ) ) {
            diffs = diffs != null ? diffs : new ArrayList<AttributeDifference<?>>();
            diffs.add( new ImageContentDiff() );
        }

        // Every difference is reported with the Replaced type.
        return diffs != null ? new ImageElementComparator.ComparisonResult( diffs, GroupType.Replaced ) : null;
    }

    private boolean sizeWithinTolerance( double tolerance, Rectangle before, Rectangle after ) {
        // test area
        int beforeWidth = before.width;
        int beforeHeight = before.height;
        int afterWidth = after.width;
        int afterHeight = after.height;
        double beforeArea = beforeWidth * beforeHeight;
        double afterArea = afterWidth * afterHeight;
        // The after-area must lie within before-area times one minus and one plus the tolerance;
        // with tolerance 0.1, 100x50 (5000) against 105x50 (5250) passes because 4500 <= 5250 <=
        // 5500.
        boolean sameArea = beforeArea * ( 1 + tolerance ) >= afterArea && beforeArea * ( 1 - tolerance ) <= afterArea;

        // test ratio if areas are similar
        if( beforeHeight == 0 ) {
            beforeHeight = 1;
        }
        if( afterHeight == 0 ) {
            afterHeight = 1;
        }
        double beforeRatio = (double)beforeWidth / beforeHeight;
        double afterRatio = (double)afterWidth / afterHeight;
        // Same band test applied to width over height; in the example above 2.0 against 2.1 lies
        // within 1.8 to 2.2, so the sizes count as equal.
        boolean sameRatio = beforeRatio * ( 1 + tolerance ) >= afterRatio && beforeRatio * ( 1 - tolerance ) <= afterRatio;
        return sameArea && sameRatio;
    }

}
