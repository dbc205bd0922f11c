// Stand-in for the platform's class com.inet.font.cache.FontCacheLocator (the maker's platform is not served by any registry).
package com.inet.font.cache;

/**
 * Tells which {@link FontCache} is in use. One locator is set for the whole program.
 */
public abstract class FontCacheLocator {

    private static volatile FontCacheLocator locator = new DefaultFontCacheLocator();

    /**
     * @return the locator in use
     */
    public static FontCacheLocator get() {
        return locator;
    }

    /**
     * @param fontCacheLocator the locator to use from now on
     */
    public static void setFontCacheLocator( FontCacheLocator fontCacheLocator ) {
        locator = fontCacheLocator;
    }

    /**
     * @return the font cache to use
     */
    public abstract FontCache getFontCache();
}
