package com.inet.pdfc.plugin.docxparser.view.paragraph;

/**
 * Represents the position in which a paragraph has to be split when the page break inside it.
 */
public class PageBreakPosition
{
    private int elementIndex;

    private int inTextIndex;

    /**
     * Creates a new instance.
     * 
     * @param paragraphElementIndex the index of the {@link TextRun}, {@link Drawing}, .. etc of the {@link Paragraph} in
     *            which the page break happened.
     * @param inElementIndex the index in the element/{@link TextRun} where the page break happened.
     */
    public PageBreakPosition( int paragraphElementIndex, int inElementIndex )
    {
        // Both indices are checked here, so every instance holds non-negative values. Zero means
        // the first element or the first character.
        if( paragraphElementIndex < 0 )
        {
            throw new IllegalArgumentException( "The text break position must not be negative" );
        }
        if( inElementIndex < 0 )
        {
            throw new IllegalArgumentException( "The text break position must be inside the bounds of the current paragraph" );
        }
        this.elementIndex = paragraphElementIndex;
        this.inTextIndex = inElementIndex;
    }

    /**
     * @return the index of the {@link TextRun}, {@link Drawing}, .. etc of the {@link Paragraph} in which the page break
     *         happened.
     */
    public int getChildIndex()
    {
        return elementIndex;
    }

    /**
     * @return the index in the element/{@link TextRun} where the page break happened.
     */
    public int getTextIndex()
    {
        return inTextIndex;
    }

    @Override
    public String toString()
    {
        return "ParagraphPageBreakPosition{" + "elementIndex=" + elementIndex + ", inTextIndex=" + inTextIndex + '}';
    }

    @Override
    public boolean equals( Object o )
    {
        if( !(o instanceof PageBreakPosition) )
        {
            return false;
        }
        PageBreakPosition position = (PageBreakPosition)o;
        // Two positions are equal only when both the element index and the in-text index match.
        return position.elementIndex == elementIndex && position.inTextIndex == inTextIndex;
    }
}
