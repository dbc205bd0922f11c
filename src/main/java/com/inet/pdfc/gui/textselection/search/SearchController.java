package com.inet.pdfc.gui.textselection.search;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.pdfc.results.painter.ILayerPainter;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.util.BitmapArea;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A GUI controller for text {@link SearchController search} operations
 */
public class SearchController implements SearchResultListener, ILayerPainter
{

    /**
     * Ordinary matches are filled translucent cyan and the current match translucent green.
     */
    private static final Color matchColor = DiffConstants.changeAlpha( Color.cyan, -100 );

    private static final Color currentMatchColor = DiffConstants.changeAlpha( Color.green, -100 );

    private TextSearchController searcher;

    private TextSearchPanel view;

    private Thread searchThread;

    private boolean progressLeft;

    private int progressPercent;

    private String lastQuery;

    private short lastSpaceTolerance = 3;

    private short spaceTolerance = 3;

    /**
     * True once a search finished against an unchanged searcher. onDataChanged then repeats the
     * last query with the stored start page and direction.
     */
    private boolean pending = false;

    private int startPage;

    private boolean forward;

    private List<SearchResultList> results = new ArrayList<SearchResultList>();

    private int currentIndex;

    private boolean onlyDiffs;

    private ComparePanel viewer;

    /**
     * Creates a new {@link SearchController}
     * 
     * @param viewer the compare panel this controller operates for
     */
    public SearchController( ComparePanel viewer )
    {
        this.viewer = viewer;
    }

    /**
     * Search the document using a new phrase
     * 
     * @param phrase the new search phrase
     * @param startPage the index of the page to start with
     * @param forward search forward or backward
     * @param onlyDiffs flag passed to the searcher
     * @return true if a new search was started
     */
    public boolean search( final String phrase, final int startPage, final boolean forward, final boolean onlyDiffs )
    {
        // Leading and trailing spaces do not make a new query. A blank phrase returns false and
        // leaves results untouched.
        final String trimmed = phrase.trim();
        if( trimmed.isEmpty() )
        {
            return false;
        }
        // Same phrase and same space tolerance means navigation, not a new search. It returns true
        // while a search still runs, and false after moving the selection.
        if( trimmed.equals( lastQuery ) && spaceTolerance == lastSpaceTolerance )
        {
            //no change in query
            if( isSearching() )
            {
                return true;
            }
            if( forward )
            {
                selectNext();
            }
            else
            {
                selectPrevious();
            }
            return false;
        }
        // cancelSearch clears lastQuery, so it has to be set after the cancel.
        cancelSearch();
        lastQuery = trimmed;
        lastSpaceTolerance = spaceTolerance;
        if( searchThread != null )
        {
            // wait until the old search task was finished before issuing a new one
            try
            {
                // Blocks the calling thread until the interrupted search has ended. An
                // interruption of this wait is only logged.
                searchThread.join();
            }
            catch( InterruptedException e )
            {
                Startup.LOGGER_GUI.error( e );
            }
        }
        // the whole search operation is executed in a background thread
        searchThread = new Thread( new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // onDataChanged can replace the searcher while this search runs. Comparing
                    // references afterwards detects that the results belong to stale data.
                    final TextSearchController searcherAtStart = searcher;
                    searcher.search( trimmed, startPage, forward, spaceTolerance, onlyDiffs );
                    if( searcherAtStart != searcher )
                    {
                        // a new searcher was set meanwhile. Just start a new search in the swing thread
                        SwingUtilities.invokeLater( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // onDataChanged has cleared lastQuery, so this call starts a fresh
                                // search instead of navigating.
                                search( trimmed, startPage, forward, true );
                            }
                        } );
                        pending = false;
                    }
                    else
                    {
                        pending = true;
                        SearchController.this.startPage = startPage;
                        SearchController.this.forward = forward;
                    }
                }
                catch( RuntimeException e )
                {
                    // Only a RuntimeException with the message "interrupted" counts as
                    // cancellation. Any other exception is rethrown and ends the thread.
                    if( e.getMessage() == null || !e.getMessage().equals( "interrupted" ) )
                    {
                        throw e;
                    }
                }
            }
        } );
        searchThread.start();
        return true;
    }

    /**
     * @param index the index of the current match
     */
    public void setCurrentIndex( int index )
    {
        currentIndex = index;
        showResult( index, results, false );
    }

    /**
     * @return true if a search is in progress
     */
    public boolean isSearching()
    {
        // searchThread stays set after the search ends, so liveness decides whether a search is in
        // progress.
        return searchThread != null && searchThread.isAlive();
    }

    /**
     * Called when new data is available in the viewer.
     * 
     * @param searcher the new searcher or null
     * @param type the event type
     */
    @SuppressWarnings( "nls" )
    public void onDataChanged( TextSearchController searcher, PersistenceObserver.EventType<?> type )
    {
        this.searcher = searcher;
        view.setEnabled( searcher != null && type != PersistenceObserver.EventType.COMPARISON_RESET );
        String oldLastQuery = lastQuery;
        // With lastQuery null, the next search call cannot be mistaken for navigation within old
        // results.
        lastQuery = null; //force next search process 
        if( type == PersistenceObserver.EventType.COMPARISON_RESET )
        {
            results.clear();
            view.refreshResults();
            view.clearHighlights();
        }
        else if( type == PersistenceObserver.EventType.SETTINGS_CHANGED )
        {
            Settings settings = viewer.getSettings();
            // A rerun is needed if a search was pending, or if the only-diffs option was on before
            // or is on now.
            pending = onlyDiffs | pending | settings.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS );
            onlyDiffs = settings.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS );
        }

        // After a reset there is nothing to search. Otherwise a pending query is repeated.
        if( type != PersistenceObserver.EventType.COMPARISON_RESET && pending && oldLastQuery != null )
        {
            pending = false;
            this.search( oldLastQuery, startPage, forward, true );
        }
    }

    /**
     * Cancel the ongoing search
     */
    public void cancelSearch()
    {
        if( isSearching() )
        {
            searchThread.interrupt();
            // Clears lastQuery so that repeating the same phrase starts a new search.
            lastQuery = null;
            view.clearHighlights();
        }
        pending = false;
    }

    /**
     * Called if no matches were found
     */
    @Override
    public void showNoResults()
    {
        // -1 means no current match, so painting draws no result in the current-match color.
        currentIndex = -1;
        results.clear();
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                view.showNoResults();
            }
        } );
    }

    /** {@inheritDoc} */
    @Override
    public void showResult( int index, List<SearchResultList> resultList, boolean forward )
    {
        // Results are stored on the calling thread. Only the view update is queued on the Swing
        // thread.
        results = resultList;
        currentIndex = index;
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                view.showResults( resultList.get( index ), index, resultList.size(), forward );
            }
        } );
    }

    /** {@inheritDoc} */
    @Override
    public void updateResults( final List<SearchResultList> resultList )
    {
        SearchResultList current = null;
        // Keeps the same hit selected when it is still present in the new list. contains and
        // indexOf compare lists by their elements, e.g. current hit at 3 with one new hit inserted
        // before it becomes 4. Otherwise the selection restarts at 0.
        if( results != null && results.size() > currentIndex && currentIndex >= 0 )
        {
            current = results.get( currentIndex );
        }

        if( current != null && resultList != null && resultList.contains( current ) )
        {
            currentIndex = resultList.indexOf( current );
        }
        else
        {
            currentIndex = 0;
        }
        results = resultList;
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                if( resultList.isEmpty() )
                {
                    view.showNoResults();
                }
                else
                {
                    view.showResultAt( currentIndex, resultList.size() );
                }
            }
        } );

    }

    /**
     * Show the progress in the status field
     * 
     * @param left if the progress is for the left document
     * @param current the current number of comparisons, e.g. characters compared
     * @param total the total number of comparisons, e.g. characters to compare
     */
    @Override
    @SuppressWarnings( "unused" )
    public void showProgress( final boolean left, final int current, final int total )
    {
        // Throttles repaints to changes of side or whole percent. For example, 1234 of 5000 gives
        // 24, and further calls stay silent until 25.
        if( left == progressLeft && current * 100 / total == progressPercent )
        {
            return;
        }
        progressLeft = left;
        progressPercent = current * 100 / total;
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                view.showProgress( left, current, total );
            }
        } );
    }

    /**
     * Show the search tab
     */
    public void showSearchView()
    {
        if( searcher != null )
        {
            viewer.getSidebar().openPanel( TextSearchPanel.class );
        }
    }

    private BitmapArea highlightFor( boolean left )
    {
        if( !isViewReady() )
        {
            return null;
        }
        // The highlight belongs to only one side: the side of the first result.
        return view.isFirstResultLeft() != left ? null : view.getHighlightArea();
    }

    /**
     * @return the spaceTolerance in pixel
     */
    public short getSpaceTolerance()
    {
        return spaceTolerance;
    }

    /**
     * @param spaceTolerance the spaceTolerance to set in pixel
     */
    public void setSpaceTolerance( short spaceTolerance )
    {
        this.spaceTolerance = spaceTolerance;
    }

    /**
     * @param view sets the view this controller is using
     */
    public void setView( TextSearchPanel view )
    {
        this.view = view;
    }

    /**
     * @return true if view is active and ready to be manipulated
     */
    public boolean isViewReady()
    {
        return view.isActiveTab();
    }

    /**
     * @return the results
     */
    public List<SearchResultList> getResults()
    {
        return results;
    }

    private void selectNext()
    {
        if( results.isEmpty() )
        {
            // nothing to select if there are no results
            view.showNoResults();
            return;
        }

        // Stepping past the last hit wraps to the first.
        int index = currentIndex + 1;
        if( index >= results.size() )
        {
            // wrap around
            index = 0;
        }

        view.showResults( results.get( index ), index, results.size(), false );
        currentIndex = index;
    }

    private void selectPrevious()
    {
        if( results.isEmpty() )
        {
            // nothing to select if there are no results
            view.showNoResults();
            return;
        }

        // Stepping before the first hit wraps to the last.
        int index = currentIndex - 1;
        if( index < 0 )
        {
            // wrap around
            index = results.size() - 1;
        }

        view.showResults( results.get( index ), index, results.size(), false );
        currentIndex = index;
    }

    /**
     * Paint the overlays for matches
     */
    @Override
    public void paintDocumentLayer( Graphics2D g2, boolean left, double scale, int top, int bottom )
    {
        List<SearchResultList> list = getResults();
        SearchResultList currentResult = null;

        // currentIndex may be -1 or stale after the list shrank; then no hit is treated as
        // current.
        if( currentIndex > -1 && currentIndex < results.size() )
        {
            currentResult = results.get( currentIndex );
        }

        if( isViewReady() && list != null )
        {
            BitmapArea area = new BitmapArea();
            for( SearchResultList resultList : list )
            {
                if( resultList == currentResult )
                {
                    // the current result is drawn separately in a bright color
                    continue;
                }
                // The side and vertical extent of a hit are taken from its first part.
                TextInfo first = resultList.get( 0 );
                if( first.isLeft() != left )
                {
                    continue;
                }
                first.setScale( viewer.getViewScale() );
                double pos = first.getY() * scale;
                double size = first.getHeight() * scale;
                // Vertical overlap with the painted strip, e.g. y 100, height 12, scale 2 gives
                // 200..224, which is drawn when top < 224 and bottom > 200.
                if( pos < bottom && pos + size > top )
                {
                    // the result is visible or partially visible
                    int xOffset = viewer.getPageXOffset( resultList.getPageIndex(), left );
                    AffineTransform at = new AffineTransform();
                    at.setToTranslation( xOffset, 0 );
                    for( TextInfo ti : resultList )
                    {
                        ti.setScale( viewer.getViewScale() );
                        Shape bounds = ti.getBounds();
                        // Parts are shifted by the page x offset and collected into one area, so
                        // overlapping parts are filled once.
                        area.add( at.createTransformedShape( bounds ) );
                    }
                }
            }
            area.fill( g2, matchColor );
        }

        BitmapArea hl = highlightFor( left );
        if( hl != null )
        {
            Graphics2D g2i = (Graphics2D)g2.create();
            // The highlight area is unscaled, so it is scaled on a copy of the graphics, leaving
            // g2 unchanged for other painters.
            g2i.scale( scale, scale );
            hl.fill( g2i, currentMatchColor );
            g2i.dispose();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void notifyPaintPage( boolean left, double viewScale, int pageIndex )
    {
        // not implemented
    }

    /** {@inheritDoc} */
    @Override
    public void notifyPaintStart( boolean left )
    {
        // not implemented
    }

    /** {@inheritDoc} */
    @Override
    public void notifyPaintDone( boolean left )
    {
        // not implemented
    }
}
