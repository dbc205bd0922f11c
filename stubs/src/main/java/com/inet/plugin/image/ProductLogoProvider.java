// Stand-in for the platform's interface com.inet.plugin.image.ProductLogoProvider (the maker's platform is not served by any registry).
package com.inet.plugin.image;

import java.awt.Image;

/**
 * An extension that provides the logo of the product.
 */
public interface ProductLogoProvider {

    /**
     * @param text the name of the product shown with the logo
     * @param size the height of the logo
     * @param squared true for a square logo
     * @param dark true for a dark background
     * @return the logo
     */
    Image provideLogo( String text, int size, boolean squared, boolean dark );
}
