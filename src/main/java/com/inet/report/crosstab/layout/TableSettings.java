package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;
import com.inet.report.graphics.Adornment;

/**
 * Cross-tab properties are collected here.
 */
public class TableSettings
{
    /**
     * Width of a cell.
     */
    static final int DEFAULT_WIDTH = 100;

    /**
     * Height of a cell.
     */
    static final int DEFAULT_HEIGHT = 100;

    /**
     * The style source.
     */
    private Adornment styleSource;

    /**
     * Tooltip for annotation.
     */
    private String tooltip;

    /**
     * Help text.
     */
    private String helpText;

    /**
     * All-dimensions swapped.
     */
    private boolean transposed;

    /**
     * A map to all styles.
     */
    private GridLineFormat[] borderStyles;

    // Tables parameters

    /**
     * True for print grid
     */
    private boolean showGrid;

    /**
     * If true then the cross-tab should be reduced if necessary.
     */
    private boolean fitToPage;

    /**
     * If true, the autosize option is selected.
     */
    private boolean autoSize;

    /**
     * If true, the cell should not be split.
     */
    private boolean keepTogether;

    /**
     * If true, the text in a cell should be wrapped.
     */
    private boolean wrapText;

    /**
     * Visibility of the cross-tab.
     */
    private boolean visible;

    /**
     * Indent level.
     */
    private int indentLevel;

    // Print parameter

    /**
     * Top margin.
     */
    private int topMargin;

    /**
     * Left margin.
     */
    private int leftMargin;

    /**
     * Print row
     */
    private boolean printHeaders;

    /**
     * Print column
     */
    private boolean printFooters;

    /**
     * Hides the crosstab.
     */
    private boolean hidden;

    /**
     * the maximum depth that is shown inside a crosstab.
     */
    private int maxDepth;

    // Data parameters

    /**
     * Indicates whether the content is sorted.
     */
    private boolean sorted;

    /**
     * Indicates whether the content is filtered.
     */
    private boolean filtered;

    /**
     * Indicates whether the content is enabled.
     */
    private boolean enabled;

    /**
     * Indicates whether or not this element is selected.
     */
    private boolean selected;

    /**
     * @return Returns the topMargin.
     */
    int getTopMargin()
    {
        // Getters are package-private and setters public: values are set from outside and read
        // within this package.
        return topMargin;
    }

    /**
     * @param topMargin The topMargin to set.
     */
    public void setTopMargin( int topMargin )
    {
        this.topMargin = topMargin;
    }

    /**
     * @return Returns the leftMargin.
     */
    int getLeftMargin()
    {
        return leftMargin;
    }

    /**
     * @param leftMargin The leftMargin to set.
     */
    public void setLeftMargin( int leftMargin )
    {
        this.leftMargin = leftMargin;
    }

    /**
     * @return Returns the showGrid.
     */
    boolean isShowGrid()
    {
        return showGrid;
    }

    /**
     * @param showGrid The showGrid to set.
     */
    public void setShowGrid( boolean showGrid )
    {
        this.showGrid = showGrid;
    }

    /**
     * @return Returns the fitToPage.
     */
    boolean isFitToPage()
    {
        return fitToPage;
    }

    /**
     * @param fitToPage The fitToPage to set.
     */
    public void setFitToPage( boolean fitToPage )
    {
        this.fitToPage = fitToPage;
    }

    /**
     * @return Returns the visible.
     */
    boolean isVisible()
    {
        return visible;
    }

    /**
     * @param visible The visible to set.
     */
    public void setVisible( boolean visible )
    {
        this.visible = visible;
    }

    /**
     * @return Returns the indentLevel.
     */
    int getIndentLevel()
    {
        return indentLevel;
    }

    /**
     * @param indentLevel The indentLevel to set.
     */
    public void setIndentLevel( int indentLevel )
    {
        this.indentLevel = indentLevel;
    }

    /**
     * @return Returns the wrapText.
     */
    boolean isWrapText()
    {
        return wrapText;
    }

    /**
     * @param wrapText The wrapText to set.
     */
    public void setWrapText( boolean wrapText )
    {
        this.wrapText = wrapText;
    }

    /**
     * @return Returns the autoSize.
     */
    boolean isAutoSize()
    {
        return autoSize;
    }

    /**
     * @param autoSize The autoSize to set.
     */
    public void setAutoSize( boolean autoSize )
    {
        this.autoSize = autoSize;
    }

    /**
     * Sets the border styles array. A border without style takes the
     * style of its counterpart.
     *
     * @param styles the array of GridLineFormat
     */
    public void setBorderStyles( GridLineFormat[]styles )
    {
        // The array is stored, not copied, and its entries are changed in place, so the caller
        // sees the filled styles. Every entry must be non-null.
        this.borderStyles = styles;
        for( int i = 0; i < styles.length; i++ )
        {
            final GridLineFormat edge = styles[i];
            if( edge.style != 0 )
            {
                continue;
            }
            int kindIndex;

            // Indices come in pairs: 1-13, 2-9, 3-14, 5-10, 6-12 and 11-15. An entry without a
            // style takes the style and width of its partner, and the partner index must exist in
            // the array. Other indices are never filled.
            switch( i )
            {
                case 1:
                    kindIndex = 13;
                    break;

                case 2:
                    kindIndex = 9;
                    break;

                case 3:
                    kindIndex = 14;
                    break;

                case 5:
                    kindIndex = 10;
                    break;

                case 6:
                    kindIndex = 12;
                    break;

                case 9:
                    kindIndex = 2;
                    break;

                case 10:
                    kindIndex = 5;
                    break;

                case 11:
                    kindIndex = 15;
                    break;

                case 12:
                    kindIndex = 6;
                    break;

                case 13:
                    kindIndex = 1;
                    break;

                case 14:
                    kindIndex = 3;
                    break;

                case 15:
                    kindIndex = 11;
                    break;

                default:
                    continue;
            }

            final GridLineFormat fill = styles[kindIndex];

            // Nothing is copied when the partner has no style either. A filled partner is skipped
            // later, so the order of the loop does not matter. The color is set to -1 instead of
            // being copied.
            if( fill.style != 0 )
            {
                edge.color = -1;
                edge.style = fill.style;
                edge.width = fill.width;
            }
        }
    }

    /**
     * @return array of GridLineFormat
     */
    GridLineFormat[] getBorderStyles()
    {
        return borderStyles;
    }

    /**
     * @return Returns the tooltip displayed for the table.
     */
    String getTooltip()
    {
        return tooltip;
    }

    /**
     * @param tooltip
     *            The tooltip to set.
     */
    public void setTooltip( String tooltip )
    {
        this.tooltip = tooltip;
    }

    /**
     * @return Returns the helpText displayed for the table.
     */
    String getHelpText()
    {
        return helpText;
    }

    /**
     * @param helpText
     *            The helpText to set.
     */
    public void setHelpText( String helpText )
    {
        this.helpText = helpText;
    }

    /**
     * Sets if the axis are transposed.
     *
     * @param transposed
     *            True  if axes are transposed.
     */
    public void setTransposed( boolean transposed )
    {
        this.transposed = transposed;
    }

    /**
     * @return Returns if axes are transposed.
     */
    boolean isTransposed()
    {
        return transposed;
    }

    /**
     * @param keepTogether the keep-together flag to set.
     */
    public void setKeepTogether( boolean keepTogether )
    {
        this.keepTogether = keepTogether;
    }

    /**
     * @return Returns the keepTogether.
     */
    boolean isKeepTogether()
    {
        return keepTogether;
    }

    /**
     * @return Returns the styleSource.
     */
    public Adornment getStyleSource()
    {
        return styleSource;
    }

    /**
     * @param styleSource
     *            The styleSource to set.
     */
    public void setStyleSource( Adornment styleSource )
    {
        this.styleSource = styleSource;
    }

    /**
     * @param printHeaders
     *            The printHeaders to set.
     */
    public void setPrintHeaders( boolean printHeaders )
    {
        this.printHeaders = printHeaders;
    }

    /**
     * @return Returns the printHeaders.
     */
    boolean isPrintHeaders()
    {
        return printHeaders;
    }

    /**
     * @param printFooters
     *            The printFooters to set.
     */
    public void setPrintFooters( boolean printFooters )
    {
        this.printFooters = printFooters;
    }

    /**
     * @return Returns the printFooters.
     */
    boolean isPrintFooters()
    {
        return printFooters;
    }

    /**
     * @param hidden The hidden flag to set.
     */
    public void setHidden( boolean hidden )
    {
        this.hidden = hidden;
    }

    /**
     * @return hidden
     */
    boolean isHidden()
    {
        return hidden;
    }

    /**
     * @param value
     *            The maxDepth to set.
     */
    public void setMaxDepth( int value )
    {
        this.maxDepth = value;
    }

    /**
     * @return Returns the maxDepth.
     */
    int getMaxDepth()
    {
        return maxDepth;
    }

    /**
     * @param sorted
     *            The sorted to set.
     */
    public void setSorted( boolean sorted )
    {
        this.sorted = sorted;
    }

    /**
     * @return Returns the sorted.
     */
    boolean isSorted()
    {
        return sorted;
    }

    /**
     * @param filtered
     *            The filtered to set.
     */
    public void setFiltered( boolean filtered )
    {
        this.filtered = filtered;
    }

    /**
     * @return Returns the filtered.
     */
    boolean isFiltered()
    {
        return filtered;
    }

    /**
     * @param enabled
     *            The enabled to set.
     */
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    /**
     * @return Returns the enabled.
     */
    boolean isEnabled()
    {
        return enabled;
    }

    /**
     * @param selected
     *            The selected to set.
     */
    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }

    /**
     * @return Returns the selected.
     */
    boolean isSelected()
    {
        return selected;
    }
}
