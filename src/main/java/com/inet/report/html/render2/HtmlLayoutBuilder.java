/*
 * Turns paint callbacks into a flat OperationStack of HTML layout elements. Rows become Band
 * entries closed by EndSectionElement. Text cells become StartTextbox…EndTextboxElement or
 * CellCommand…EndCell pairs. Multicolumn areas are bracketed by ColumnsCommand and EndMultiColumn,
 * and frames by Frame2 and EndGroupElement. Every drawing method writes into the stack handed to
 * applyStyle, so that call must come first. For the main report with text wrapping, rows are
 * grouped into segments between StartBand and EndBand, and closing a segment pushes the context's
 * Y position down to the segment bottom. Builders of embedded reports share the parent's text
 * layouter and rotation tracker and start frame searches at the parent's open frame.
 */
package com.inet.report.html.render2;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.AbstractSection;
import com.inet.report.ReportElement;
import com.inet.report.ReportField;
import com.inet.report.ElementAccessor;
import com.inet.report.TextElement;
import com.inet.report.LineElement;
import com.inet.report.ItemList;
import com.inet.report.FormulaValueHelper;
import com.inet.report.ReportException2;
import com.inet.report.RichTextLayouter;
import com.inet.report.ReportContainer;
import com.inet.report.ChartGroup;
import com.inet.report.TextInterpretationUtil;
import com.inet.report.TextOrientable;
import com.inet.report.TextPropertyUtil;
import com.inet.report.TotalPageCountException;
import com.inet.report.CellLineFormat;
import com.inet.report.LineLayouter;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.export.FormatHelper;
import com.inet.report.layout.element.BaseCell;
import com.inet.report.layout.element.ElementState;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.FormatCache;
import com.inet.report.font.Chunk2;
import com.inet.report.font.TextChunk;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.BooleanFormat;
import com.inet.report.graphics.FallbackTextWriter;
import com.inet.report.graphics.FullTableWriter;
import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.graphics.LayoutSettings;
import com.inet.report.graphics.Listener;
import com.inet.report.graphics.NumberStyle;
import com.inet.report.graphics.TypedValueSink;
import com.inet.report.permission.AccessCheckedReport;

import java.awt.Image;
import java.awt.Rectangle;
import java.sql.Time;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Paint sink that collects the HTML layout elements of a report into an operation stack.
 */
class HtmlLayoutBuilder extends PaintSink {

    /**
     * Empty style given to a track whose content is hidden, and to the hyperlink-only box that
     * drawTable writes for an empty element.
     */
    private static final Adornment NO_STYLE = new Adornment( -1 );

    /**
     * Null for the top builder. When set, the text layouter and rotation tracker come from it, and
     * drawFrame in a subreport starts its search at this builder's open frame.
     */
    @Nullable
    private final HtmlLayoutBuilder parentBuilder;

    private final HtmlPageRenderer context;
    private final LayoutSettings sectionInfo;
    /**
     * These three flags are fixed in the constructor by independent instanceof checks on the
     * provider. isBlockElement enables multicolumn bracketing in drawBand, isTableElement enables
     * page-sliced text in drawTable, and isTextElement lets drawSection write typed values.
     */
    private final boolean isBlockElement;
    private final boolean isTableElement;
    private final boolean isTextElement;

    /**
     * Band of the row before the current one; beginGroup falls back to it after dropping the
     * current row.
     */
    private Band previousBand;
    private RichTextLayouter tokenLayouter;
    private StartBand openSegment;
    /**
     * Last band written. Its X, Y and height are the origin for the relative coordinates in
     * drawBox, drawShape, startBandAt and drawFrame.
     */
    private Band currentBand;
    /**
     * Helper gap band that drawRow inserts before a row band; it is reset at the start of every
     * row and cleared by beginGroup.
     */
    private Band splitBand;
    /**
     * Set when the last textbox written by drawTable has orientation 180; drawImageBlock then
     * shifts text chunks right by their width.
     */
    private boolean rotated;
    /**
     * Largest band bottom reached since beginPaint reset it to 0; drawRowBorder only raises it,
     * and it is the target height when gaps are padded.
     */
    private int bandBottom;
    /**
     * Multicolumn command kept across drawBand calls; the same object is pushed again while the X
     * offset stays the same.
     */
    private ColumnsCommand pendingSpacer;
    /**
     * True between drawBand in block mode and the following endBand, which does nothing otherwise.
     */
    private boolean spacerOpen;
    /**
     * Frame opened by drawText and closed by setOffset. While it is open, endPage cuts the stack
     * back to it.
     */
    private Frame2 openFrame;
    /**
     * Set when a row or padding band is written and cleared by endGroup. startBandAt only reuses
     * the current band while this is true.
     */
    private boolean bandOpen;
    @Nullable
    private OperationStack output;
    private FallbackTextWriter rotationTracker;


    /**
     * Create a new Builder
     *
     * @param context the rendering context
     * @param sectionInfo the section info
     * @param parentBuilder the builder of the enclosing report, or null
     * @param provider the provider that decides which kind of output is written
     */
    HtmlLayoutBuilder( HtmlPageRenderer context, LayoutSettings sectionInfo, HtmlLayoutBuilder parentBuilder,
            GraphicsProvider provider ) {
        this.context = context;
        this.sectionInfo = sectionInfo;
        isBlockElement = provider instanceof FullTableWriter;
        isTableElement = provider instanceof Listener;
        isTextElement = provider instanceof TypedValueSink;
        this.parentBuilder = parentBuilder;
        // Only the top builder creates a layouter and takes the default spacing writer. Child
        // builders reuse the parent's instances, so their text goes through the same writers.
        if( parentBuilder == null ) {
            tokenLayouter = RichTextLayouter.createWithWriter( context, new LineLayouter( sectionInfo.isCompact(), false ) );
            rotationTracker = sectionInfo.getDefaultSpacing();
        } else {
            tokenLayouter = parentBuilder.tokenLayouter;
            rotationTracker = parentBuilder.rotationTracker;
        }
    }

    @Override
    void applyStyle( @Nonnull OperationStack output ) {
        this.output = output;
    }

    @Override
    void beginPaint() {
        // Segments exist only for the main report. Closing one here may move the context's Y
        // position to the segment bottom before the band bottom is reset to 0.
        if( context.isMainReport() ) {
            closeOpenSegment();
        }
        bandBottom = 0;
    }

    @Override
    void drawItem( RowState item ) {
        // Restores band state saved earlier by drawItemBorder into the same RowState.
        bandBottom = item.bandBottom;
        currentBand = item.currentBand;
    }

    @Override
    void drawItemBorder( RowState item ) {
        // Saves the band state into the RowState so that drawItem can restore it later.
        item.bandBottom = bandBottom;
        item.currentBand = currentBand;
    }

    @Override
    void beginGroup() {
        // Cuts the stack back via removeFrom at the helper gap band if drawRow created one,
        // otherwise at the current row band. It then makes the previous row's band current again.
        output.removeFrom( splitBand != null ? splitBand : currentBand );
        splitBand = null;
        currentBand = previousBand;
    }

    /**
     * Acts only for the main report with text wrapping. Unless forced, an active multicolumn
     * spacer suppresses new segments. A segment is opened when none exists, or when the Y position
     * has reached bandBottom and the open segment is not the top entry of the stack.
     */
    private void openSegmentIfNeeded( boolean forceNew ) {
        if( context.isMainReport() && sectionInfo.isTextWrapped() ) {
            if( !forceNew && pendingSpacer != null ) {
                return;
            }
            if( openSegment == null || context.getYPosition() >= bandBottom && !output.isTop( openSegment ) ) {
                // split the current band so that the new segment starts at the current position
                if( context.getYPosition() > bandBottom ) {
                    int index = splitBandAt( currentBand, context.getYPosition(), output.lastIndexOf( currentBand ) );
                    currentBand = (Band)output.get( index );
                }
                // The old segment is closed before the new StartBand is pushed, so segments follow
                // one another and never nest.
                closeOpenSegment();
                openSegment = new StartBand( context.getYPosition(), output, context.getCellDistribution() );
                output.add( openSegment );
            }
        }
    }

    private void closeOpenSegment() {
        if( openSegment != null ) {
            output.add( EndBand.INSTANCE );
            // Segment bottom is its start Y plus its computed height; a start of 200 with height
            // 80 gives 280. The Y position is only ever moved down here.
            final int bottom = openSegment.calcHeight() + openSegment.getBandY();
            if( context.getYPosition() < bottom ) {
                // move the global position to the bottom of the closed segment
                context.setYPosition( bottom );
            }
            openSegment = null;
        }
    }

    /**
     * Adds boxes and lines for registered multisection elements of other containers that reach
     * into the given band, clipped to it. It does nothing for auto-sized sections. The list may be
     * the whole stack or a one-element view of it.
     */
    private void collectOverlaps( Band band, List<LayoutElement> comands, @Nullable ReportContainer parent ) {
        if( this.sectionInfo.isAutoSized() ) {
            return;
        }
        // Insertion point, found lazily as the band's index. Each box goes one step after the
        // previous one, so boxes follow the band in registry order.
        int l = -1;
        int horizontalG = context.getDataContext().getHorizontal();
        ItemList registry = context.getElementRegistry();
        int size = registry.size();
        for (int i = 0; i < size; i++) {
            ElementState lc = registry.getItem( i );
            AbstractSection item = lc.getElement();
            // Elements of the given container, elements that are not multisection, and elements
            // marked page-changed are skipped.
            if( item.getParentRef() != parent && item.isMultisection() && !lc.isPageChanged() ) {
                if( parent != null && parent.getType() == 1 ) {
                    int type = ((ReportContainer)item.getParent()).getType();
                    if( type != 1 && type != 0 ) {
                        continue;
                    }
                }
                int x = item.getX();
                int y = lc.getPosition();
                int w = item.getRightX() - x;
                if( y < 0 || lc.getDepth() < 0 ) {
                    // item was not painted
                    continue;
                }
                // Makes X relative to the band: add the container's X and subtract the band's X.
                // Example: item 20, container 100, band 50 gives 70, which is kept only if it lies
                // between 0 and band width plus the horizontal gap.
                x += ((ReportContainer)item.getParent()).getX() - band.getX();
                if( x < 0 || x > band.getWidth() + horizontalG ) {
                    continue;
                }
                int h;
                boolean firstFragment;
                // An element starting at or below the band top is clipped from its start to the
                // band bottom and counts as a first fragment. One starting above the band fills
                // the whole band from 0. Example: band y 300 h 100; element y 340 gives y 40 h 60,
                // and element y 250 gives y 0 h 100.
                if( y >= band.getY() ) {
                    h = band.getY() + band.getHeight() - y;
                    y -= band.getY();
                    firstFragment = true;
                } else {
                    h = band.getHeight();
                    y = 0;
                    firstFragment = false;
                }
                if( item.getType() == 37 ) {
                    Adornment style = context.buildDefaultStyle( item );
                    // Type 37 elements whose border colour has zero alpha produce nothing.
                    if( ColorUtils.getAlpha( style.getResolvedBorderColor() ) != 0 ) {
                        comands.add( new Line( x, y, w, h, style ) );
                    }
                } else if( item.getType() == 38 ) {
                    Adornment style = context.buildStyle( item, firstFragment, false );
                    String linkUrl = ElementAttributes.getHyperlink( item );
                    String bookmark = ElementAttributes.getFormatPattern( item );
                    Box2 textbox = new Box2(
                            x, y, w, h, style, linkUrl, bookmark, true );
                    // The box is remembered on the element state so drawFrame can later copy the
                    // bottom border onto it when the element ends at the band bottom.
                    lc.setSourceSpec( textbox );
                    if( l < 0 ) {
                        l = comands.lastIndexOf( band );
                    }
                    comands.add( ++l, textbox );
                }
            }
        }
    }

    @Override
    void endGroup() {
        // The next startBandAt call will always create a fresh band instead of reusing the current
        // one.
        bandOpen = false;
    }

    @Override
    void drawRow( SectionLayout sl, int rowHeight ) {
        splitBand = null;

        // When the previous row ends above the new container in the same column, a padding band
        // fills the gap. Example: previous band y 0 h 50 and container y 80 give a band at 50 with
        // height 30, closed at once with its overlaps.
        if( !sectionInfo.isAutoSized() && currentBand != null ) {
            // Add empty bands for HBands with sections of different height
            final int currentBottom = currentBand.getY() + currentBand.getHeight();
            final ReportContainer parent = sl.getReportElement();
            final int y2 = parent.getY();
            if( currentBottom < y2 && currentBand.getX() == parent.getX() ) {
                // create a helper empty band
                splitBand = new Band();
                splitBand.init( currentBand.getX(), currentBottom, -1, false );
                splitBand.setSize( currentBand.getWidth(), y2 - currentBottom );
                output.add( splitBand );
                // mark overlapping text that fall into this helper band
                collectOverlaps( splitBand, output, null );
                output.add( EndSectionElement.INSTANCE );
            }
        }

        // A wrapping segment may be started before the row band is pushed, so the band lands
        // inside it.
        openSegmentIfNeeded( false );

        // Saved so that beginGroup can return to this band if the new row is dropped.
        previousBand = currentBand;
        // create a new band object for the row
        final Band band = new Band();
        SectionLayout layout = sl;
        ReportContainer parent = layout.getReportElement();
        // The band gets its container's position, gap size and deferred flag here; drawCell sets
        // its size.
        band.init( parent.getX(), parent.getY(), sl.getGapSize(), sl.isDeferred() );
        currentBand = band;
        output.add( band );
        bandOpen = true;
    }


    @Override
    void drawCell( SectionLayout row, int width, final int baseline ) {
        // The size must be known before collectOverlaps, because the overlap clipping uses the
        // band's height and width.
        currentBand.setSize( width, baseline );

        collectOverlaps( currentBand, output, row.getReportElement() );
    }

    @Override
    void drawBand( int left, int top, int width ) {
        int xPos = context.getXPosition();
        // This is a forced check, so a segment boundary is considered even while a spacer is
        // pending.
        openSegmentIfNeeded( true );
        if( isBlockElement ) {
            // check for multicolumn paint
            if( pendingSpacer == null || pendingSpacer.getOffset() != xPos ) {
                // create a pending space at offset
                pendingSpacer = new ColumnsCommand( xPos, left, top, width, context.getDataContext().isAcrossThenDown() );
            }
            // The spacer is pushed even when reused. endBand pops it again if nothing follows it.
            output.add( pendingSpacer );
            spacerOpen = true;
        }
    }


    @Override
    void endBand() {
        if( !spacerOpen ) {
            return;
        }
        // If the spacer is still the top entry, no column content was drawn, so it is popped.
        // Otherwise gaps are padded, the multicolumn area is closed and a forced segment check
        // follows.
        if( output.isTop( pendingSpacer ) ) {
            // No data have been drawn, so the pendingSpacer can be discarded
            output.remove( output.size() - 1 );
        } else {
            if( !sectionInfo.isAutoSized() && context.getElementRegistry().size() > 0 ) {
                // fill no data gap bands in multicolumns groups
                fillGapBands();
            }
            // close the multicolumn element that was opened in drawBand
            output.add( EndMultiColumn.INSTANCE );
            openSegmentIfNeeded( true );
        }
        spacerOpen = false;
    }


    /**
     * Fills the gaps of the multicolumn groups with empty bands.
     */
    // /CLOVER:OFF
    private void fillGapBands() {
        // In across-then-down mode, empty copies of the current band are added one spacer width to
        // the right until the last column offset is reached. Example: band x 0, spacer width 200,
        // last offset 400 gives bands at 200 and 400. Otherwise each column is padded down to
        // bandBottom.
        boolean isVertical = context.getDataContext().isAcrossThenDown();
        int index = output.lastIndexOf( pendingSpacer );
        Band lastVBand = null;
        int bandIndex = index + 1;
        if( isVertical ) {
            // add gap bands up to the last column of the spacer
            while( currentBand.getX() < pendingSpacer.getLastOffset() ) {
                Band empty = new Band();
                empty.init(
                        currentBand.getX() + pendingSpacer.getWidth(),
                        currentBand.getY(), -1, false );
                // the empty band has the same size as the currentBand
                empty.setSize( currentBand.getWidth(), currentBand.getHeight() );
                currentBand = empty;
                output.add( empty );
                // mark overlapping text that fall into this helper band
                collectOverlaps( empty, output, null );
                output.add( EndSectionElement.INSTANCE );
            }
        } else {
            while( bandIndex < output.size() ) {
                // Only entries of exactly class Band count as column bands; subclasses fail the
                // getClass comparison.
                if( output.get( bandIndex ).getClass() == Band.class ) {
                    Band currentHBand = (Band)output.get( bandIndex );
                    // A band further right than the last one starts a new column. The previous
                    // column is padded, and the walk continues from the inserted band's index.
                    if( lastVBand != null && currentHBand.getX() > lastVBand.getX() ) {
                        // a new column starts, fill the previous column up to the band bottom
                        int newIndex = splitBandAt( lastVBand, bandBottom, output.lastIndexOf( lastVBand ) );
                        bandIndex = newIndex;
                    }
                    lastVBand = currentHBand;
                }
                bandIndex++;
            }
            // fill the last column, starting at the last element
            int newIndex = splitBandAt( currentBand, bandBottom, bandIndex - 1 );
            if( newIndex != bandIndex-1 ) {
                currentBand = (Band)output.get( newIndex );
            }
        }
    }
    // /CLOVER:ON

    private int splitBandAt( Band currentBand, int currentBandBottom, int bandIndex ) {
        int currentY = currentBand.getY() + currentBand.getHeight();
        if( currentY < currentBandBottom ) {
            final Band empty = new Band();
            empty.init( currentBand.getX(), currentY, -1, false );
            empty.setSize( currentBand.getWidth(), currentBandBottom - currentY );
            // find the next occurence of an EndSectionElement 
            int index = output.subList( bandIndex, output.size() ).indexOf( EndSectionElement.INSTANCE );
            if( index < 0 ) {
                return bandIndex;
            }
            int groupEndIndex = index + bandIndex;
            output.add( ++groupEndIndex, empty );
            output.add( ++groupEndIndex, EndSectionElement.INSTANCE );
            // mark overlapping text that fall into this helper band
            collectOverlaps( empty, output.subList( groupEndIndex - 1, groupEndIndex ), null );
            return groupEndIndex - 1;
        } else {
            return bandIndex;
        }
    }


    @Override
    void drawRowBorder( SectionLayout row, final int heightWithSpacing ) {
        output.add( EndSectionElement.INSTANCE );
        // Example: a band at y 100 with spaced height 30 raises bandBottom to 130 unless it is
        // already larger.
        bandBottom = Math.max( bandBottom, currentBand.getY() + heightWithSpacing );
    }

    @Override
    void drawBox( final int left, final int top, final int right, final int bottom, AbstractSection section, final boolean bySection ) {
        // First lets calculate the band dimensions
        final int bandY = currentBand == null ? 0 : currentBand.getY();
        // With a current band, X is shifted by the band's X minus the context's X offset; without
        // one, left is used unchanged.
        final int bandX = left - (currentBand == null ? 0 : currentBand.getX() - context.getXPosition());
        final int width = right - left;
        final boolean isOptional = section.isMultisection();
        final int commandIndex;
        if( isOptional || section.isMultisectionSpanning() ) {
            final int bandEndIndex = output.lastIndexOf( Band.class );
            if( bandEndIndex < 0 ) {
                return;
            }
            Band band = (Band)output.get( bandEndIndex );
            commandIndex = bandEndIndex + band.getCommandOffset();
        } else {
            commandIndex = output.size();
        }
        // values to be set
        final int height;
        final int yTop;
        final Adornment style;
        // Multisection boxes outside auto-size start at the band top. Example: band y 500, top
        // 520, bottom 600 gives y 0 with height 100, and the first-fragment style applies only
        // when top equals the band top.
        if( sectionInfo.isAutoSized() || !isOptional ) {
            yTop = top - bandY;
            height = bottom - top;
            style = context.buildDefaultStyle( section );
        } else {
            // Draw optional elements as a single block from the band top
            height = bottom - bandY;
            yTop = 0;
            style = context.buildStyle( section, top == bandY, true );
        }
        String linkUrl = ElementAttributes.getHyperlink( section );
        String bookmark = ElementAttributes.getFormatPattern( section );
        Box2 box = new Box2( 
                bandX, yTop, width, height, style, linkUrl, bookmark, isOptional );
        output.add( commandIndex, box );
    }


    /**
     * Start a new band that reaches to the given position, if no open band covers it.
     */
    private void startBandAt(final int top, AbstractSection section) {
        final int yTop = top - (currentBand == null ? 0 : currentBand.getY());
        if( bandOpen && yTop <= currentBand.getHeight() ) {
            return; // we have an open band in place, no need to start a new one
        }
        final Band band = new Band();
        final int width;
        if( currentBand != null ) {
            int position = currentBand.getY() + currentBand.getHeight();
            band.init( currentBand.getX(), position, -1, false );
            width = currentBand.getWidth();
        } else {
            band.init( 0, 0, -1, false );
            width = ((ReportContainer)section.getParent()).getWidth();
        }
        int height = top - band.getY();
        if( height > 0 ) {
            openSegmentIfNeeded( false );
            band.setSize( width, height );
            currentBand = band;
            output.add( band );
            collectOverlaps( band, output, null );
            output.add( EndSectionElement.INSTANCE );
            bandOpen = true;
        }
    }


    @Override
    void drawFrame( @Nonnull ElementState lc, int x, int y, int right, int bottom, @Nonnull AbstractSection section ) throws ReportException2 {
        if( !sectionInfo.isAutoSized() ) {
            if( lc.isPageChanged() || lc.getDepth() < 0 ) {
                // search the bands already written for the band that the frame belongs to
                int searchIndex = context.isMainReport() ? 0 : output.indexOf( parentBuilder.openFrame );
                int currentX = currentBand != null ? currentBand.getX() : 0;
                search: while( true ) {
                    if( searchIndex >= output.size() ) {
                        // No band was found, so the frame bottom is stored as the element's depth.
                        lc.setDepth( bottom );
                        break;
                    }
                    if( output.get( searchIndex ).getClass() == Band.class ) {
                        int j = searchIndex + 1;
                        while( true ) {
                            if( j >= output.size() ) {
                                context.layoutMarkedItem( lc, x, y, right, bottom, section );
                                return;
                            }
                            LayoutElement item = output.get( j );
                            if( item == EndSectionElement.INSTANCE ) {
                                Band band = (Band)output.get( searchIndex++ );
                                int bandY = band.getY();
                                int bandH = band.getHeight();
                                int bottomY = bandY + bandH;
                                int bandX = band.getX();
                                // A band is used when the frame starts above its bottom and it is
                                // not left of the current column. The search stops at a band that
                                // starts at or below the frame bottom or lies right of the current
                                // column.
                                if( y < bottomY && currentX <= bandX ) {
                                    if( bandY >= bottom || currentX < bandX ) {
                                        return;
                                    }
                                    if( output.get( searchIndex - 2 ).getClass() == StartBand.class ) {
                                        ((StartBand)output.get( searchIndex - 2 )).reset();
                                    }
                                    // the frame matches the current section band
                                    final int yy = Math.max( 0, y - bandY );
                                    final int hh = Math.min( bandH - yy, bottom - bandY - yy );
                                    if( section.getType() == 37 ) {
                                        Adornment style = context.buildDefaultStyle( section );
                                        // Lines go just before the band's EndSectionElement; boxes
                                        // go right after the band so they come before its content.
                                        output.add( j++, new Line( x, yy, right - x, hh, style ) );
                                    } else {
                                        final boolean isLastItem = bottom <= bottomY;
                                        Adornment style = context.buildStyle( section, y >= bandY, isLastItem );
                                        String linkUrl = ElementAttributes.getHyperlink( section );
                                        String bookmark = ElementAttributes.getFormatPattern( section );
                                        Box2 box = new Box2(
                                                x, yy, right - x, hh, style, linkUrl, bookmark, true );
                                        output.add( searchIndex, box );
                                        if( isLastItem ) {
                                            return;
                                        }
                                        j++;
                                    }
                                    searchIndex = j + 1;
                                }
                                continue search;
                            }
                            // Content of nested frames is skipped up to their EndGroupElement so
                            // their inner bands are not matched; without a closing element the
                            // search ends.
                            if( item.getClass() == Frame2.class ) {
                                // skip the content of the frame
                                int index = output.subList( j, output.size() ).indexOf( EndGroupElement.INSTANCE );
                                if( index < 0 ) {
                                    return;
                                }
                                j += index;
                            }
                            j++;
                        }
                    }
                    searchIndex++;
                }
            }
            // The frame ends exactly at a finished current band when the same containsBefore check
            // that drawShape uses for placement holds. In that case only a type 38 element's
            // remembered box gets the bottom border style, once, since the reference is cleared.
            startBandAt( bottom, section );
            if( currentBand != null
                    && bottom == currentBand.getY() + currentBand.getHeight()
                    && output.containsBefore( EndSectionElement.class, Band.class ) ) {
                if( section.getType() == 38 ) {
                    Box2 box = lc.getSourceSpec();
                    if( box != null ) {
                        lc.setSourceSpec( null );
                        Adornment style = context.buildStyle( section, true, true );
                        box.getStyle().setBottomStyle( style.getBottomStyle() );
                    }
                }
                return;
            }
        }
        context.layoutMarkedItem( lc, x, y, right, bottom, section );
    }

    @Override
    void drawShape( final int left, final int top, final int right, final int bottom, @Nonnull final LineElement section, final boolean bySection ) {
        // First lets calculate the band dimensions
        final int bandY = currentBand == null ? 0 : currentBand.getY();
        final int bandX = currentBand == null ? 0 : currentBand.getX() - context.getXPosition();

        Adornment style = context.buildDefaultStyle( section );
        if( ColorUtils.getAlpha( style.getResolvedBorderColor() ) == 0 ) {
            return; // completely transparent lines can be omited
        }
        final int x = left - bandX;
        final int width = right - left;
        final int commandIndex;
        commandIndex = output.size();
        final int height;
        final int yTop;
        if( sectionInfo.isAutoSized() || !section.isMultisection() ) {
            yTop = top - bandY;
            height = bottom - top;
        } else {
            // Draw optional elements as a single block from the band top
            height = bottom - bandY;
            yTop = 0;
        }

        int targetIndex;
        if( output.size() > 0 ) {
            // A line goes before the last EndSectionElement when the containsBefore check holds.
            // Otherwise it is appended, unless the top entry is EndMultiColumn, in which case it
            // is dropped. Lines with zero width and zero height are never written.
            if( output.containsBefore( EndSectionElement.class, Band.class ) ) {
                // put the line into the current band
                targetIndex = output.lastIndexOf( EndSectionElement.INSTANCE );
            } else if( !output.isTop( EndMultiColumn.INSTANCE ) ) {
                targetIndex = output.size();
            } else {
                // nothing can be displayed directly after a closed multicolumn element
                return;
            }
        } else {
            targetIndex = output.size();
        }
        if( height > 0 || width > 0 ) {
            Line line = new Line( x, yTop, width, height, style );
            output.add( targetIndex, line );
        }
    }


    @Override
    void drawText( final ChartGroup section ) {
        final String bookmark = ElementAttributes.getFormatPattern( section );
        // The frame is pushed without a height; setOffset supplies it and closes the frame with
        // EndGroupElement.
        openFrame = new Frame2( 
                section.getX(), section.getY(), section.getWidth(),
                context.buildDefaultStyle( section ), bookmark );
        output.add( openFrame );
    }

    @Override
    void beginLayer() {
        // nothing to do
    }

    @Override
    void endLayer() {
        // nothing to do
    }

    @Override
    void setOffset( final int height ) {
        // Requires a frame opened by drawText; afterwards endPage no longer cuts back to it.
        openFrame.setHeight( height );
        openFrame = null;
        output.add( EndGroupElement.INSTANCE );
    }

    @Override
    void endPage() {
        // A frame still open at page end is removed with removeFrom.
        output.removeFrom( openFrame );
    }



    @Override
    int drawSection( FormatCache cell, int x, CellCommand track ) throws ReportException2 {
        // With typed-value output, a null value means a suppressed duplicate and writes nothing.
        // Strings, and dates in section type 12, go through table text. Other values try
        // drawValueCell and fall back to table text when it returns -1.
        if( isTextElement ) {
            TextElement accessor = cell.getCell();
            Object value = fetchCellValue( cell );
            if( value == null ) {
                return 0;
            } else if( value instanceof String || value instanceof java.util.Date & accessor.getSection().getType() == 12 ) {
                // laid out as table text
            } else {
                int drawn = drawValueCell( cell, value, track );
                // negative return code means we should fall back to table rendering
                if( drawn >= 0 ) {
                    return drawn;
                }
            }
        }
        return drawTable( cell, x, track );
    }

    @Override
    int drawTable( final BaseCell<? extends ReportElement> cell, int y, CellCommand track ) throws ReportException2 {
        int width = 0;
        int newY;
        String text = null;
        PageSlice pageSlice = null;
        ReportElement f = cell.getCell();
        // Text with interpretation 3 in table output is split into page-slice fragments clipped to
        // the remaining space. Any other element is measured by the shared layouter.
        if( isTableElement && f instanceof TextElement && TextInterpretationUtil.resolveInterpretation( (TextElement)f, context ) == 3 ) {
            FormatCache valueCell = (FormatCache)cell;
            text = (String)fetchCellValue( valueCell );
            pageSlice = PageSlice.obtain( context, text, sectionInfo, valueCell, y );
            newY = pageSlice.clipToRemaining( y );
        } else {
            newY = tokenLayouter.layoutElement( f, y, true );
        }
        String linkUrl = ElementAttributes.getHyperlink( f );
        String bookmark = ElementAttributes.getFormatPattern( f );
        // Something is written only when the content has height or a track is given. Otherwise at
        // most an empty hyperlink box results, and 0 is returned.
        if( newY > 0 || track != null ) {
            int xPos = f.getX();
            int yPos = f.getY();
            width = f.getWidth();
            LayoutElement startCommand;
            Adornment style;
            int orientation;
            if( track != null ) {
                // the tracker opens the cell
                startCommand = track;
                // With a track, the text is hidden and NO_STYLE is set when the height is 0 or
                // ElementAttributes.isShowing is true.
                if( newY == 0 || ElementAttributes.isShowing( f ) ) {
                    // do not write the text
                    newY = 0;
                    track.setStyle( NO_STYLE );
                }
                style = track.getStyle();
                orientation = 0;
            } else {
                orientation = TextPropertyUtil.computeTextRotation( (TextOrientable)f );
                rotated = orientation == 180;
                int rotationStyle = TextPropertyUtil.computeGlyphOrientation( (TextOrientable)f );
                style = context.buildDefaultStyle( (CellLineFormat)f );
                final boolean wrap = ElementAttributes.isWrapped( f );
                startCommand = new StartTextbox(
                        xPos, yPos, width, newY, wrap, style, orientation, rotationStyle, linkUrl, bookmark, pageSlice != null );
                // The rotation tracker receives the orientation before any text chunk of this cell
                // is written through it.
                rotationTracker.setRotation( orientation );
            }
            output.add( startCommand );

            int yBottom = context.getBottomWithSpacing( (CellLineFormat)f, f.getY(), newY );
            if( newY > 0 ) {
                if( pageSlice != null ) {
                    TextCommand text2 = pageSlice.nextFragment();
                    output.add( text2 );
                } else {
                    tokenLayouter.writeText( f );
                }

            }
            // If writing left a GraphicsCommand on top, such as one pushed by createPainter, it
            // gets the cell's geometry. Without a track it replaces the start command; with a
            // track it is closed by EndCell.
            LayoutElement lastElement = output.get( output.size() - 1 );
            if( lastElement instanceof GraphicsCommand ) {
                // the content is a painter, close the cell with it
                final GraphicsCommand painter = (GraphicsCommand)lastElement;
                painter.reset( xPos, yPos, width, newY, style, orientation, linkUrl, bookmark );
                if( track == null ) {
                    // the painter replaces the start command
                    output.removeFrom( startCommand );
                    output.add( painter );
                } else {
                    output.add( EndCell.INSTANCE );
                }
            } else {
                output.add( track != null ? EndCell.INSTANCE : EndTextboxElement.INSTANCE );
            }
            return yBottom;
        } else {
            if( linkUrl != null ) {
                // This section is empty, but we have an instruction to place a hyperlink on it
                StartTextbox textbox = new StartTextbox( 
                        f.getX(), f.getY(), f.getWidth(), f.getHeight(), false, NO_STYLE, 0, 0, linkUrl, null );
                output.add( textbox );
                output.add( EndTextboxElement.INSTANCE );
            }
            return 0;
        }

    }


    /**
     * Writes a ValueCell to its own box. If successful, returns the spacing value for the bottom side (so that rendering
     * can continue at the baseline); otherwise, returns -1
     */
    private int drawValueCell( final FormatCache cell, final Object value, CellCommand track ) throws ReportException2 {
        final TextElement element = cell.getCell();

        cell.clearValue();
        cell.setValue( value );

        final String text = ElementAccessor.formatValue( element, context, value );

        final boolean willWrap = ElementAttributes.isWrapped( element );
        // A wrapped cell is at least its element height and is measured with unlimited space; an
        // unwrapped cell uses its element height.
        final int cellHeight = willWrap ? Math.max( element.getHeight(), tokenLayouter.layoutElement( element, Integer.MAX_VALUE, true ) ) : element.getHeight();
        final int yBottom = context.getBottomWithSpacing( element, element.getY(), cellHeight );
        final int alignment = ElementAttributes.getAlignment( element );
        final int orientation = TextPropertyUtil.computeTextRotation( element );
        final int rotationStyle = TextPropertyUtil.computeGlyphOrientation( element );
        final FontKey textStyle = context.getOrCreateSpec( cell, text );

        ValueCommand valueCommand = null;
        if( value instanceof Number ) {
            NumberStyle numberFormat = cell.resolveFormat( context );
            Number n = numberFormat.roundTrip( (Number)value );
            valueCommand = new NumberValueItem( n, text, numberFormat, textStyle, alignment );
        } else if( value instanceof java.sql.Date ) {
            valueCommand = new SqlDateValueCommand(
                    (java.sql.Date)value, text, cell.resolveStyle(), textStyle, alignment );
        } else if( value instanceof Time ) {
            valueCommand = new TimeValueCommand(
                    (Time)value, text, cell.resolveLayout(), textStyle, alignment );
        } else if( value instanceof Date ) {
            valueCommand = new DateValueCommand(
                    (Date)value, text, cell.resolveSpacing(),
                    cell.resolveStyle(), cell.resolveLayout(), textStyle, alignment );
        } else if( value instanceof Boolean ) {
            valueCommand = new CheckboxElement((Boolean)value, text, 
                    new BooleanFormat(FormatHelper.getBooleanPattern( element )), textStyle, alignment );
        }

        // Without a track, the typed value gets its own textbox. With a track, the track is pushed
        // and closed by EndCell, and the value is hidden when there is no command or isShowing is
        // true. Only the untracked case without a command returns -1.
        if( valueCommand != null && track == null ) {
            Adornment style = context.buildDefaultStyle( element );
            String linkUrl = ElementAttributes.getHyperlink( element );
            String bookmark = ElementAttributes.getFormatPattern( element );
            StartTextbox startCommand = new StartTextbox( 
                    element.getX(), element.getY(), element.getWidth(), cellHeight, willWrap, style,
                    orientation, rotationStyle, linkUrl, bookmark );
            output.add( startCommand );

            output.add( valueCommand );
            output.add( EndTextboxElement.INSTANCE );
            return yBottom;
        } else if( track != null ) {
            // add value only, if not suppressed
            output.add( track );
            if( valueCommand == null || ElementAttributes.isShowing( element ) ) {
                track.setStyle( NO_STYLE );
            } else {
                output.add( valueCommand );
            }
            output.add( EndCell.INSTANCE );
            return yBottom;
        } else {
            // no value command, fall back to the default layout
            return -1;
        }
    }

    @Override
    void drawImageBlock( Chunk2 chunk, int x, int y, int drawBoxHeight ) {
        // For 180-degree text, the chunk X is moved right by its width. Text chunks go to the
        // rotation tracker and other chunks become image commands.
        if( rotated && chunk instanceof TextChunk ) {
            x += chunk.getWidth();
        }
        if( chunk instanceof TextChunk ) {
            rotationTracker.writeText( (TextChunk)chunk, x, y, drawBoxHeight, context );
        } else {
            output.add( new ImageCommand( chunk, x, y, drawBoxHeight ) );
        }
    }



    /**
     * Fetch the value for this cell, evaluating the formula of the element.
     * <p>
     * Returns null if the value is suppressed as a duplicate.
     */
    private Object fetchCellValue( FormatCache cell ) throws ReportException2, TotalPageCountException {
        Object result = null;
        TextElement element = cell.getCell();
        try {
            ReportField field = element.getSection();
            Object cursorField = context.getDataCursor().getRecordValue( field );
            result = FormulaValueHelper.getFormObject( element.getManualFormatFormula(), cursorField, field );
        } catch( TotalPageCountException pce ) {
            pce.setElement( element );
            context.evaluateElement( element, pce );
            throw pce;
        } catch( AccessCheckedReport ex ) {
            throw ex;
        } catch( ReportException2 ex ) {
            result = ex.getMessage();
        }

        // When suppression is on and the symbol table compares the cell's last value and this
        // result as equal (0), null is returned.
        if( ElementAttributes.isSuppressed( element ) && 0 == context.getFormulaEngine().getSymbolTable().compare( cell.getLastValue(), result ) ) {
            return null;
        }
        return result;
    }


    @Override
    void drawImage( Image image, byte[] imageData, String mimeType, HashMap<String, byte[]> imageCache, Rectangle originalBounds, Rectangle cropShape,
            Adornment style, String linkUrl, String linkTitle ) {
        output.add( new ImageDrawCommand( image, imageData, mimeType, imageCache, originalBounds, cropShape, style, linkUrl, linkTitle ) );
    }

    @Override
    GraphicsCommand createPainter( int x, int y, int width, int height, Adornment adornment, Painter style, String linkUrl,
            String linkTitle ) {
        // The painter is appended at once, so drawTable can find it as the top entry after writing
        // text.
        GraphicsCommand command = new GraphicsCommand( x, y, width, height, adornment, style, linkUrl, linkTitle );
        output.add( command );
        return command;
    }

    @Override
    void drawPainted( @Nonnull GraphicsCommand command, @Nonnull ReportElement fx, int v ) {
        String linkUrl = ElementAttributes.getHyperlink( fx );
        String bookmark = ElementAttributes.getFormatPattern( fx );
        Adornment style = context.buildDefaultStyle( (CellLineFormat)fx );
        // Gives the painter the element's box, with v as height, orientation 0, the element's
        // style and its link data.
        command.reset( fx.getX(), fx.getY(), fx.getWidth(), v, style, 0, linkUrl, bookmark );
    }
}
