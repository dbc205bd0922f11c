/*
 * Supplies fixed answers for every LayoutSettings query, so an exporter can extend this abstract
 * class and override only the settings it needs to change. As given here, text is neither wrapped,
 * clipped, underlined nor struck through. Elements auto-size, stay visible and selectable, and
 * keep together, repeat and collapse. HTML, group names, multi-line and compact layout are all
 * off. Spacing and fonts come from shared helpers.
 */
package com.inet.report.graphics;

import com.inet.report.ReportException2;
import com.inet.report.SpacingCalculator;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontKey;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * Default settings for text layout.
 */
public abstract class DefaultLayoutSettings implements LayoutSettings
{

    @Override
    public boolean isTextWrapped()
    {
        return false;
    }

    @Override
    public boolean isAutoSized()
    {
        return true;
    }

    @Override
    public int measureText( int width, boolean borders )
    {
        // The spacing depends only on the element width and the borders flag, so every subclass
        // that keeps this method reserves the same amount.
        return SpacingCalculator.computeSpacing( width, borders );
    }

    @Override
    public boolean isClipped()
    {
        return false;
    }

    @Override
    public BaseFont2 createFontInfo( String fontname, int fontstyle, int size, String script ) throws ReportException2
    {
        // The script argument is ignored, and the font is resolved from name, style and size
        // through the current font context.
        return FontContextProvider.getProvider().getContext().resolveFont( fontname, fontstyle, size, false, true );
    }

    @Override
    public boolean isUnderlined()
    {
        return false;
    }

    @Override
    public boolean isStrikethrough()
    {
        return false;
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public boolean isMultiLine()
    {
        return false;
    }

    @Override
    public boolean isSelectable()
    {
        return true;
    }

    @Override
    public IndentationMode getIndentationMode()
    {
        return IndentationMode.None;
    }

    @Override
    public boolean isKeepTogether()
    {
        return true;
    }

    @Override
    public boolean isRepeatable()
    {
        return true;
    }

    @Override
    public boolean usesGroupNames()
    {
        return false;
    }

    @Override
    public boolean isHtmlEnabled()
    {
        return false;
    }

    @Override
    public int getGroupSpacing( int row, int column, String[] groupStarts, FontKey baseFont )
    {
        // No group spacing is added for any row, column or group start, whatever the base font is.
        return 0;
    }

    @Override
    public @Nonnull FallbackTextWriter getDefaultSpacing() {
        // A new writer is built on each call, which keeps the @Nonnull promise without sharing
        // mutable state between callers.
        return new FallbackTextWriter( false, null, null );
    }

    @Override
    public boolean isCompact()
    {
        return false;
    }

    @Override
    public FontMetrics getFontMetrics( Font font )
    {
        // Returning null tells the caller that no special metrics are needed, so the font's normal
        // metrics apply.
        return null;
    }

    @Override
    public boolean isCollapsible()
    {
        return true;
    }

}
