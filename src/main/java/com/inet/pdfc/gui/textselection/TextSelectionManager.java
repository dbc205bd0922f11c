/*
 * Keeps the selectable text pieces of the left and right page in sorted sets, builds a selection
 * between an anchor point and the mouse position, and paints it as a gray overlay. updateZoom
 * fills the per-side sets from the result model and, on first use, shifts each piece by its page
 * offset and adjusts its spacing. setAnchor must come before updateSelection, which marks the
 * pieces and characters between the two points and stores the union of their bounds as the
 * selection shape. paintOverlay rescales pieces and rebuilds that shape when the zoom changes,
 * tracking the last scale per side in scaleCache. getSelectedText joins the selected texts with
 * spaces or line breaks chosen from their geometry, and model events reset the selection or the
 * scale cache.
 */
package com.inet.pdfc.gui.textselection;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.text.WordBuilder;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.PageTextInfos;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.GroupColors;
import com.inet.pdfc.results.painter.PaintHandler;
import com.inet.pdfc.textselection.PdfTextSelection;
import com.inet.pdfc.textselection.TextSelection;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.ShapeBatch;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Handles selection of text from a {@link ComparisonView}.
 */
public class TextSelectionManager implements PaintHandler
{
    /**
     * Sorted by the natural order of PdfTextSelection; updateSelection works on index ranges in
     * this order, so every piece between the start and end index is selected.
     */
    private SortedSet<PdfTextSelection> leftSelections = new TreeSet<>();
    private SortedSet<PdfTextSelection> rightSelections = new TreeSet<>();

    /**
     * Side of the current selection; updateSelection compares it with the requested side to detect
     * a switch, and getSelectedText and paintOverlay read it.
     */
    private boolean leftSide;
    private ComparisonView viewer;
    private ResultModel model;
    /**
     * Last scale painted per side, with 0 meaning not yet painted, so any nonzero scale makes the
     * next paintOverlay rescale. It is reset to zeros when the model completes or loads
     * incrementally.
     */
    private Pair<Double> scaleCache = new Pair<Double>( new Double( 0d ), new Double( 0d ) );
    /**
     * Set on mouse press through setAnchor; updateSelection reads its coordinates, so it must be
     * set before the first update.
     */
    private Point anchorPoint;

    /**
     * Creates a new {@link TextSelectionManager} instance. The selection can be cleared
     * from the GUI using {@link #clear(boolean)}.
     *
     * @param viewer the viewer which was paintet onto
     * @param model the result model the pages belong to
     */
        public TextSelectionManager( ComparisonView viewer, ResultModel model )
    {
        this.viewer = viewer;
        this.model = model;
        model.addChangeListener( new ResultModel.ResultModelChangeListener()
        {
            @Override
            public void modelChanged( ResultModel.ChangeInfo info )
            {
                // True while only pages with differences are shown; in FILTER_CHANGE, toggling
                // that filter, or changing any filter while it is on, drops the selection.
                boolean val = info.getSource().isTypeVisible( DiffGroup.GroupType.OnlyPagesWithDiffs );
                switch( info.getType() )
                {
                    case CLEARED:
                        reset();
                        break;
                    case COMPLETED:
                    case INCREMENTAL:
                        scaleCache = new Pair<Double>( new Double( 0d ), new Double( 0d ) );
                        break;
                    case FILTER_CHANGE:
                        if( info.getChangedFilter() == DiffGroup.GroupType.OnlyPagesWithDiffs || val )
                        {
                            // Same effect as reset(); the anchor and side stay.
                            selectionShape = null;
                            selectedInfos.clear();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void errorOcurred( Throwable throwable, boolean singlePage, BasePresenter.ERROR_SOURCE source )
            {
            }
        } );
    }

    /**
     * Area being built by updateSelection, or rebuilt by paintOverlay on a scale change, before it
     * becomes selectionShape.
     */
    private ShapeBatch selectionArea;

    /**
     * Selection shown to the user; null means no selection, which makes getSelectedText return
     * null and paintOverlay skip the fill.
     */
    private ShapeBatch selectionShape;

    /**
     * Pieces covered by the last selection; clear() keeps only these, and paintOverlay rescales
     * them.
     */
    private Set<PdfTextSelection> selectedInfos = new HashSet<>();

    /**
     * Updates the text selection using the given mouse coordinate
     *
     * @param screenPos position of the mouse pointer in the component
     * @param left       whether the mouse is on the left side
     */
    public void updateSelection(Point screenPos, boolean left)
    {
        // A side switch only drops the old shape, records the new side and repaints; the next call
        // then selects on that side.
        if (leftSide != left) {
            selectionShape = null;
            leftSide = left;
            if (viewer.isOverlapActive())
            {
                viewer.getOverlapPanel().repaint();
            }
            else
            {
                viewer.getPagePanel( left ).repaint();
            }
            return;
        }

        Point anchor = anchorPoint;
        selectionArea = new ShapeBatch();
        selectedInfos.clear();

        // first determine the character the anchor point is over
        int startInfo = -1;
        int endInfo = -1;
        int startChar = -1;
        int endChar = -1;

        // Copied into a list so pieces can be addressed by index in the set's sort order.
        List<PdfTextSelection> infos = new ArrayList<PdfTextSelection>( getSelections( left ) );
        synchronized( infos )
        {
            double x = anchor.getX();
            double y = anchor.getY();

            // Finds the first piece whose bounds contain the anchor; within it the last matching
            // character wins. Pieces passed on the way are deselected.
            for( int i = 0; i < infos.size(); i++ )
            {
                PdfTextSelection ti = (PdfTextSelection)infos.get( i );
                if( !containsPoint( ti.getBounds2().getBounds2D(), x, y ) )
                {
                    ti.setSelected( false );
                    continue;
                }
                List<Rectangle2D> charRects = ti.getCharRects();
                for( int k = 0; k < charRects.size(); k++ )
                {
                    Rectangle2D r = charRects.get(k);
                    if( containsPoint( r, x, y ) )
                    {
                        startInfo = i;
                        startChar = k;
                    }
                }
                if( startInfo != -1 )
                {
                    break;
                }
            }
        }

        // If no character lies under the anchor, the method returns and selectionShape keeps its
        // previous value.
        if( startInfo == -1 )
        {
            return;
        }

        // determine the character under the mouse pointer
        for( int i = infos.size() - 1; i >= 0; i-- )
        {
            // Searched from the last piece backwards, so where pieces overlap the later one wins;
            // because the character loop also runs backwards and each match overwrites the last,
            // the lowest matching character index is kept.
            PdfTextSelection ti = (PdfTextSelection)infos.get( i );
            if( !ti.getBounds2().contains( screenPos ) )
            {
                ti.setSelected( false );
                continue;
            }

            List<Rectangle2D> chars = ti.getCharRects();
            for( int k = chars.size() - 1; k >= 0; k-- )
            {
                Rectangle2D r = chars.get(k);
                if( r.contains( screenPos ) )
                {
                    endInfo = i;
                    endChar = k;
                }
            }
            if( endInfo != -1 )
            {
                break;
            }
        }

        // The pointer is over no character, so the nearest piece in the drag direction is chosen
        // instead.
        if( endInfo == -1 )
        {
            // check from top to bottom
            if( anchor.y > screenPos.y )
            {
                // Dragging upward takes the first piece whose zoomed bottom lies below the
                // pointer, starting at its first character. Example: at zoom 2 a bottom of 100
                // becomes 200, so a pointer at y 150 picks that piece.
                for( int i = 0; i < infos.size(); i++ )
                {
                    TextSelection ti = (TextSelection)infos.get( i );
                    double bottom = ti.getBottom() * viewer.getZoom();
                    if( bottom > screenPos.getY() )
                    {
                        endInfo = i;
                        endChar = 0;
                        break;
                    }
                }
            }
            else
            {// or if too low, check those at the bottom
                // Dragging down or level takes the last piece whose zoomed top (bottom minus
                // height, both times zoom) lies above the pointer, up to its last character.
                for( int i = infos.size() - 1; i >= 0; i-- )
                {
                    TextSelection ti = (TextSelection)infos.get( i );
                    double top = ti.getBottom() * viewer.getZoom() - ti.getHeight() * viewer.getZoom();

                    if( top < screenPos.getY() )
                    {
                        endInfo = i;
                        endChar = ti.getText().length() - 1;
                        break;
                    }
                }
            }
        }

        // If the anchor point is behind the mouse point,
        // then swap start to end (and vice versa)
        if( startInfo > endInfo || startInfo == endInfo && startChar > endChar )
        {
            // Swaps so that start precedes end in set order; for example, start (3,5) and end
            // (1,2) become start (1,2) and end (3,5).
            int tmpPos = endInfo;
            endInfo = startInfo;
            startInfo = tmpPos;

            tmpPos = endChar;
            endChar = startChar;
            startChar = tmpPos;
        }

        PdfTextSelection infoStart = (PdfTextSelection)infos.get( startInfo );
        // The start piece is marked from startChar to its last character; the end piece is set
        // afterwards, so when both are the same piece, that later call narrows the range to
        // startChar through endChar.
        infoStart.setSelection( startChar, infoStart.getText().length() - 1 );
        PdfTextSelection infoEnd = (PdfTextSelection)infos.get( endInfo );
        infoEnd.setSelection( endInfo != startInfo ? 0 : startChar, endChar );
        // Pieces strictly between start and end are selected whole.
        for( int k = startInfo + 1; k < endInfo; k++ )
        {
            infos.get( k ).setSelected( true );
        }

        // Every piece from start to end, both included, is recorded and adds its selection bounds
        // to the area.
        for( int k = startInfo; k <= endInfo; k++ )
        {
            PdfTextSelection info = (PdfTextSelection)infos.get( k );
            selectedInfos.add( info );
            Shape shape = info.getSelectionBounds();
            selectionArea.add( shape);
        }

        selectionShape = selectionArea;

        leftSide = left;
        if (viewer.isOverlapActive()) {
            viewer.getOverlapPanel().repaint();
        } else {
            viewer.getPagePanel( left ).repaint();
        }
    }

    /**
     * Half-open test: the left and top edges count, the right and bottom edges do not, so a point
     * on the border between two adjacent rectangles falls into only one of them. Example: x 10,
     * width 5 contains x 10 but not x 15.
     */
    private static boolean containsPoint( Rectangle2D rect, double x, double y )
    {
        double rx = rect.getX();
        double ry = rect.getY();
        return x >= rx && y >= ry && x < rx + rect.getWidth() && y < ry + rect.getHeight();
    }

    /**
     * Sets the anchor location
     *
     * @param p    anchor location
     * @param left whether the anchor is on the left side
     */
    public void setAnchor( Point p, boolean left )
    {
        // Only stores the point; the selection is computed on the next updateSelection.
        anchorPoint = p;
        leftSide = left;
    }

    /**
     * Gets the anchor point relative to the component
     *
     * @return the anchor point relative to the component
     */
    public Point getAnchor()
    {
        return anchorPoint;
    }

    /**
     * Gets the text between the anchor point and the mouse pointer
     */
    public String getSelectedText()
    {
        if( selectionShape == null )
        {
            return null;
        }

        StringBuilder currentLine = new StringBuilder();

        // Walks the whole sorted set, skipping pieces whose selected text is empty, so only marked
        // pieces contribute, in set order.
        Set infos = getSelections( leftSide );
        synchronized( infos )
        {
            TextSelection previous = null;
            for( TextSelection ti : (Set<TextSelection>)infos )
            {
                String text = ti.getSelectedText();
                if( text.isEmpty() )
                {
                    continue;
                }
                if( previous == null )
                {
                    // nothing done yet
                    currentLine.append( text );
                }
                else
                {
                    // If the end of the previous part and the start of this one overlap
                    // vertically, they share a line, and a space goes between them unless
                    // WordBuilder.isAligned finds them adjacent for this font size; otherwise a
                    // line break is added.
                    Rectangle2D prev = previous.getSelectionEndRect();
                    Rectangle2D next = ti.getSelectionStartRect();

                    // check if we need to append a space
                    if( WordBuilder.overlapsVertically( prev, next ) )
                    {
                        Point2D.Double headerPos = new Point2D.Double( prev.getMaxX(), prev.getY() );
                        Point2D.Double textPos = new Point2D.Double( next.getX(), next.getY() );
                        if( !WordBuilder.isAligned( ti.getFontSize2(), headerPos, textPos ) )
                        {
                            currentLine.append( " " );
                        }
                    }
                    else
                    {

                        currentLine.append( "\n" );
                    }
                    currentLine.append( text );
                }
                previous = ti;
            }
        }

        // Empty when no piece holds selected text.
        return currentLine.toString();
    }

    @SuppressWarnings("javadoc")
    public SortedSet<PdfTextSelection> getSelections( boolean left )
    {
        // Returns the live set, not a copy; callers lock on it while iterating.
        return left ? leftSelections : rightSelections;
    }

    @SuppressWarnings("javadoc")
    public ShapeBatch getSelectionShape()
    {
        return selectionShape;
    }

    /**
     * @return <code>true</code>, if a selection was made on the left side
     */
    public boolean isLeftSide()
    {
        return leftSide;
    }

    /**
     * Clears the current selection
     */
    public void reset()
    {
        selectionShape = null;
        selectedInfos.clear();
    }

    /**
     * Removes all text infos of the given side that are not part of the current selection.
     */
    public void clear(boolean left) {
        // Keeps only pieces in selectedInfos, so everything else that updateZoom collected for
        // this side is dropped while the selection stays.
        Set textSelections = getSelections( left );
        synchronized( textSelections )
        {
            Iterator it = textSelections.iterator();
            while( it.hasNext() ) {
                TextSelection data = (TextSelection)it.next();
                if (!selectedInfos.contains( data )) {
                    it.remove();
                }
            }
        }
    }

    // ------------------------- PaintHandler Implementation --------------------------------

    /**
     * Paints the text selection: fills the selected area in gray
     */
    @Override
    public void paintOverlay(Graphics2D g, boolean left, double scale, int minX, int yOffset) {
        // The scale differs from the one last painted on this side, so it is applied to every
        // piece of the side before painting.
        if( scale != scaleCache.get( left ).doubleValue() )
        {
            // make sure the elements retain the new scale
            Set<PdfTextSelection> selections = getSelections( left );
            for( PdfTextSelection sel : selections )
            {
                sel.setScale( scale );
            }
        }
        if( getSelectionShape() != null && isLeftSide() == left )
        {
            // The stored shape was built at the old scale, so it is rebuilt from the selected
            // pieces at the new one.
            if( scale != scaleCache.get( left ).doubleValue() )
            {
                selectionArea = new ShapeBatch();
                for( PdfTextSelection info : selectedInfos )
                {
                    info.setScale( scale );
                    Shape shape = info.getSelectionBounds();
                    selectionArea.add( shape );
                }

                selectionShape = selectionArea;
            }
            getSelectionShape().fill( g, GroupColors.withAlpha( Color.gray, -100 ) );
        }

        // Recorded after painting so both checks above compare against the previous call's scale.
        scaleCache.set( left, new Double( scale ) );
    }

    /**
     * Collects all {@link PdfTextSelection} for the current page.
     */
    @Override
    public void updateZoom( boolean left, double scale, int page )
    {
        Set<PdfTextSelection> zoomedInfos = getSelections( left );
        ResultPage rpage = model.getPage( page, left );
        List<PdfTextSelection> infos = PageTextInfos.collectTextInfos( rpage );
        // A page without text pieces adds nothing to the set.
        if( infos == null || infos.isEmpty() )
        {
            return;
        }
        synchronized( zoomedInfos )
        {
            // If they're not initialized yet, initialize (using offset and spacing)
            PdfTextSelection info = infos.get( 0 );
            // The state of the first piece decides for the whole list.
            if( !info.isInitialized() )
            {
                // Pieces are shifted by the page offset, sorted, and then each adjusts its spacing
                // against its predecessor (null for the first), so the adjustment depends on the
                // sorted order.
                int offset = rpage.getPageOffset();
                for( PdfTextSelection t : infos )
                {
                    t.withYOffset( offset );
                }

                try
                {
                    // A comparator that breaks the sort contract can make this throw; the
                    // exception is printed and the list is used in whatever order it then has.
                    Collections.sort( infos );
                }
                catch( IllegalArgumentException e )
                {
                    // If this occurs, Java probably detected that the general contract was broken
                    // In that case we do not need to stop, just go on.
                    e.printStackTrace();
                }
                PdfTextSelection previousInfo = null;
                for( PdfTextSelection ti : infos )
                {
                    ti.adjustSpacing( previousInfo );
                    previousInfo = ti;
                }
            }
            // Rescales all pieces only when the first piece's scale differs.
            if( info.getScale() != scale )
            {
                for( PdfTextSelection t : infos )
                {
                    t.setScale( scale );
                }
            }
            // Added to the sorted set, where a piece that compares equal to one already present is
            // not added a second time.
            zoomedInfos.addAll( infos );
        }
    }

    /**
     * Removes the text infos of the given side that are not selected.
     */
    @Override
    public void setHighlighted( boolean searched )
    {
        // The flag is passed on as the side, so true clears the left set.
        clear( searched );
    }
}
