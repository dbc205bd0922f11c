package com.inet.report.graphics;

import com.inet.report.ReportException2;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontKey;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.annotation.Nonnull;

/**
 * This interface supplies export settings for text items to influence the text layout.
 */
public interface LayoutSettings
{
    /**
     * Indicates how indentation should be treated
     */
    enum IndentationMode
    {
        /**
         * no text indentation
         */
        None,
        /**
         * left text marging
         */
        Pixel,
        /**
         * reset the indentation of groups
         */
        ResetGroupIntendation, 
        /**
         * indentation with text
         */
        Text,
    }

    /**
     * Whether the text is clipped.
     */
    boolean isClipped();

    /**
     * Whether the text should be wrapped.
     */
    boolean isTextWrapped();

    /**
     * Whether a element should stretch the height when the content is bigger.
     */
    boolean isAutoSized();

    /**
     * This method calculates the spacing in pixels that 
     * will be reserved for the text. 
     * @param width with of the text element
     * @param borders use borders for spacing calculation
     * @return the spacing
     */
    int measureText( int width, boolean borders );
    
    /**
     * Creates a new BaseFont2 for a given fontname.
     * @param fontname Ascii encoded font name
     * @param fontstyle Indicates if the font is bold or italic
     * @param size the font size
     * @param script the script
     * @return the font info
     * @throws ReportException2
     */
    BaseFont2 createFontInfo( String fontname, int fontstyle, int size, String script ) throws ReportException2;

    /**
     * Whether underlining is supported.
     */
    boolean isUnderlined();
    
    /**
     * Whether strikethrough is supported.
     */
    boolean isStrikethrough();
    
    /**
     * Whether the visibility is considered.
     */
    boolean isVisible();

    /**
     * @return {@code true} if this exporter should consider multi line settings of the report
     */
    boolean isMultiLine();

    /**
     * Whether the text is selectable.
     */
    boolean isSelectable();

    /**
     * @return indentation mode how the content indentation should be applied.
     */
    @Nonnull IndentationMode getIndentationMode();

    /**
     * @return {@code true} if this exporter should consider the "keep together" option of the report
     */
    boolean isKeepTogether();

    /**
     * @return {@code true} if this exporter should consider the "repeatable" option of the report
     */
    boolean isRepeatable();

    /**
     * @return {@code true} if this {@link LayoutSettings} uses group names
     */
    boolean usesGroupNames();
	
	/**
	 * Whether layout settings should support HTML. If this is not the case all HTML elements should be converted into text.
	 * @return {@code true} if HTML is supported; false if HTML tags should be converted into plain text.
	 */
    boolean isHtmlEnabled();
	
	/**
	 * Calculates the group spacing at the current position.
	 * @param row the row number
	 * @param column the column number
	 * @param groupStarts array of gruppe starts
	 * @param fontInfo the base font
	 * @return the group spacing as number of spaces
	 */
	int getGroupSpacing( int row, int column, String[] groupStarts, FontKey fontInfo );

    /**
     * @return information about how automatic number spacing is done
     */
    @Nonnull FallbackTextWriter getDefaultSpacing();

    /**
     * Whether a compact layout is used.
     */
    boolean isCompact();

    /**
     * Returns the font metrics for a given Font according to this layoutsettings.
     * @param font the font
     * @return the metrics or null if special metrics are not needed
     */
    FontMetrics getFontMetrics( Font font );

    /**
     * Use collapsible area option.
     * @return use collapsible area option
     */
    boolean isCollapsible();
}
