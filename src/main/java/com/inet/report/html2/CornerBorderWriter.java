package com.inet.report.html2;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;

/**
 * Writes the corner borders of a cell.
 *
 */
public class CornerBorderWriter {

    /** Corner size. */
    private static final int BORDER_SIZE_A = 75;

    /** Corner size. */
    private static final int BORDER_SIZE_B = 75;

    /** Corner size. */
    private static final int BORDER_SIZE_C = 75;

    private HtmlReportWriter renderer;
    /**
     * Creates a new instance.
     *
     * @param renderer owner
     */
    CornerBorderWriter( HtmlReportWriter renderer ) {
        this.renderer = renderer;
    }

    /**
     * Writes the corners for the border depending on the row/column position.
     *
     * @param adornment border definition
     * @param xLeft left position
     * @param yTop top position
     * @param width width
     * @param height height
     * @param rowColumn row and column position of cell
     * @param writer output
     */
    void drawBorder( Adornment adornment, int xLeft, int yTop, int width, int height, int rowColumn, OutputBuffer writer ) {
        // Only positions 5, 6 and 7 draw anything; any other value writes nothing. Case 5 draws a
        // strip along the right edge, shortened at the top by BORDER_SIZE_C. Case 7 also draws a
        // strip along the bottom edge, shifted right by the same amount.
        int color = adornment.getResolvedBorderColor();
        switch( rowColumn ) {
            case 5:
                drawCorner( writer, color, xLeft + width, yTop + BORDER_SIZE_C, BORDER_SIZE_B, height - BORDER_SIZE_C );
                break;
            case 6:
                drawCorner( writer, color, xLeft + width, yTop, BORDER_SIZE_B, height );
                break;
            case 7:
                drawCorner( writer, color, xLeft + width, yTop, BORDER_SIZE_B, height );
                drawCorner( writer, color, xLeft + BORDER_SIZE_C, yTop + height, width, BORDER_SIZE_B );
                break;
        }
    }

    private void drawCorner( OutputBuffer writer, int color, int x, int y, int width, int height ) { // NOSONAR
        int leftWidth = 0;
        int topWidth = 0;
        int rightWidth = 0;
        int bottomWidth = 0;
        int paddingTop = 0;
        String content = ""; // NOSONAR
        String link = null;
        // All border widths and the padding are zero, so the visible line comes only from the
        // inline style built from the colour.
        ElementStyle elementStyle = new ElementStyle( width, height, paddingTop, leftWidth, topWidth, rightWidth, bottomWidth, false );
        ElementKey key = new ElementKey( x, y, elementStyle );
        String keyClass = renderer.getStyleWriter().imageCss( key );
        String class_ = renderer.getStyleWriter().boxCss( elementStyle );
        Adornment cornerBorder = new Adornment( 0x7f000000 | color );
        String inlineStyle = renderer.getStyleWriter().toCss( cornerBorder );
        renderer.openLocation( keyClass, class_, inlineStyle, content, writer, link ); // NOSONAR
        // The element has neither content nor a link, so it is closed right after it is opened.
        writer.writeRaw( "</div></div>" );
        HtmlExporter.writeNewLine( writer );
    }
}
