package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A page of a document.
 */
@InternalApi
public abstract class Page implements PagedElement, Serializable {

    /**
     * The PDFs have a number of boundaries that define the extent of the page. The most inclusive of these boundaries
     * is the media box, which defines the boundaries of the physical medium on which the page is to be printed. It may
     * include any extended area surrounding the finished page for bleed, printing marks, or other such purposes. It may
     * also include areas close to the edges of the medium that cannot be marked because of physical limitations of the
     * output device. Content falling outside this boundary can safely be discarded without affecting the meaning of the
     * PDF file.
     * <p>
     * By default only the MediaBox is supported by {@link Page#getPageBounds}.
     */
    @InternalApi
    public static enum PageBoundaries {

        /**
         * The most inclusive of these boundaries
         */
        MediaBox,

        /**
         * The crop box defines the region to which the contents of the page should be clipped when displayed or
         * printed.
         */
        CropBox,

        /**
         * The bleed box defines the region to which the contents of the page should be clipped when output in a
         * production environment. This may include any extra bleed area needed to accommodate the physical limitations
         * of cutting, folding, and trimming equipment. The actual printed page may include printing marks that fall
         * outside the bleed box.
         * <p>
         * The default value is the crop box.
         */
        BleedBox,

        /**
         * The trim box defines the intended dimensions of the finished page after trimming.
         * <p>
         * The default value is the crop box.
         */
        TrimBox,

        /**
         * The art box defines the extent of a page's meaningful content (including potential white space) as intended
         * by the page's creator.
         * <p>
         * The default value is the crop box.
         */
        ArtBox

    }

    private int pageIndex;

    private float width;

    private float height;

    private int rotation;

    private ElementList elementList;

    /**
     * To prevent stackoverflow's in the bounds calculation, we have calculated a dead working flow for this route.
     */
    private transient boolean resolvingBounds;

    /**
     * Create a new page instance
     * @param pageIndex the index of the page
     * @param width the width in user units. usually the page size corrected by #getRotation
     * @param height the height in user units. usually the page size corrected by #getRotation
     * @param rotation the clockwise rotation of this page. 0,90,180, or 270
     */
    public Page( int pageIndex, float width, float height, int rotation ) {
        this.pageIndex = pageIndex;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        // The element list gets the same index, so every element added to it is tagged with this
        // page.
        this.elementList = new ElementList( pageIndex );
    }

    /**
     * Create an image from the page. Specifically create an image that will fit as exactly as possible to the
     * preferredWidth and preferredHeight parameters. If a negative value for the subsampling factor is provided use the
     * page dimensions and dpi to define the subsampling.
     * @param preferredWidth maximal desired image widtth or negative value if the page width + dpi should be used
     * @param preferredHeight maximal desired image height or negative value if the page height + dpi should be used
     * @param clip the clip for the page or null if the complete image should be generated
     * @param allowAntialiasing this turns on antialiasing
     * @param allowTextEdgeAntialiasing turns on antialiasing for text
     * @return BufferedImage if supported, null if not supported
     */
    public abstract BufferedImage getImage( int preferredWidth, int preferredHeight, @Nullable Rectangle2D clip, boolean allowAntialiasing,
                                            boolean allowTextEdgeAntialiasing );

    /**
     * Render this page
     * @param rootGraphics {@link Graphics2D} instance
     * @param bounds true bounds for this element
     */
    public void renderPage( @Nonnull Graphics2D rootGraphics, Rectangle2D bounds ) {
        // The page is rendered at its size in user units, rounded up, without a clip and with both
        // antialiasing options on. It is then drawn unscaled at the origin.
        BufferedImage image = getImage( (int)Math.ceil( getWidth() ), (int)Math.ceil( getHeight() ), null, true, true );
        if( image != null ) {
            rootGraphics.drawImage( image, 0, 0, null );
        }
    }

    /**
     * Get the width of the page in user units.
     * @return the value of the width
     */
    public float getWidth() {
        return width;
    }

    /**
     * Get the height of the page in user units.
     * @return the value of the height
     */
    public float getHeight() {
        return height;
    }

    /**
     * Get the rotation of the page in degrees. Can only be 0, 90, 180 or 270.
     * @return {@link #rotation}
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Get the initial transform to draw the pdf with correct scaling and rotation. In the first step the passed bounds
     * will checked for the rotation and fitting. The the given clip will be substracked from the new bounds.
     * @param width the width of the bounds that should be drawn.
     * @param height the height of the bounds that should i f. e. a imagecreation
     * @param clip which yields the coordinate system to scale and translate all elements to 0.0
     * @return {@link AffineTransform} that will draw the pdf in the correct size and rotation
     */
    public AffineTransform getInitialTransform( double width, double height, Rectangle2D clip ) {

        AffineTransform transform = new AffineTransform();
        // Each case maps page space into image space. Rotation 0 flips y (y' = height - y), 90
        // swaps x and y, 180 mirrors x (x' = width - x), and 270 gives x' = width - y, y' = height
        // - x. Any other value leaves the identity, with no flip.
        switch( getRotation() ) {
            case 0:
                transform = new AffineTransform( 1, 0, 0, -1, 0, height );
                break;
            case 90:
                transform = new AffineTransform( 0, 1, 1, 0, 0, 0 );
                break;
            case 180:
                transform = new AffineTransform( -1, 0, 0, 1, width, 0 );
                break;
            case 270:
                transform = new AffineTransform( 0, -1, -1, 0, width, height );
                break;
            default:
                break;
        }

        // A null clip means the whole page bounds.
        if( clip == null ) {
            clip = getBounds();
        }

        // Scale and translate are concatenated after the rotation, so points are first shifted by
        // the clip origin, then scaled, then rotated. Example: clip 0,0,612,792 drawn into
        // 1224x1584 gives sx = sy = 2, and the page point (0,0) ends at (0,1584) for rotation 0.
        // For rotation 90 or 270 the clip's width maps to the target height and vice versa.
        boolean swapped = getRotation() == 90 || getRotation() == 270;
        double sx = ( swapped ? height : width ) / clip.getWidth();
        double sy = ( swapped ? width : height ) / clip.getHeight();
        transform.scale( sx, sy );
        transform.translate( -clip.getMinX(), -clip.getMinY() );

        return transform;
    }

    /**
     * @return {@link ElementList} instance
     */
    public ElementList getElementList() {
        return elementList;
    }

    /**
     * The error for this page
     * @return a throwable reason or null if no errors occured in the creation of the {@link ElementList}
     */
    public abstract Exception getRecentError();

    @Override
    public int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * The bounding box of this element.
     * @return {@link Rectangle2D} instance if possible, otherwise <code>null</code>
     */
    @Override
    public Rectangle2D getBounds() {
        // return page bounds by default
        if( resolvingBounds ) {
            // Reached only by a nested call made while resolving. The null lets the outer call
            // fall through to the next boundary.
            return null;
        }
        // Without the flag the default chain would recurse, since getPageBounds(MediaBox) calls
        // getBounds again. By default the page ends at 0,0,width,height. The field is transient,
        // so it is false after deserialization.
        resolvingBounds = true;
        try {
            // use the crop box as default bounds
            Rectangle2D bounds = getPageBounds( PageBoundaries.CropBox );
            // A crop box reported by a subclass takes priority. By default both lookups give null.
            if( bounds != null ) {
                return bounds;
            }
            bounds = getPageBounds( PageBoundaries.MediaBox );
            if( bounds != null ) {
                return bounds;
            }
            return new Rectangle2D.Float( 0f, 0f, width, height );
        } finally {
            // Reset in finally so an exception from a subclass lookup cannot leave bounds null for
            // good.
            resolvingBounds = false;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.Page;
    }

    @Override
    public String getLabel() {
        // Labels are 1-based.
        return "Page " + ( getPageIndex() + 1 );
    }

    /**
     * Get the bounds of the given page boundary.
     * @param ref the boundary to return
     * @return Rectangle or <code>null</code>
     */
    public Rectangle2D getPageBounds( PageBoundaries ref ) {
        // By default only MediaBox is answered, through getBounds. Every other boundary is null
        // unless a subclass overrides this.
        return ref == PageBoundaries.MediaBox ? getBounds() : null;
    }

    /**
     * Destroys the document and releases all resources.
     */
    public abstract void releaseResources();

    /**
     * DPI of this page
     */
    protected int dpi = 72;
    
    /**
     * @return int the DPI of this page
     */
    public int getDPI() {
        // 72 unless a subclass sets the protected field. At 72, one PDF user unit (1/72 inch) is
        // one pixel.
        return dpi;
    }
}
