/*
 * Returns a fully transparent square ARGB image of size by size pixels for every call, whatever
 * the text, squared and dark arguments are.
 */
package com.inet.pdfc.images;

import com.inet.annotations.InternalApi;
import com.inet.plugin.image.ProductLogoProvider;

import java.awt.image.BufferedImage;

/**
 * Provides the logo of the product. No logo image is at hand, so the logo is a blank placeholder of the asked size.
 */
@InternalApi
public class PDFCLogoProvider implements ProductLogoProvider
{
    public BufferedImage provideLogo( String text, int size, boolean squared, boolean dark )
    {
        return new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );
    }
}
