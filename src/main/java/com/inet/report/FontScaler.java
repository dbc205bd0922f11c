/*
 * Finds a font size for a text element by binary search over sizes in twips, from one point up to
 * the element height. The constructor reads width and height once from the bounds element.
 * calculateFontSize tests each trial size with fits, which measures every paragraph with a font
 * created by the engine.
 */
package com.inet.report;

import com.inet.report.font.BaseFont2;

/**
 * Finds the largest font size at which the lines of a text element fit into the bounds of the element, for texts
 * whose size follows their box like the texts of a signature field.
 */
public class FontScaler
{
    private static final String FONT_NAME = "SansSerif";

    private final ReportEngine2<?> engine;

    private final int width;

    private final int height;

    private final int style;

    /**
     * Creates the scaler for the bounds of an element.
     * @param engine the engine that creates the fonts
     * @param bounds the element whose width and height the text must fit into
     * @param style the font style
     */
    public FontScaler( ReportEngine2<?> engine, ReportElement bounds, int style )
    {
        this.engine = engine;
        this.width = bounds.getWidth();
        this.height = bounds.getHeight();
        this.style = style;
    }

    /**
     * Returns the largest font size at which every paragraph of the element fits into one line of the width and all
     * lines fit into the height.
     * @param element the element with the text, a text element with paragraphs; other elements give the height
     * @return the font size in twips, at least 1 point
     * @throws ReportException2 if a font can not be created
     */
    public int calculateFontSize( ReportElement element ) throws ReportException2
    {
        if( !( element instanceof TextElement2 ) )
        {
            // Elements that are not text elements get the full height, but never less than 20
            // twips.
            return Math.max( 20, height );
        }
        TextElement2 text = (TextElement2)element;
        int low = 20;
        // If the height is below 20, high equals low and the loop is skipped, so 20 is returned
        // without a fit test.
        int high = Math.max( low, height );
        while( low < high )
        {
            // Rounding up keeps the loop moving: with low 20 and high 21 the trial is 21, so low
            // or high always changes; with height 300 the first trial is 160.
            int size = ( low + high + 1 ) / 2;
            if( fits( text, size ) )
            {
                low = size;
            }
            else
            {
                high = size - 1;
            }
        }
        return low;
    }

    /**
     * Returns whether the text fits at the given size.
     */
    private boolean fits( TextElement2 text, int size ) throws ReportException2
    {
        int lines = text.getParagraphCount();
        int total = 0;
        for( int p = 0; p < lines; p++ )
        {
            StringBuilder line = new StringBuilder();
            // Null parts and parts without text are skipped; all parts of a paragraph form one
            // line.
            for( BaseFontElement part : text.getParagraph( p ).parts )
            {
                if( part != null && part.text != null )
                {
                    line.append( part.text );
                }
            }
            BaseFont2 font = engine.createField( FONT_NAME, style, size, line.toString() );
            if( font.stringWidth( line.toString() ) > width )
            {
                return false;
            }
            // Each paragraph adds one line height; with no paragraphs the total stays 0, so every
            // size fits and the height is returned.
            total += font.getAscent() + font.getDescent() + font.getLeading();
        }
        return total <= height;
    }
}
