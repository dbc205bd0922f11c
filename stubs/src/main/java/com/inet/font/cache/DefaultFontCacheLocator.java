// Stand-in for the platform's class com.inet.font.cache.DefaultFontCacheLocator (the maker's platform is not served by any registry).
package com.inet.font.cache;

/**
 * The locator of the one font cache of the program.
 */
public class DefaultFontCacheLocator extends FontCacheLocator {

    private static final FontCache CACHE = new FontCache();

    @Override
    public FontCache getFontCache() {
        return CACHE;
    }
}
