// Stand-in for the platform's class com.inet.font.cache.FontCache (the maker's platform is not served by any registry).
package com.inet.font.cache;

/**
 * The cache of the fonts an export may use. A {@link FontCacheLocator} tells which cache is in use.
 */
public class FontCache {
}
