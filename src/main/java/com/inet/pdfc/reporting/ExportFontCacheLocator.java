package com.inet.pdfc.reporting;

import com.inet.font.cache.DefaultFontCacheLocator;
import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontCacheLocator;
import com.inet.pdfc.print.impl.PrintToPdf;

/**
 * Small wrapper which enable the usage of fonts from FontCache during PdfExport.
 */
public class ExportFontCacheLocator extends DefaultFontCacheLocator {
    private FontCacheLocator delegate;

    /**
     * @param delegate the original font cache locator
     */
    public ExportFontCacheLocator(FontCacheLocator delegate) {
        this.delegate = delegate;
    }

    @Override
    public FontCache getFontCache() {
        // Export threads get the cache of the default locator, and every other thread gets the
        // wrapped delegate's cache.
        if (PrintToPdf.isExportThread()) {
            return super.getFontCache();
        }
        return delegate.getFontCache();
    }
}
