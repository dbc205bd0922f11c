/*
 * Computes and paints a text selection on one of the two compared sides. The mouse listener calls
 * startSelection with the anchor, then updateSelection with each pointer position. updateSelection
 * finds the first and last hit texts in that side's sorted text list, marks character ranges on
 * them and builds the area that paintDocumentLayer fills. Each SideCache loads selectable text per
 * page while painting, through notifyPaintStart, notifyPaintPage and notifyPaintDone, and drops
 * unpainted pages. getSelectedText joins the selected pieces by position. Persistence events clear
 * the selection and the caches.
 */
package com.inet.pdfc.gui.textselection;

import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.util.BasePersistenceObserver;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.pdfc.results.painter.ILayerPainter;
import com.inet.pdfc.util.BitmapArea;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SelectionLayer implements ILayerPainter
{

    /**
     * Document coordinates of the press that began the selection; findBoundary uses it for the
     * start end.
     */
    private Point anchorPoint;

    /**
     * Scratch area rebuilt on each update or scale change and then published as paintedArea.
     */
    private BitmapArea selectionArea;

    private SideCache leftCache = new SideCache( true );

    private SideCache rightCache = new SideCache( false );

    /**
     * Null means no visible selection; getSelectedText then returns null and nothing is painted.
     */
    private BitmapArea paintedArea;

    /**
     * Side that owns the current selection; only that side paints it, and only its cache keeps the
     * selected page range in endPaint.
     */
    private boolean leftSide;

    /**
     * Selected texts in order from first to last; paintDocumentLayer rebuilds shapes from them
     * when the scale changes, and endPaint keeps their pages cached.
     */
    private List<SelectableTextInfo> selectedTexts = new ArrayList<>();

    private ComparePanel viewer;

    /**
     * Last scale painted per side, indexed by the left flag; reset to zeros on progress events.
     */
    private Pair<Double> scales = new Pair<Double>( new Double( 0 ), new Double( 0 ) );

    public SelectionLayer( ComparePanel viewer )
    {
        this.viewer = viewer;
        // Keeps selection and cached text consistent with comparison resets, progress and settings
        // changes.
        viewer.getPersistence().addObserver( new BasePersistenceObserver()
        {
            @Override
            public <T> void changed( PersistenceObserver.EventType<T> type, T data, boolean passive )
            {
                // The option is read before the event is handled, and the result is used below for
                // settings changes.
                boolean oldOnlyDiffPages = viewer.getSettings().isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS );
                if( type == PersistenceObserver.EventType.COMPARISON_RESET )
                {
                    // A new comparison invalidates both the selection and every cached page text.
                    reset();
                    leftCache.clear();
                    rightCache.clear();
                }
                if( type == PersistenceObserver.EventType.PROGRESS )
                {
                    scales = new Pair<>( new Double( 0 ), new Double( 0 ) );
                }
                // A settings change clears the selection and both caches when the changed map has
                // this option among its values or when the option read above is enabled.
                if( type == PersistenceObserver.EventType.SETTINGS_CHANGED
                    && ( ( (Map<?, ?>)data ).containsValue( Settings.OPTION.ONLYPAGESWITHDIFFS ) || oldOnlyDiffPages ) )
                {
                    paintedArea = null;
                    selectedTexts.clear();
                    invalidateCaches();
                }
            }
        } );
    }

    /**
     * Rebuilds the selection from the anchor to p on the given side. If the side differs from the
     * owning side, this call only hides the old selection, switches sides and repaints. The next
     * call then builds the new selection.
     */
    void updateSelection( Point p, boolean left )
    {
        if( leftSide != left )
        {
            paintedArea = null;
            leftSide = left;
            if( viewer.isOverlapState() )
            {
                viewer.getOverlayPanel().repaint();
            }
            else
            {
                viewer.getPageContainer( left ).repaint();
            }
            return;
        }
        // A fresh area and list are made on each call; the old list size is only a capacity hint.
        selectionArea = new BitmapArea();
        selectedTexts = new ArrayList<>( selectedTexts.size() );
        List<SelectableTextInfo> list = getSide( left ).getTexts();
        // With no loaded text on this side the method returns without repainting.
        if( list.size() == 0 )
        {
            return;
        }
        // The anchor is searched from the first text and the pointer from the last. Each result
        // pairs a text index (true) with a character index (false).
        Pair<Integer> start = findBoundary( list, anchorPoint, true );
        Pair<Integer> end = findBoundary( list, p, false );

        int selectionStart = start.get( true );
        int selectionStartChar = start.get( false );
        int selectionEnd = end.get( true );
        int selectionEndChar = end.get( false );

        // Normalizes a backwards drag. Example: anchor at text 5, char 2 and pointer at text 3,
        // char 7 become a range from text 3, char 7 to text 5, char 2.
        if( selectionStart > selectionEnd || ( selectionStart == selectionEnd && selectionStartChar > selectionEndChar ) )
        {
            // Swap selection direction if it's backwards
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
            temp = selectionEndChar;
            selectionEndChar = selectionStartChar;
            selectionStartChar = temp;
        }

        SelectableTextInfo startText = list.get( selectionStart );
        // The start text is selected to its end first. When start and end are the same text, the
        // next call overwrites this with the single range.
        startText.setSelectionRange( selectionStartChar, startText.getText().length() - 1 );

        // findBoundary can return areas().size() as the end char. setSelectionRange clamps it, so
        // on a 4-character text an end of 4 becomes 3.
        list.get( selectionEnd ).setSelectionRange( selectionEnd != selectionStart ? 0 : selectionStartChar,
            selectionEndChar );

        // Together the two scans in findBoundary deselected every text from 0 to the start hit and
        // from the last text to the end hit. With these middle texts set here, only the final
        // range stays selected.
        for( int i = selectionStart + 1; i < selectionEnd; i++ )
        {
            list.get( i ).setSelected( true );
        }

        // Each selected shape is shifted by its page's horizontal offset on this side and reduced
        // to its bounding box before being added.
        for( int i = selectionStart; i <= selectionEnd; i++ )
        {
            SelectableTextInfo info = list.get( i );
            selectedTexts.add( info );
            Shape selectionShape = info.getSelectionShape();
            if( selectionShape != null )
            {
                double xOff = viewer.getPageXOffset( info.getPageIndex(), left );
                if( xOff != 0 )
                {
                    AffineTransform t = new AffineTransform();
                    t.translate( xOff, 0 );
                    selectionShape = t.createTransformedShape( selectionShape ).getBounds2D();
                }
                selectionArea.add( selectionShape );
            }

        }
        paintedArea = selectionArea;
        leftSide = left;
        // In overlap state both sides share the overlay panel, so that panel is repainted instead
        // of one side's page container.
        if( viewer.isOverlapState() )
        {
            viewer.getOverlayPanel().repaint();
        }
        else
        {
            viewer.getPageContainer( left ).repaint();
        }

    }

    /**
     * Walks the texts forward for the start or backward for the end, deselecting each text it
     * visits. It stops at the first text whose hit test is not this direction's not-found value.
     * For the start, MIN_VALUE (point before the text) gives char 0. For the end, MAX_VALUE (point
     * after it) gives areas().size(), one past the last char. Without a hit, the start falls back
     * to past the end of the last text and the end to text 0, char 0.
     */
    private Pair<Integer> findBoundary( List<SelectableTextInfo> selectableTextInfos, Point p, boolean start )
    {
        int notFound = start ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        int initialPos = start ?  0 : (int)( selectableTextInfos.size() -1);
        int modifyer = start ?  1 : -1;
        for( int i = 0; i < selectableTextInfos.size(); i++ )
        {
            int index = initialPos + modifyer * i;
            SelectableTextInfo info = selectableTextInfos.get( index );
            info.setSelected( false );
            int idx = hitTestIndex( p, info );
            if( idx != notFound )
            {
                if( idx == Integer.MAX_VALUE )
                {
                    return new Pair<>( index, info.getAreas().size() );
                }
                else if( idx == Integer.MIN_VALUE )
                {
                    return new Pair<>( index, 0 );
                }
                return new Pair<>( index, idx );
            }
        }
        if( start )
        {
            SelectableTextInfo selectableTextInfo = selectableTextInfos.get( selectableTextInfos.size() - 1 );
            return new Pair<>( selectableTextInfos.size() - 1, selectableTextInfo.getAreas().size() );
        }
        return new Pair<>( 0, 0 );
    }

    /**
     * Classifies p against the text. The vertical test comes first: above gives MIN_VALUE and
     * below gives MAX_VALUE. Within the band, left gives MIN_VALUE and right gives MAX_VALUE.
     * Otherwise it returns the index of the char area containing p, searching from the last area
     * so that the later of overlapping areas wins. A point inside the bounds but in no area gives
     * MIN_VALUE.
     */
    private int hitTestIndex( Point2D p, SelectableTextInfo info )
    {
        Rectangle2D bounds = info.getBounds();
        if( p.getY() < bounds.getMinY() )
        {
            return Integer.MIN_VALUE;
        }
        else if( p.getY() > bounds.getMaxY() )
        {
            return Integer.MAX_VALUE;
        }
        if( p.getX() < bounds.getMinX() )
        {
            return Integer.MIN_VALUE;
        }
        else if( p.getX() > bounds.getMaxX() )
        {
            return Integer.MAX_VALUE;
        }
        List<Rectangle2D> shapes = info.getAreas();
        for( int i = shapes.size() - 1; i >= 0; i-- )
        {
            Rectangle2D shape = shapes.get( i );
            if( shape.contains( p ) )
            {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Only records the anchor and side; the selection is built by later updateSelection calls.
     */
    void startSelection( Point p, boolean left )
    {
        anchorPoint = p;
        leftSide = left;
        selectedTexts = new ArrayList<>();
    }

    /**
     * Get the strings of the selected area. Combine the strings by their location.
     *
     * @return the selected Text
     */
    public String getSelectedText()
    {
        if( paintedArea == null )
        {
            return null;
        }
        StringBuilder selectedText = new StringBuilder();
        SideCache side = getSide( leftSide );
        SelectableTextInfo lastTextInfo = null;
        // Locks the side cache, the same monitor the mouse listener holds while iterating its
        // texts.
        synchronized( side )
        {
            // Walks every cached text in sorted order, not only selectedTexts; texts with an empty
            // selection are skipped.
            for( SelectableTextInfo textInfo : side.getTexts() )
            {
                String text = textInfo.getSelectedText();
                if( !text.isEmpty() )
                {
                    if( lastTextInfo == null )
                    {
                        selectedText.append( text );
                    }
                    else
                    {
                        // Pieces on one line get a space unless the gap counts as within one word,
                        // judged against a twentieth of the whitespace width; pieces on different
                        // lines get a newline.
                        Rectangle2D textBounds1 = lastTextInfo.getEndRect();
                        Rectangle2D textBounds2 = textInfo.getStartRect();

                        if( TextModuleUtils.canJoinToOneLineForCopyText( textBounds1, textBounds2 ) )
                        {
                            Point2D.Double lastPoint =
                                new Point2D.Double( textBounds1.getMaxX(), textBounds1.getY() );
                            Point2D.Double point = new Point2D.Double( textBounds2.getX(), textBounds2.getY() );
                            if( !TextModuleUtils.canJoinOnOneWord( textInfo.getWhiteSpaceWidth() / 20.0,
                                lastPoint, point ) )
                            {
                                selectedText.append( " " );
                            }
                        }
                        else
                        {
                            selectedText.append( '\n' );
                        }
                        selectedText.append( text );
                    }

                    lastTextInfo = textInfo;
                }
            }
        }
        return selectedText.toString();
    }

    public SideCache getSide( boolean left )
    {
        return left ? leftCache : rightCache;
    }

    /**
     * @return the area of the text selection
     */
    public BitmapArea getPaintedArea()
    {
        return paintedArea;
    }

    /**
     * @return true if the selection is on the left side
     */
    public boolean isLeftSide()
    {
        return leftSide;
    }

    /**
     * Remove the text selection
     */
    public void reset()
    {
        paintedArea = null;
        selectedTexts.clear();
    }

    /**
     * Reset the cached selectable texts of both sides
     *
     */
    public void invalidateCaches()
    {
        leftCache.clear();
        rightCache.clear();
    }

    /**
     * Paint a translucent gray on the selected shapes.
     *
     * {@inheritDoc}
     */
    @Override
    public void paintDocumentLayer( Graphics2D g, boolean left, double scale, int firstY, int lastY )
    {
        SideCache side = getSide( left );
        // applyScale rescales all cached texts and reports whether the selection shapes must be
        // rebuilt.
        boolean scaleChanged = side.applyScale( scale );

        if( getPaintedArea() != null && isLeftSide() == left )
        {
            if( scaleChanged )
            {
                // Rebuilds the painted area from selectedTexts at the new scale, setting the scale
                // on each selected text as well.
                selectionArea = new BitmapArea();
                for( SelectableTextInfo info : selectedTexts )
                {
                    info.setScale( scale );
                    Shape selectionShape = info.getSelectionShape();
                    if( selectionShape == null )
                    {
                        continue;
                    }
                    double xOff = viewer.getPageXOffset( info.getPageIndex(), left );
                    if( xOff != 0 )
                    {
                        AffineTransform t = new AffineTransform();
                        t.translate( xOff, 0 );
                        selectionShape = t.createTransformedShape( selectionShape );
                    }
                    selectionArea.add( selectionShape );
                }
                paintedArea = selectionArea;
            }
            getPaintedArea().fill( g, DiffConstants.changeAlpha( Color.gray, -100 ) );
        }

        // Records the scale used for this side's paint.
        scales.set( left, new Double( scale ) );
    }

    /**
     * Init the cache if needed.
     *
     * {@inheritDoc}
     */
    @Override
    public void notifyPaintPage( boolean left, double scale, int page )
    {
        // Also marks the page as painted in this pass, so endPaint keeps it.
        getSide( left ).loadPage( scale, page );
    }

    /**
     * Reset the set of painted pages
     *
     * {@inheritDoc}
     */
    @Override
    public void notifyPaintStart( boolean left )
    {
        getSide( left ).beginPaint();
    }

    /**
     * Remove the caches of pages which were not painted and are not part of the selection.
     *
     * {@inheritDoc}
     */
    @Override
    public void notifyPaintDone( boolean left )
    {
        SideCache cache = left ? leftCache : rightCache;
        // Drops pages not painted in this pass, except the pages the selection spans.
        cache.endPaint();
    }

    /**
     *
     * The text info list cache for one side. The scale of the cached texts is updated when the scale is changing.
     *
     */
    public class SideCache
    {

        /**
         * A TreeMap keeps pages in ascending index order, so getTexts yields the texts in page
         * order.
         */
        private Map<Integer, List<SelectableTextInfo>> pagesMap = new TreeMap<>();

        /**
         * Pages loaded during the current paint pass; cleared by beginPaint.
         */
        private Set<Integer> pagesSeen = new HashSet<>();

        private boolean left;

        /**
         * Starts at -1 so the first applyScale call always reports a change.
         */
        private double scale = -1;

        /**
         * Lazily built concatenation of all pages' texts; set to null whenever pagesMap changes.
         */
        private List<SelectableTextInfo> flatList = null;

        /**
         * @param left true for the left side
         */
        private SideCache( boolean left )
        {
            this.left = left;
        }

        /**
         * Clear the cache
         */
        public void clear()
        {
            pagesMap.clear();
            pagesSeen.clear();
            flatList = null;
        }

        /**
         * Set the scale for elements if it is changed.
         *
         * @param scale the new scale value which should be used
         * @return true if the scale has changed
         */
        private boolean applyScale( double scale )
        {
            // Exact double comparison, so any scale difference rescales every cached text.
            if( scale != this.scale )
            {
                this.scale = scale;
                pagesMap.forEach( ( k, list ) -> {
                    list.forEach( info -> info.setScale( scale ) );
                } );
                return true;
            }
            return false;
        }

        public List<SelectableTextInfo> getTexts()
        {
            if( flatList == null )
            {
                // Counts first so the flat list is allocated at its final size.
                int count = 0;
                for( List<SelectableTextInfo> list : pagesMap.values() )
                {
                    count += list.size();
                }
                flatList = new ArrayList<>( count );
                pagesMap.values().forEach( ( s ) -> {
                    flatList.addAll( s );
                } );
            }
            return flatList;
        }

        private void beginPaint()
        {
            pagesSeen.clear();
        }

        private void endPaint()
        {
            // Keeps every page from the first to the last selected text, even unpainted ones. A
            // selection on pages 2 to 5 keeps 2, 3, 4 and 5, so the selected text stays cached.
            if( leftSide == left && selectedTexts.size() > 0 )
            {
                int pageIndex = selectedTexts.get( 0 ).getPageIndex();
                int pageIndex2 = selectedTexts.get( selectedTexts.size() - 1 ).getPageIndex();

                for( int i = pageIndex; i <= pageIndex2; i++ )
                {
                    pagesSeen.add( i );
                }
            }

            // Iterates a copy of the keys so that removing entries does not disturb the iteration.
            new ArrayList<>( pagesMap.keySet() ).stream().filter( e -> !pagesSeen.contains( e ) ).forEach( e -> {
                pagesMap.remove( e );
                flatList = null;
            } );
        }

        /**
         * Texts of a page are built only once while the page stays cached; later calls only mark
         * the page as seen.
         */
        private void loadPage( double scale, int index )
        {
            Integer key = index;
            pagesSeen.add( key );
            if( !pagesMap.containsKey( key ) )
            {
                List<SelectableTextInfo> result =
                    SelectableTextInfo.createFromPage( viewer.getResultPage( index, left ) );
                // An empty page is still stored, so it is not fetched again on later paints.
                pagesMap.put( key, result != null ? result : new ArrayList<SelectableTextInfo>() );
                if( result == null || result.isEmpty() )
                {
                    return;
                }
                // Sorting comes first because mergeWithPrevious compares each text with its
                // predecessor in sorted order; the first text is merged with null.
                ElementSorter.alignAndSort( result,
                    ProfileManager.getProfile().getDouble( PDFCProperty.TEXT_ALIGN_RATIO ), true );
                SelectableTextInfo last = null;
                for( SelectableTextInfo textInfo : result )
                {
                    textInfo.mergeWithPrevious( last );
                    last = textInfo;
                }
                result.forEach( t -> {
                    t.setScale( scale );
                } );
                // Invalidates the flat list because a page was added.
                flatList = null;
            }
        }
    }
}
