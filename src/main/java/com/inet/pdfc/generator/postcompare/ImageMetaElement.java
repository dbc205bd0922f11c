package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.generator.model.diff.ImageMetaDiff;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;

/**
 * {@link ImageMetaElement} is used to assign an {@link ImageMetaDiff} difference to the given image.
 */
public class ImageMetaElement implements PagedElement {

    /**
     * These bounds are used as given; the caller passes the whole image area.
     */
    private Rectangle2D bounds;

    private PagedElement element;

    private ImageMetaDiff metaDiff;

    /**
     * @param bounds bounds that are shown in the text extraction
     * @param imageRef the original image element
     * @param metaDiff the {@link ImageMetaDiff} difference between the original image element and a related element
     */
    public ImageMetaElement( Rectangle2D bounds, PagedElement imageRef, ImageMetaDiff metaDiff ) {
        super();
        this.bounds = bounds;
        this.element = imageRef;
        this.metaDiff = metaDiff;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageIndex() {
        // Reports the page of the referenced image.
        return element.getPageIndex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementType getType() {
        // Reported as an Image, so it is treated like the image it annotates.
        return ElementType.Image;
    }

    /**
     * to show difference details
     */
    @Override
    public String getLabel() {
        // The label is the metadata difference message.
        return metaDiff.getMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getBounds() {
        return bounds;
    }

}
