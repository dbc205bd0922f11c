package com.inet.report.html.render2;

import com.inet.report.AbstractSection;
import com.inet.report.CellLineFormat;
import com.inet.report.ChartGroup;
import com.inet.report.LineElement;
import com.inet.report.LineLayouter;
import com.inet.report.ReportBase;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException2;
import com.inet.report.RichTextLayouter;
import com.inet.report.TextOrientable;
import com.inet.report.TextPropertyUtil;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.ShapeRenderer;
import com.inet.report.layout.element.BaseCell;
import com.inet.report.layout.element.ElementState;
import com.inet.report.layout.element.FormatCache;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TextChunk;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.Position;

/**
 * This is a layout collector for a page. It's used in order to collect the whole contents of page and then reorganize
 * it.<br>
 * The page begins with the contents, that are divided in lines. This container also handles overlapping lines.<br>
 */
class LineLayout extends PaintSink {

    /**
     * Receives the reorganized page. It also supplies the default style for painters.
     */
    private final HtmlPageRenderer target;
    /**
     * Kept sorted ascending by getOffset (the bottom y of a line), because binarySearchOffset
     * depends on that order. Every insert uses the position the search returns.
     */
    private final ArrayList<LineEntry> lines = new ArrayList<LineEntry>();

    private final RichTextLayouter wrapper;

    private OperationStack output;
    /**
     * Size of output when the current row began. beginGroup truncates back to it, and beginLayer
     * only moves tables at or after it.
     */
    private int startIndex;
    private int cellLeft;
    private int cellRight;
    private int tabX;
    private int alignment;
    private int lineOffset;
    private int lineHeight;
    private BaseFont2 font;
    private int offsetX;
    private int offsetY;
    private boolean positioned;
    /**
     * True between endLayer and beginLayer. While set, chunks and images go straight into output
     * and are not collected into lines.
     */
    private boolean deferring;

    private LineEntry currentLine;
    /**
     * Count of list begin chunks not yet closed in currentLine. The line is finished when this
     * returns to zero.
     */
    private int nestingDepth;

    /**
     * Used when no line height is known yet, and as the assumed height of images and painters.
     */
    private static final int DEFAULT_HEIGHT = 240;

    /**
     * Create container for all lines of a page.
     *
     * @param target the target where the contents should be added after it is reorganized.
     */
    LineLayout( HtmlPageRenderer target ) {
        this.target = target;
        wrapper = RichTextLayouter.createWithWriter( target, new LineLayouter( false, false ) );

        // Rotation and glyph orientation are cleared on every element before any layout takes
        // place.
        visitBands( target );
    }

    private static void visitBands( ReportBase report ) {
        // Each entry is cast to ReportContainer, so a report element of any other kind throws
        // ClassCastException.
        ArrayList<?> reportElements = report.getReportElements();
        int size = reportElements.size();
        for( int i = 0; i < size; i++ ) {
            resetElements( (ReportContainer)reportElements.get( i ) );
        }
    }

    private static void resetElements( ReportContainer container ) {
        for( int i = 0, size = container.getElementCount(); i < size; i++ ) {
            ReportElement re = container.getElement( i );
            if( re instanceof TextOrientable ) {
                TextOrientable to = (TextOrientable)re;
                to.setTextRotation( 0 );
                to.setTextRotationProperty( null );
                to.setGlyphOrientation( 0 );
                to.setGlyphOrientationProperty( null );
            }
            switch( re.getType() ) {
                // Elements of type 39 are ChartGroups that carry their own report, so its bands
                // are reset recursively as well.
                case 39:
                    ChartGroup cg = (ChartGroup)re;
                    ReportBase report = ReportEnvironment.getReportRoot( cg.getReportContext() );
                    visitBands( report );
                    break;
                default:
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    void applyStyle( @Nonnull OperationStack output ) {
        this.output = output;
    }

    @Override
    void beginPaint() {
        // do nothing
    }

    @Override
    void drawItem( RowState border ) {
        // do nothing
    }

    @Override
    void drawItemBorder( RowState border ) {
        // do nothing
    }

    @Override
    void drawBand( int x, int y, int width ) {
        // do nothing
    }

    @Override
    void endBand() {
        // do nothing
    }

    @Override
    void beginGroup() {
        // Drops everything written to output since the last drawRow.
        output.truncate( startIndex );
    }

    @Override
    void endGroup() {
        // do nothing
    }

    @Override
    void drawRow( SectionLayout border, int cellPadding ) {
        startIndex = output.size();
    }

    @Override
    void drawCell( SectionLayout border, int width, int cellPadding ) {
        // do nothing
    }

    @Override
    void drawRowBorder( SectionLayout border, int cellPadding ) {
        // A list line still open when the row ends is finished before the lines are flushed.
        if( currentLine != null ) {
            currentLine.finishLine();
            currentLine = null;
        }
        // In positioned mode the lines are kept for a later row, and only the padding moves the y
        // offset.
        if( positioned ) {
            offsetY += cellPadding;
        } else {
            for( int li = 0; li < lines.size(); li++ ) {
                LineEntry line = lines.get( li );
                int height = line.getHeight();

                // Gap between the bottom of the previously written line and the top of this one,
                // turned into blank lines.
                addSpacing( line.getY() - lineOffset, height, line.getFont() );

                line.flushItems( output );

                for( SegmentEntry se : line.getSegments() ) {
                    output.add( se );
                    ArrayList<ElementEntry> els = se.getElements();
                    output.addAll( els );
                }
                output.add( EndBandMarker.INSTANCE );

                // The bottom of this line becomes the reference for the next gap.
                lineOffset = line.getOffset();
            }
            // Padding reduces the next row's first gap.
            lineOffset -= cellPadding;
            lines.clear();
        }
    }

    /**
     * Add some blank spaces into the stack if necessary.
     *
     * @param space The absolute height of the space
     * @param height The band height
     * @param baseFont the font that is used in the next line
     */
    private void addSpacing( int space, int height, BaseFont2 baseFont ) {
        // On the first call lineHeight is still 0, so 240 is used instead.
        if( lineHeight <= 0 ) {
            lineHeight = DEFAULT_HEIGHT;
        }

        int spacing = Math.min( height, lineHeight );

        if( baseFont == null ) {
            // Without a line font, the last used font is taken. If there is none, fallback metrics
            // sized from spacing are used.
            baseFont = (font != null) ? font : new FallbackFontMetrics( spacing );
        }

        int fontHeight = baseFont.getAscent() + baseFont.getDescent() + baseFont.getLeading();
        // The smaller of the two font heights wins, so gaps are filled in the finer step.
        if( font != null ) {
            int height2 = font.getAscent() + font.getDescent() + font.getLeading();
            if( height2 < fontHeight ) {
                fontHeight = height2;
                baseFont = font;
            }
        }
        // computes the necessary spacing by the band height and the next font
        while( space > fontHeight / 2 ) {
            // A blank line is an empty text chunk followed by an end marker.
            output.add( new ElementEntry( new TextChunk( "", new FontKey( baseFont, 0, 0 ) ), 0, 0, 0 ) );
            output.add( EndBandMarker.INSTANCE );
            space -= fontHeight;
        }
        // Remembered for the next call: the band height caps the next spacing, and the font is the
        // fallback.
        lineHeight = height;
        font = baseFont;
    }

    @Override
    void endLayer() {
        deferring = true;
    }

    @Override
    void beginLayer() {
        deferring = false;

        // Always takes the last StartTable that is still in the current row. That table and
        // everything after it are moved into one special line, and output is truncated to the
        // table. Working backwards keeps the indexes of earlier tables valid.
        for( int ti = output.lastIndexOf( StartTable.class ); ti >= startIndex; ti = output.lastIndexOf( StartTable.class ) ) {
            StartTable st = (StartTable)output.get( ti );
            int offset = st.getY();
            int height = 0;
            for( int rh : st.getRowHeights() ) {
                height += rh;
            }

            // The line bottom is the table top plus the sum of the row heights. For example, y
            // 1000 with rows 200 and 300 gives offset 1500 and height 500, so the line top is
            // 1000.
            LineEntry line = startLine( offset + height, height );
            // The position now comes from the line, so the table's own y is zeroed.
            st.setY( 0 );

            for( int i = ti; i < output.size(); i++ ) {
                line.addItem( output.get( i ) );
            }
            output.truncate( ti );
        }
    }

    @Override
    void drawBox( int left, int top, int width,
                  int height,
                  AbstractSection section,
                  boolean roundRectangle ) {
        // do nothing
    }

    @Override
    void drawFrame( @Nonnull ElementState section, int height,
                    int x, int y, int width,
                    @Nonnull AbstractSection absSection ) throws ReportException2 {
        // do nothing
    }

    @Override
    void drawShape( int left, int top, int width,
                    int height,
                    @Nonnull LineElement shape,
                    boolean roundRectangle ) {
        // do nothing
    }

    /** {@inheritDoc} */
    @Override
    void drawText( ChartGroup cg ) {
        // All following coordinates are shifted by the chart position. Rows no longer flush their
        // lines while this is in effect.
        offsetX = cg.getX();
        offsetY = cg.getY();
        positioned = true;
    }

    @Override
    void setOffset( int yPos ) {
        // Clears the chart shift, as endPage does.
        offsetY = 0;
        offsetX = 0;
        positioned = false;
    }

    @Override
    void endPage() {
        offsetY = 0;
        offsetX = 0;
        positioned = false;
    }

    @Override
    int drawTable( BaseCell<? extends ReportElement> baseCell, int width, CellCommand cmd ) throws ReportException2 {
        // A new cell closes any open list line first.
        if( currentLine != null ) {
            currentLine.finishLine();
            currentLine = null;
        }

        if( cmd != null ) {
            output.add( cmd );
        }

        ReportElement re = baseCell.getCell();
        int handled = wrapper.layoutElement( re, width, true );
        if( handled > 0 ) {
            cellLeft = re.getX();
            cellRight = cellLeft + re.getWidth();
            int size = output.size();
            wrapper.writeText( re );
            // Only when writeText added exactly one entry, and that entry is a GraphicsCommand, is
            // it moved into a line.
            LayoutElement element = (size == output.size() - 1) ?  output.get( size ) : null;
            if( element instanceof GraphicsCommand) {
                drawPainted( (GraphicsCommand)element, re, handled );
            }
        }

        if( cmd != null ) {
            output.add( EndCell.INSTANCE );
        }

        return handled;
    }

    @Override
    int drawSection( FormatCache section, int height, CellCommand cmd ) throws ReportException2 {
        return drawTable( section, height, cmd );
    }

    @Override
    void drawPainted( @Nonnull GraphicsCommand painter, @Nonnull ReportElement re, int height ) {
        // create the style for the painter
        Adornment adornment = target.buildDefaultStyle( (CellLineFormat)re );

        int textRotation;
        if( re instanceof TextOrientable ) {
            textRotation = TextPropertyUtil.computeTextRotation( (TextOrientable)re );
        } else {
            textRotation = 0;
        }

        // The line is matched by the element's y with the default height. The painter y becomes
        // relative to the line top.
        LineEntry line = findOrCreateLine( re.getY(), DEFAULT_HEIGHT );
        painter.reset( re.getX() + offsetX, re.getY() - line.getY() + offsetY, re.getWidth(), height, adornment, textRotation, null,
                null );
        // Requires that the painter is the last entry in output, as it is when drawTable calls
        // this.
        output.remove( output.size() - 1 ); // Do not draw the painter within the table, as it will be drawn with the line
        line.addItem( painter );
    }

    @Override
    void drawImageBlock( Chunk2 chunk, int elementWidth, int elementHeight, int imageAlignment ) {
        if( deferring ) {
            // elementWidth and elementHeight are used as the x and y position of the chunk.
            output.add( new ElementEntry( chunk, elementWidth + offsetX, elementHeight + offsetY, imageAlignment ) );
            return;
        }

        switch( chunk.getChunkType() ) {
            case 1:
                // Text inside an open list line belongs to that line.
                if( currentLine != null ) {
                    currentLine.addItem( new ElementEntry( chunk, elementWidth + offsetX, elementHeight + offsetY, imageAlignment ) );
                    break;
                }

                TextChunk textChunk = (TextChunk)chunk;
                BaseFont2 font = textChunk.getFont();

                int textHeight = font.getAscent() + font.getDescent() + font.getLeading();

                // elementHeight is the text's y, and the line is matched using the font height,
                // which is ascent plus descent plus leading.
                LineEntry line = findOrCreateLine( elementHeight, textHeight );
                line.updateFont( textHeight, font );

                // One segment per tab stop. Text at an existing tabX joins that segment.
                SegmentEntry segment = line.getOrCreateSegment( tabX, alignment );
                segment.addElement( new ElementEntry( textChunk, elementWidth + offsetX, elementHeight + offsetY, imageAlignment ) );

                break;
            case 2:
                if( currentLine != null ) {
                    // Inside a list, a type 2 chunk becomes a block end.
                    currentLine.addItem( EndBandMarker.INSTANCE );
                    break;
                }
                alignment = imageAlignment;
                // Alignments 0, 1 and 4 use the left cell edge, 2 the centre and 3 the right edge.
                // For example, with cellLeft 100, cellRight 500 and no offset, the centre tab is
                // at 300. Any other value keeps the previous tabX.
                switch( imageAlignment ) {
                    case 0:
                    case 1:
                    case 4:
                        tabX = cellLeft + offsetX;
                        break;
                    case 2:
                        tabX = (cellLeft + cellRight) / 2 + offsetX;
                        break;
                    case 3:
                        tabX = cellRight + offsetX;
                        break;
                }
                break;
            default:
                if( currentLine == null ) {
                    // Chunks of other types are dropped unless a list line is open or the chunk is
                    // a list chunk (type 4) that starts one.
                    if( chunk.getChunkType() != 4 ) {
                        return;
                    }
                    // The line height is capped by the last band height, or by 240 when none is
                    // known yet.
                    currentLine = startLine( elementHeight, Math.min( elementHeight, lineHeight <= 0 ? DEFAULT_HEIGHT : lineHeight ) );
                    currentLine.addItem( new SegmentEntry( elementWidth + offsetX, imageAlignment ) );
                }

                currentLine.addItem( new ElementEntry( chunk, elementWidth + offsetX, elementHeight + offsetY, imageAlignment ) );
                // List begins and ends must balance. An extra end drives the depth below zero, and
                // the line then stays open.
                if( chunk.getChunkType() == 4 ) {
                    if( ((ListChunk)chunk).isBeginning() ) {
                        nestingDepth++;
                    } else {
                        nestingDepth--;
                        if( nestingDepth == 0 ) {
                            currentLine.finishLine();
                            currentLine = null;
                        }
                    }
                }
        }
    }

    @Override
    void drawImage( Image d3dImage,
                    byte[] data,
                    String suggestedName,
                    HashMap<String, byte[]> contentMap,
                    Rectangle imageBounds,
                    Rectangle targetBounds,
                    Adornment adornment,
                    String altText, String bookmarkId ) {
        ImageDrawCommand cmd = new ImageDrawCommand( d3dImage, data, suggestedName, contentMap, imageBounds, targetBounds, adornment, altText, bookmarkId );
        if( deferring ) {
            output.add( cmd );
        } else {
            // find or create the line that takes the image
            LineEntry line = findOrCreateLine( targetBounds.y + DEFAULT_HEIGHT, DEFAULT_HEIGHT );
            // Changes the caller's bounds in place. Their y becomes relative to the line top.
            targetBounds.x += offsetX;
            targetBounds.y -= line.getY() - offsetY;
            if( imageBounds != targetBounds ) {
                imageBounds.x += offsetX;
                imageBounds.y -= line.getY() - offsetY;
            }
            line.addItem( cmd );
        }
    }

    @Override
    GraphicsCommand createPainter( int x, int y, int height, int width, Adornment adornment, Painter painter, String altText, String bookmarkId ) {
        // Same placement rule as for images: the top plus the default height is taken as the
        // bottom.
        LineEntry line = findOrCreateLine( y + DEFAULT_HEIGHT, DEFAULT_HEIGHT );
        y = y - (line.getY() - offsetY);
        GraphicsCommand pi = new GraphicsCommand( x + offsetX, y, height, width, adornment, painter, altText, bookmarkId );
        line.addItem( pi );
        return pi;
    }

    /**
     * Begin a line on the full height of the requested section. This is used for images and other non regular layout.
     *
     * @param offset the offset of the line
     * @param height the height of the line
     * @return the line entry
     */
    LineEntry startLine( int offset, int height ) {
        // Converted to an absolute offset. A new line is always inserted, even when a line with
        // the same offset already exists.
        offset += this.offsetY;
        int index = LineLayout.binarySearchOffset( lines, offset );
        if( index < 0 ) {
            index = -index - 1;
        }
        LineEntry line = new LineEntry( offset, height );
        // Special lines are never reused through overlap. An exact offset match in
        // findOrCreateLine still returns them.
        line.markSpecial();
        lines.add( index, line );
        return line;
    }

    /**
     * Get the line at the absolute offset, or create it.
     *
     * @param charOffset offset of a char
     * @param charHeight height of a char
     */
    @Nonnull
    LineEntry findOrCreateLine( int charOffset, int charHeight ) {
        int offset = charOffset + this.offsetY;
        int index = LineLayout.binarySearchOffset( lines, offset );
        // An exact bottom match is reused, whatever its overlap.
        if( index >= 0 ) {
            return lines.get( index );
        }
        LineEntry le;
        index = -index - 1; // insert position
        // Use a neighbor line if it overlaps enough
        LineEntry right = null;
        float overlapRight = 0;
        if( index < lines.size() ) {
            right = lines.get( index );
            overlapRight = right.overlapRatio( offset, charHeight );
        }
        LineEntry left = null;
        float overlapLeft = 0;
        if( index > 0 && index <= lines.size() ) {
            left = lines.get( index - 1 );
            overlapLeft = left.overlapRatio( offset, charHeight );
        }
        // A neighbour is reused only if more than half of the character height overlaps it, and
        // the right neighbour is checked first. For example, a line spanning 760..1000 and a char
        // spanning 860..1100 overlap by 140/240, which is about 0.58, so the line is reused.
        if( overlapRight > 0.5f ) {
            le = right;
        } else if( overlapLeft > 0.5f ) {
            le = left;
        } else {
            // Throws if charHeight is not positive.
            le = new LineEntry( offset, charHeight );
            lines.add( index, le );
        }
        return le;
    }

    /**
     * Same contract as Collections.binarySearch. It returns the index of a match, or -(insertion
     * point) - 1. The list must be sorted ascending by offset, and with duplicates any matching
     * index may be returned.
     */
    static final int binarySearchOffset( List<? extends Position> list, int offset ) {
        int low = 0;
        int high = list.size() - 1;
        while( low <= high ) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows.
            int mid = (low + high) >>> 1;
            Position pos = list.get( mid );
            int midVal = pos.getOffset();
            if( midVal < offset ) {
                low = mid + 1;
            } else if( midVal > offset ) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);  // key not found.
    }

    /**
     * The offset is x, so entries sort horizontally. The y is used when a list line is finished.
     */
    static class ElementEntry extends LayoutCommand implements Position {
        private Chunk2 element;
        private int x;
        private int y;
        private int alignment;

        /**
         * Content entry on the line with an offset.
         *
         * @param element element
         * @param x the absolute offset of the element
         * @param y the absolute offset of the element
         * @param alignment the alignment of the element
         */
        ElementEntry( @Nonnull Chunk2 element, int x, int y, int alignment ) {
            this.element = element;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        /** {@inheritDoc} */
        @Override
        public int getOffset() { return x; }

        Chunk2 getElement() { return element; }

        @Override
        void apply( @Nonnull ShapeRenderer g ) throws ReportException2 {
            g.drawText( element, alignment );
        }

        public int getY() {
            return y;
        }
    }

    /**
     * Emits a move to its tab stop. drawRowBorder writes its elements directly after it.
     */
    static class SegmentEntry extends LayoutCommand implements Position {
        private int x;
        private int alignment;
        private ArrayList<ElementEntry> elements = new ArrayList<ElementEntry>();

        SegmentEntry( int x, int alignment ) {
            this.x = x;
            this.alignment = alignment;
        }

        @Override
        public int getOffset() {
            return x;
        }

        @Override
        void apply( @Nonnull ShapeRenderer g ) throws ReportException2 {
            g.moveTo( x, alignment );
        }

        void addElement( ElementEntry element ) {
            elements.add( element );
        }

        ArrayList<ElementEntry> getElements() {
            return elements;
        }
    }

    /**
     * The offset is the bottom y, and getY returns the top (y - height).
     */
    static class LineEntry implements Position {
        private int y;
        private int height;
        private ArrayList<SegmentEntry> segments = new ArrayList<SegmentEntry>();
        private ArrayList<LayoutElement> items;
        private BaseFont2 font;
        private boolean special;

        LineEntry( int y, int height ) {
            this.y = y;
            this.height = height;
            // A height of zero or less is rejected, so every line spans at least one unit.
            if( height <= 0 ) {
                throw new IllegalStateException( "height: " + height );
            }
        }

        /**
         * Set the font of the line. The biggest font is used.
         *
         * @param lineHeight the min line height for the font
         * @param font the font of the line
         */
        void updateFont( int lineHeight, @Nonnull BaseFont2 font ) {
            // The first font is always taken. After that, only a taller font replaces it, and a
            // tie keeps the earlier font.
            if( this.font == null || lineHeight > height ) {
                this.font = font;
                height = lineHeight;
            }
        }

        /**
         * Returns the font.
         *
         * @return the font
         */
        @Nullable
        BaseFont2 getFont() {
            return font;
        }

        /**
         * Add item into the line.
         *
         * @param layoutElement item to add
         */
        void addItem( @Nonnull LayoutElement layoutElement ) {
            if( items == null ) {
                items = new ArrayList<LayoutElement>();
            }
            items.add( layoutElement );
        }

        /**
         * In the rendering phase all entries are stored in the command stack.
         *
         * @param output add the item to
         */
        void flushItems( OperationStack output ) {
            if( items != null ) {
                output.addAll( items );
            }
        }

        /** Find the correct font height. */
        void finishLine() {
            int newHeight = 0;
            // Requires at least one addItem call before this, because items is null until then.
            for( LayoutElement layoutElement : items ) {
                if( layoutElement instanceof ElementEntry ) {
                    ElementEntry ee = (ElementEntry)layoutElement;
                    if( font == null && ee.getElement().getChunkType() == 1 ) {
                        font = ((TextChunk)ee.getElement()).getFont();
                    }
                    // The y of the last ElementEntry becomes the new bottom. If there is no
                    // ElementEntry, the bottom becomes 0.
                    newHeight = ee.getY();
                }
            }
            int newFontHeight = font != null ? font.getAscent() + font.getDescent() + font.getLeading() : DEFAULT_HEIGHT;
            // For example, bottom 1000, last entry at 1600 and font height 240 give height 840 and
            // bottom 1600.
            height = newHeight - y + newFontHeight;
            y = newHeight;
        }

        /**
         * The ratio between the height of the line and the the current position. If the line is fixed it always return
         * <code>0</code>
         * @param offest The offest of the line
         * @param height the height of the line
         * @return the ratio between the height of the line and the the current position
         */
        float overlapRatio( int offest, int height ) {
            if( special ) {
                return 0;
            }
            // Overlap of the span offest-height..offest with this line, divided by the given
            // height. Spans that only touch give 0.
            int maxOffset = Math.max( offest - height, this.y - this.height );
            int minOffset = Math.min( offest, this.y );
            int overlap = minOffset - maxOffset;
            return overlap >= 0 ? (float)overlap / height : 0;
        }

        /**
         * Mark line as line that should not be overwritten by text.
         */
        public void markSpecial() {
            special = true;
        }

        /**
         * Returns the segments of the line.
         *
         * @return the segments
         */
        public ArrayList<SegmentEntry> getSegments() {
            return segments;
        }

        /**
         * Finds the segment or create a new one, that match the requested tab stop.
         * @param x the position of the tab stop
         * @param align the requested alignment
         *
         * @return the segment
         */
        SegmentEntry getOrCreateSegment( int x, int align ) {
            // Segments stay sorted by x. An existing segment keeps its first alignment.
            int index = LineLayout.binarySearchOffset( segments, x );
            if( index >= 0 ) {
                return segments.get( index );
            }
            SegmentEntry segment = new SegmentEntry( x, align );
            segments.add( -index - 1, segment );
            return segment;
        }

        @Override
        public int getOffset() {
            return y;
        }

        public int getY() {
            return y - height;
        }

        public int getHeight() {
            return height;
        }
    }

    static class EndBandMarker extends LayoutCommand {
        /**
         * Stateless and shared, so the same instance may appear many times in output.
         */
        static final EndBandMarker INSTANCE = new EndBandMarker();

        @Override
        void apply( @Nonnull ShapeRenderer g ) throws ReportException2 {
            g.endBlock();
        }
    }

    /**
     * Zero-width metrics whose height comes from the ascent alone. They are only used to size
     * blank lines.
     */
    static class FallbackFontMetrics extends BaseFont2 {
        FallbackFontMetrics( int height ) {
            super( "SansSerif", 0, height );
        }

        @Override
        public int measureComplex( String s ) {
            return 0;
        }

        @Override
        public int charWidth( char ch ) {
            return 0;
        }

        @Override
        public int getAscent() {
            return getSize();
        }

        @Override
        public int getDescent() {
            return 0;
        }

        @Override
        public int getLeading() {
            return 0;
        }
    }
}
