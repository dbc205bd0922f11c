package com.inet.pdfc.generator.model.forms.image;

import java.awt.image.BufferedImage;

/**
 * Compares two image with to given image comparators. The result is true, if both image comparators match the images
 */
public class AndImageComparator
    implements ImageComparator
{

    private ImageComparator first;

    private ImageComparator second;

    /**
     * @param comparator1 the first image comparator
     * @param comparator2 the second image comparator
     */
    public AndImageComparator( ImageComparator comparator1, ImageComparator comparator2 )
    {
        first = comparator1;
        second = comparator2;
    }

    @Override
    public boolean matches( BufferedImage img1, BufferedImage img2 )
    {

        // Short-circuits, so the second comparator runs only if the first matches. Each comparator
        // receives the unscaled images and scales them itself.
        return first.matches( img1, img2 ) && second.matches( img1, img2 );
    }
}
