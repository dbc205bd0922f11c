/*
 * Answers layout queries for ODS output with fixed values, such as no auto-sizing, clipping on and
 * text wrapping on. It resolves fonts through the same name mapping the archive uses when
 * declaring them, so text is measured with the font the spreadsheet will name.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.graphics.DefaultLayoutSettings;
import com.inet.report.graphics.LayoutSettings;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.font2.FontResolver;
import com.inet.report.font.BaseFont2;

/**
 * <p>
 * Layout settings used when rendering an ODS document.
 * </p>
 */
class OdsSheetSettings
    extends DefaultLayoutSettings
{

    private final OdsArchive archive;

    private final FontResolver fontProvider;

    OdsSheetSettings( OdsArchive archive )
    {
        this.archive = archive;
        // The font context is fetched once per instance and reused for every lookup.
        fontProvider = FontContextProvider.getProvider().getContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoSized()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int measureText( int height, boolean align )
    {
        // Returns 0 whatever the height and alignment flag.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClipped()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseFont2 createFontInfo( String fontName, int height, int style, String measureString )
        throws ReportException2
    {
        // With default configuration "Serif" is looked up as "Times New Roman", while unmapped
        // names are used as given.
        String targetNames = archive.resolveFontName( fontName );
        return fontProvider.findFont( targetNames, height, style, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUnderlined()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStrikethrough()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTextWrapped()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMultiLine()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isKeepTogether()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRepeatable()
    {
        return false;
    }

    @Override
    public LayoutSettings.IndentationMode getIndentationMode()
    {
        return LayoutSettings.IndentationMode.ResetGroupIntendation;
    }
}
