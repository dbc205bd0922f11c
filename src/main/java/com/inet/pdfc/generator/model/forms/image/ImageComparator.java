package com.inet.pdfc.generator.model.forms.image;

import java.awt.image.BufferedImage;

/**
 * Compares two images for similarity
 */
public interface ImageComparator
{

    /**
     * @param img1 first image
     * @param img2 second image
     * @return true if both images are equal to some extent
     */
    public abstract boolean matches( BufferedImage img1, BufferedImage img2 );
}
