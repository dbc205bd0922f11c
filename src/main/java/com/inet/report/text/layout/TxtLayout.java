/*
 * Snaps report elements to the character raster of a plain text page. The constructor derives the
 * raster from a monospaced font: the width of a space is the column width, and ascent plus descent
 * plus leading is the line height. layoutRows walks each row container and applies type-specific
 * changes: crosstab cleanup and border widths, no text rotation, whole-number line spacing and
 * section bottoms on the raster. It then rounds each element's Y and height to the nearest line
 * and grows the row to cover its lowest element. The private helpers do the rounding and switch
 * off decorations.
 */
package com.inet.report.text.layout;

import com.inet.report.AbstractSection;
import com.inet.report.CellContainer;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabCell;
import com.inet.report.CrosstabGridOptions;
import com.inet.report.CrosstabHeader;
import com.inet.report.CrosstabHeaders;
import com.inet.report.CrosstabSection;
import com.inet.report.GridLineFormat;
import com.inet.report.ParagraphFormat;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.TextElement;
import com.inet.report.TextElement2;
import com.inet.report.TextOrientable;
import com.inet.report.font.FixedWidthFont;
import com.inet.report.graphics.DocumentWriter;

import java.util.ArrayList;

/**
 * This helper class collects methods to adjust the layout - down to character level - for a text renderer.
 */
public class TxtLayout {

    /**
     * Kinds read from cellSizeKinds: a border sized to one character width, one sized to one line
     * height, or one with width zero.
     */
    private static final byte WIDTH_CELL = 0;

    private static final byte HEIGHT_CELL = 1;

    private static final byte NONE = 2;

    /**
     * Border kind for each position in the crosstab's line style array. layoutRows reads entry i
     * for border i, so the order of entries must match the order that getLineStyles returns.
     */
    private static final byte[] cellSizeKinds =
    { WIDTH_CELL, HEIGHT_CELL, HEIGHT_CELL, HEIGHT_CELL, WIDTH_CELL, WIDTH_CELL, WIDTH_CELL, HEIGHT_CELL, HEIGHT_CELL,
            HEIGHT_CELL, WIDTH_CELL, NONE, WIDTH_CELL, HEIGHT_CELL, HEIGHT_CELL, NONE };

    private TxtDocumentWriter writer;

    /**
     * Used to measure the raster and to turn an absolute line spacing into a factor.
     */
    private FixedWidthFont monospacedFont;

    /**
     * Raster sizes in report units. They are fixed by the constructor and used by every rounding
     * step below.
     */
    private int charWidth;

    private int lineHeight;

    /**
     * Constructor, used by TxtDocumentWriter.
     * 
     * @param documentWriter The text document writer this layout will be used for.
     * @throws ReportException2 If the document writer is not a TxtDocumentWriter.
     */
    public TxtLayout( DocumentWriter documentWriter ) throws ReportException2 {
        // The cast below needs a TxtDocumentWriter, so any other writer is rejected with a
        // ReportException2 before any field is set.
        if( !( documentWriter instanceof TxtDocumentWriter ) ) {
            throw new ReportException2( "Not TXTDocumentWriter", 0 );
        }
        writer = (TxtDocumentWriter)documentWriter;
        monospacedFont = (FixedWidthFont)writer.getTableWriter().createFontInfo( "MONOSPACED", 0, 45, "" );
        charWidth = monospacedFont.charWidth( ' ' );
        lineHeight = monospacedFont.getAscent() + monospacedFont.getDescent() + monospacedFont.getLeading();
    }

    /**
     * Snaps the positions and sizes of the elements of the given rows to the character raster of a text document.
     * 
     * @param rows The rows to adjust.
     */
    public final void layoutRows( ArrayList<ReportContainer> rows ) {
        // A null list is accepted and changes nothing.
        if( rows == null ) {
            return;
        }
        // Adding half a line before the integer division makes every snap below round to the
        // nearest line instead of down. With lineHeight 20, a Y of 29 becomes 20 and a Y of 30
        // becomes 40.
        int halfLine = lineHeight / 2;

        int rc = rows.size();
        for( int r = 0; r < rc; r++ ) {
            ReportContainer rowContainer = rows.get( r );

            // maxWrappedBottom tracks the lowest snapped element bottom in this row.
            // moveAtSectionLevel, once a section element sets it, stays set for that element and
            // the rest of the row, and skips their height snapping.
            int maxWrappedBottom = 0;
            boolean moveAtSectionLevel = false;

            // snap elements
            int ec = rowContainer.getElementCount();
            for( int e = 0; e < ec; e++ ) {
                ReportElement element = rowContainer.getElement( e );

                switch( element.getType() ) {
                    case 49: // crosstab
                        CrossTab crossTab = (CrossTab)element;

                        // remove all elements from the section
                        CrosstabSection ctsection = crossTab.getSection2();
                        // getElements returns an array, so elements are removed from the section
                        // while iterating over that array, from the last one to the first.
                        ReportElement[] allCTElements = ctsection.getElements();
                        for( int i = allCTElements.length - 1; i >= 0; i-- ) {
                            ctsection.removeElement( allCTElements[i] );
                        }
                        // Decorations are reset while the panel is disabled, header and cell sizes
                        // are snapped while it is enabled, and it is disabled again at the end.
                        // Keep this sequence when adding steps.
                        ReportElementUtils.setPanelEnabled( crossTab, false );
                        CrosstabGridOptions settings = crossTab.getSettings();
                        settings.setRowHeight( 0 );
                        settings.setColumnWidth( 0 );

                        // Rounds X to the nearest character column. With charWidth 10, an X of 14
                        // becomes 10 and an X of 15 becomes 20.
                        int charPos = ( crossTab.getX() + charWidth / 2 ) / charWidth * charWidth;
                        crossTab.setX( charPos );

                        resetElement( crossTab );
                        GridLineFormat[] borders = crossTab.getLineStyles();
                        // Each border gets a width from its kind. The loop stops at the shorter of
                        // the two arrays, so borders beyond the table keep their width. The
                        // changed array is then written back with setLineStyles.
                        for( int i = 0; i < borders.length && i < cellSizeKinds.length; i++ ) {
                            GridLineFormat border = borders[i];
                            switch( cellSizeKinds[i] ) {
                                case WIDTH_CELL:
                                    border.width = charWidth;
                                    break;
                                case HEIGHT_CELL:
                                    border.width = lineHeight;
                                    break;
                                default:
                                    border.width = 0;
                            }

                        }
                        crossTab.setLineStyles( borders );
                        CrosstabHeaders rows2 = crossTab.getRows();
                        for( int i = 0; i < rows2.size(); i++ ) {
                            CrosstabHeader header = rows2.getHeader( i );
                            resetElement( header.getFieldElement() );
                            resetElement( header.getTextElement() );
                        }
                        CrosstabHeaders columns = crossTab.getColumns();
                        for( int i = 0; i < columns.size(); i++ ) {
                            CrosstabHeader header = columns.getHeader( i );
                            resetElement( header.getFieldElement() );
                            resetElement( header.getTextElement() );
                        }
                        CellContainer cells = crossTab.getCells();
                        for( int i = 0; i < cells.getGroupCount(); i++ ) {
                            CrossTabCell group = cells.getCellGroup( i );
                            int cellCount = group.getCellCount();
                            for( int j = 0; j < cellCount; j++ ) {
                                resetElement( group.getCell( j ) );
                            }
                        }
                        ReportElementUtils.setPanelEnabled( crossTab, true );
                        // adjust again
                        for( int i = rows2.size() - 1; i >= 0; i-- ) {
                            CrosstabHeader header = rows2.getHeader( i );
                            snapElementSize( header.getFieldElement() );
                            if( i == 0 || !rows2.isCollapsed() ) {
                                snapElementSize( header.getTextElement() );
                            }
                        }
                        for( int i = columns.size() - 1; i >= 0; i-- ) {
                            CrosstabHeader header = columns.getHeader( i );
                            snapElementSize( header.getFieldElement() );
                            snapElementSize( header.getTextElement() );
                        }
                        for( int i = 0; i < cells.getGroupCount(); i++ ) {
                            CrossTabCell group = cells.getCellGroup( i );
                            int cellCount = group.getCellCount();
                            for( int j = 0; j < cellCount; j++ ) {
                                snapElementSize( group.getCell( j ) );
                            }
                        }
                        ReportElementUtils.setPanelEnabled( crossTab, false );
                        break;
                    // Casts to TextElement to snap its line spacing, then continues into the next
                    // case to clear rotation and diagonal style, as is done for type 39.
                    case 36: // text element, falls through
                        snapElementWidth( (TextElement)element );
                    case 39:
                        ( (TextOrientable)element ).setTextRotation( 0 );
                        element.setDiagonalStyle( 0 );
                        break;
                    case 35:
                        // Line spacing is snapped for each paragraph, while rotation is cleared
                        // once for the whole element.
                        TextElement2 textElem2 = (TextElement2)element;
                        // disable rotation
                        textElem2.setTextRotation( 0 );
                        for( int i = 0; i < textElem2.getParagraphCount(); i++ ) {
                            ParagraphFormat paragraph = textElem2.getParagraph( i );
                            snapElementWidth( paragraph );
                        }
                        break;
                    case 37:
                    case 38:
                        // adjust size of section
                        AbstractSection section = (AbstractSection)element;
                        // Both section types get their bottom edge rounded to the nearest line. A
                        // section whose parent reference is set and differs from its parent sets
                        // moveAtSectionLevel, which skips the height snap below.
                        int bottomY = ( section.getBottomY() + halfLine ) / lineHeight * lineHeight;
                        section.setBottomY( bottomY );
                        moveAtSectionLevel = section.getParentRef() != null && section.getParent() != section.getParentRef();
                }
                // check snapping of Y position
                int y = element.getY();

                // Y is rounded to the nearest line. Integer division truncates toward zero, so the
                // result is negative only when Y is at or below minus one and a half lines. With
                // lineHeight 20, a Y of -29 becomes 0, while a Y of -30 becomes -20, which is
                // logged and leaves Y unchanged.
                int dy = ( y + halfLine ) / lineHeight * lineHeight;
                if( dy >= 0 ) {
                    element.setY( dy );
                } else {
                    ReportHelper.error( "Element Y < 0: " + dy + " - " + element );
                }
                if( !moveAtSectionLevel ) {
                    // snap the height and keep track of the lowest bottom edge
                    try {
                        // The height is rounded like Y, and the element's snapped bottom feeds
                        // maxWrappedBottom. Any exception from the getter or setter is swallowed
                        // and reported only in debug mode, which leaves that element out of the
                        // row bottom.
                        int height = element.getHeight();
                        int dh = ( height + halfLine ) / lineHeight * lineHeight;
                        element.setHeight( dh );
                        maxWrappedBottom = Math.max( maxWrappedBottom, dy + dh );
                    } catch( Exception ex ) {
                        if( ReportHelper.isDebug() ) {
                            ReportHelper.debug( " calcElementeRaster: " + ex.getMessage() );
                        }
                    }
                }
            }
            // The row keeps its own snapped height unless an element reaches lower. With
            // lineHeight 20, a row height of 50 snaps to 60, and an element at Y 40 with height 40
            // raises it to 80.
            int adjustedHeight = ( rowContainer.getHeight() + halfLine ) / lineHeight * lineHeight;
            rowContainer.setHeight( Math.max( maxWrappedBottom, adjustedHeight ) );
        }
    }

    /**
     * Adjusts line spacing, not width. A factor below one becomes one, and larger factors are
     * floored to whole lines, so 0.8 gives 1 and 2.7 gives 2. When the spacing holds
     * -Double.MAX_VALUE, the factor is taken from getLineSpacingType divided by the monospaced
     * font size.
     */
    private final void snapElementWidth( ParagraphFormat paragraph ) {
        double relSpacing = paragraph.getLineSpacing();
        if( relSpacing == -Double.MAX_VALUE ) {
            relSpacing = (double)paragraph.getLineSpacingType() / monospacedFont.getSize();
        }

        if( relSpacing < 1 ) {
            // set the line spacing to one line
            relSpacing = 1;
        } else {
            // snap line spacing
            relSpacing = Math.floor( relSpacing );
        }
        paragraph.setLineSpacing( relSpacing );
    }

    /**
     * Null is ignored. Clears text rotation where the element supports it, and switches off the
     * fill, shadow, diagonal and the right and left line settings.
     */
    private final void resetElement( ReportElement element ) {
        if( element != null ) {
            // do not allow rotation
            if( element instanceof TextOrientable ) {
                ( (TextOrientable)element ).setTextRotation( 0 );
            }
            element.setRightLineVisible( false );
            element.setRightLineColor( null );
            element.setShadowStyle( 0 );
            element.setFillColor( null );
            element.setFillStyle( 0 );
            element.setPatternColor( null );
            element.setDiagonalStyle( 0 );
            element.setShadowColor( null );
            element.setLeftLineStyle( 0 );
            element.setDiagonalColor( null );
        }
    }

    /**
     * Null is ignored, and a size of zero or less is left as it is. A positive height rounds to
     * the nearest line but never drops below one line. A positive width rounds to the nearest
     * column and can reach zero, for example width 4 with charWidth 10.
     */
    private final void snapElementSize( ReportElement element ) {
        if( element != null ) {
            // make sure size is adjusted
            int height = element.getHeight();
            if( height > 0 ) {
                height = ( height + lineHeight / 2 ) / lineHeight * lineHeight;
                element.setHeight( Math.max( height, lineHeight ) );
            }
            int width = element.getWidth();
            if( width > 0 ) {
                width = ( width + charWidth / 2 ) / charWidth * charWidth;
                element.setWidth( width );
            }
        }
    }
}
