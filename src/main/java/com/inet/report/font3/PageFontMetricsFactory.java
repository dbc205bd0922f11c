/*
 * Supplies layout settings backed by a FontHandler and a FontConfig. Fonts are created through
 * fontProvider.getRenderFont with the config's font options, and getFontMetrics wraps such a font
 * in ScaledFontMetrics, falling back to the superclass metrics on ReportException2. HTML is always
 * enabled and layout is always compact.
 */
package com.inet.report.font3;

import com.inet.report.biff.UnitConverter;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.graphics.DefaultLayoutSettings;
import com.inet.report.graphics.FallbackTextWriter;
import com.inet.report.export.pdf.text.TextMetrics;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontKey;
import com.inet.report.font.ScaledFontMetrics;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

public class PageFontMetricsFactory extends DefaultLayoutSettings
{
    private FontHandler fontProvider;

    private FontConfig config;

    private final boolean useDefaultFont;

    public PageFontMetricsFactory( @Nonnull FontHandler fontProvider, FontConfig config, boolean useDefaultFont )
    {
        this.config = config;
        this.fontProvider = fontProvider;
        this.useDefaultFont = useDefaultFont;
    }

    /**
     * @return true if the groups should be rendered with their names.
     */
    @Override
    public boolean usesGroupNames()
    {
        // Group names are used only when the config has no font source.
        return config.getFontSource() == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHtmlEnabled()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupSpacing( int rowSpacing, int renderMode, String[] index, FontKey baseFontInfo )
    {
        // Only render mode 3 can widen the spacing, to at least the font-unit size of the index
        // length; for example rowSpacing 10 and a converted value of 14 give 14. Every other mode
        // returns rowSpacing unchanged.
        switch( renderMode )
        {
        case 3:
            return Math.max( rowSpacing, TextMetrics.toFontUnits( index.length, baseFontInfo ) );
        default:
            return rowSpacing;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseFont2 createFontInfo( String fontName, int fontStyle, int fontSize, String degree )
        throws ReportException2
    {
        return fontProvider.getRenderFont( fontName, fontStyle, fontSize, degree, config.getFontOptions() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public FallbackTextWriter getDefaultSpacing()
    {
        // Each call asks for a new writer with the useDefaultFont flag fixed at construction.
        return fontProvider.newFontWriter( useDefaultFont );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCompact()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.graphics.DefaultLayoutSettings#getFontMetrics(java.awt.Font)
     */
    @Override
    public FontMetrics getFontMetrics( Font font )
    {
        BaseFont2 fontKey;
        try
        {
            // The AWT size is converted with UnitConverter.toLegacyUnits before the lookup, and an
            // empty string is passed as degree.
            fontKey = createFontInfo( font.getName(), font.getStyle(), UnitConverter.toLegacyUnits( font.getSize() ),
                                      "" );
            return new ScaledFontMetrics( fontKey );
        }
        catch( ReportException2 ex )
        {
            // A ReportException2 is logged and never propagates; the superclass metrics are
            // returned instead.
            ReportHelper.error( "Cannot create FontMetrics for font " + font + ". Using default." );
            ReportHelper.error( ex );
            // fallback to default metrics
            return super.getFontMetrics( font );
        }
    }
}
