package com.inet.report.postscript;

import com.inet.report.ReportException2;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.graphics.DefaultLayoutSettings;
import com.inet.report.graphics.FallbackTextWriter;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontStore;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This class encapsulates different strategies for gathering calculation
 * information from a writer.
 */
public class PsFontProvider extends DefaultLayoutSettings {

    /**
     * Shared with loadFont and with every FallbackTextWriter, so fonts loaded through either path
     * land in the same map.
     */
    private Map fontMap = new HashMap();

    private FontStore fontCache;

    /**
     * Create and zero class
     */
    public PsFontProvider() {
        super();

        fontCache = new FontStore();
    }

    /**
     * PS Writers are not visible
     */
    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * Create a zeroing space maker
     *
     */
    @Override
    @Nonnull
    public FallbackTextWriter getDefaultSpacing() {
        // A new writer on each call, but all of them share this provider's fontCache and fontMap.
        return new FallbackTextWriter( true, fontCache, fontMap );
    }

    /**
     * PS is compact
     */
    @Override
    public boolean isCompact() {
        return true;
    }

    /**
     * Create a font for this UI
     *
     */
    @Override
    public BaseFont2 createFontInfo( String name, int style, int size, String embargo ) throws ReportException2 {
        BaseFont2 baseFont;
        // The regular loader is tried first with the shared caches; the fallback loader is used
        // only when it returns null.
        baseFont = FontContextProvider.getProvider().getContext().resolveFontFromMap( name, style, size, fontCache, fontMap );
        if( baseFont == null ) {
            baseFont = FontContextProvider.getProvider().getContext().resolveFont( name, style, size, false, true );
        }
        return baseFont;
    }

}
