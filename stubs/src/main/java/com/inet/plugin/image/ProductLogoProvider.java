// Stand-in for the platform's interface com.inet.plugin.image.ProductLogoProvider (the maker's platform is not served by any registry).
package com.inet.plugin.image;

/**
 * An extension that provides the logo of the product.
 */
public interface ProductLogoProvider {
}
