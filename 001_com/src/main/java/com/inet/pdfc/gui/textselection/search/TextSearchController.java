/*
 * Runs text searches over the compared documents and keeps their results for the search panel.
 * search() starts a background thread that runs the current searcher for a query and side. The
 * searcher reports back through the listener methods, which store the result list and post view
 * updates to the Swing event thread. Calling search() again with the same query and side does not
 * search again; it steps through the stored results and wraps around at either end. As a paint
 * handler it fills the bounds of the visible matches on one side, then paints the panel's
 * highlight of the current match on top.
 */
package com.inet.pdfc.gui.textselection.search;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.settings.SettingsBar;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.GroupColors;
import com.inet.pdfc.results.painter.PaintHandler;
import com.inet.pdfc.textselection.PdfTextSelection;
import com.inet.pdfc.util.ShapeBatch;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Controller of the view.
 */
public class TextSearchController implements SearchListener, PaintHandler {

    private static final Logger log = Logger.getLogger("TextSelection");

    /**
     * Translucent fill for every match except the current one, which gets currentMatchColor
     * instead.
     */
    private static final Color otherMatchColor = GroupColors.withAlpha(Color.cyan, -100);

    private static final Color currentMatchColor = GroupColors.withAlpha(Color.green, -100);

    /**
     * Replaced by onModelStateChanged; a null searcher also disables the view.
     */
    TextSearch searcher;

    /** The view, displaying the results. */
    private TextSearchPanel view;

    /**
     * The most recently started search thread; a new search waits for it to end, so only one runs
     * at a time.
     */
    private Thread searchThread;

    /**
     * Last reported indexing flag and whole percentage, kept so reportProgress posts only real
     * changes.
     */
    private boolean indexing;

    private int progressPercent;

    /** The current search query. */
    private String query;

    /**
     * Side used for the stored query; a different side forces a new search even when the text is
     * the same.
     */
    private short lastSide = 3;

    /** The current search side. */
    short side = 3;

    /**
     * Set when a search finishes on an unchanged searcher, so a later filter change can repeat it
     * with lastStartIndex and lastForward.
     */
    boolean needsRerun = false;

    int lastStartIndex;

    boolean lastForward;

    /** Current search results. */
    private List<MatchList> results = new ArrayList<MatchList>();

    /** The index of the currently selected result. */
    private int currentIndex;

    /**
     * Whether the only-pages-with-diffs filter was visible at the last filter change.
     */
    private boolean onlyDiffPages;

    /**
     * Returns true when a search thread was started or is still running, and false for a blank
     * query or after stepping to the next or previous stored result; the query is trimmed first,
     * so "  " counts as blank.
     */
    public boolean search( String query, int startIndex, boolean forward, boolean ignoreIndexing ) {
        query = query.trim();
        if( query.isEmpty() ) {
            return false;
        }
        // New text or a changed side stops any running search before the new query and side are
        // stored.
        if( !query.equals( this.query ) || side != lastSide ) {
            cancel();
            this.query = query;
            lastSide = side;
            final String text = query;
            if( searchThread != null ) {
                try {
                    // Waiting for the interrupted thread keeps two searches from feeding results
                    // into this controller at once.
                    searchThread.join();
                } catch( InterruptedException ex ) {
                    log.error( ex );
                }
            }
            searchThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        // If onModelStateChanged swapped the searcher during the run, the results
                        // belong to the old model, so the search is posted again; because query
                        // was nulled there, that call starts a fresh thread.
                        TextSearch searcherLocal = searcher;
                        searcher.search( text, startIndex, forward, side, ignoreIndexing );
                        if( searcherLocal != searcher ) {
                            SwingUtilities.invokeLater( new Runnable() {

                                @Override
                                public void run() {
                                    search( text, startIndex, forward, true );
                                }
                            } );
                            needsRerun = false;
                            return;
                        }
                        // A run that finished on the same searcher is remembered so a filter
                        // change can repeat it.
                        needsRerun = true;
                        lastStartIndex = startIndex;
                        lastForward = forward;
                    } catch( RuntimeException ex ) {
                        // Only a RuntimeException whose message is "interrupted" is swallowed; any
                        // other one is rethrown and ends the thread.
                        if( ex.getMessage() == null || !ex.getMessage().equals( "interrupted" ) ) {
                            // if the search was interrupted we do not have to log an exception
                            throw ex;
                        }
                    }
                }
            } );
            searchThread.start();
            return true;
        }

        // Same query and side while the thread still runs: there are no final results to step
        // through yet.
        if( isSearching() ) {
            return true;
        }
        if( forward ) {
            selectNext();
        } else {
            selectPrevious();
        }
        return false;
    }

    /**
     * Called when a row of the panel's list is picked; the view update is posted through
     * showResult.
     */
    public void selectResult( int index ) {
        currentIndex = index;
        showResult( index, results, false );
    }

    public boolean isSearching() {
        return searchThread != null && searchThread.isAlive();
    }

    /**
     * Nulls query so the next search() call always starts a new thread; CLEARED empties the
     * results, and FILTER_CHANGE may request a rerun of the last query.
     */
    public void onModelStateChanged( TextSearch searchNew, ResultModel.STATE_CHANGE_TYPE changeType ) {
        searcher = searchNew;
        view.setEnabled( searchNew != null );
        String lastQuery = query;
        query = null;
        if( changeType == ResultModel.STATE_CHANGE_TYPE.CLEARED ) {
            results.clear();
            view.refreshList();
            view.cancel();
        } else if( changeType == ResultModel.STATE_CHANGE_TYPE.FILTER_CHANGE ) {
            /* deactived only pages with results */
            ResultModel model = Repository.get( ComparisonView.class ).getModel();
            // A rerun is requested if the filter was visible before or is visible now; if it stays
            // hidden and no rerun is pending, nothing is repeated.
            needsRerun |= onlyDiffPages | needsRerun
                    | model.isTypeVisible( DiffGroup.GroupType.OnlyPagesWithDiffs );
            onlyDiffPages = model.isTypeVisible( DiffGroup.GroupType.OnlyPagesWithDiffs );
        }
        // needsRerun is reset before searching; the new thread sets it again when it finishes.
        if( changeType != ResultModel.STATE_CHANGE_TYPE.CLEARED && needsRerun && lastQuery != null ) {
            needsRerun = false;
            search( lastQuery, lastStartIndex, lastForward, true );
        }
    }

    /**
     * Clearing query makes the same text search again instead of stepping through stale results.
     */
    public void cancel() {
        if( isSearching() ) {
            searchThread.interrupt();
            query = null;
            view.cancel();
        }
        needsRerun = false;
    }

    @Override
    public void reportNoMatch() {
        // -1 means no current match, so paintOverlay skips the current-match lookup.
        currentIndex = -1;
        results.clear();

        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                view.reportNoMatch();
            }
        } );
    }

    @Override
    public void showResult( final int index, final List<MatchList> results, final boolean useCache ) {
        // index must lie inside results, or get throws; the stored list is what later stepping and
        // painting use.
        this.results = results;
        currentIndex = index;
        final MatchList match = results.get( index );
        final int count = results.size();
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                // The match and the count are taken from the list passed in when the task is
                // posted.
                view.showMatch( match, index, count, useCache );
            }
        } );
    }

    @Override
    public void updateResults( final List<MatchList> results ) {
        // Keeps the selection on the same MatchList if the new list still contains it (by equals):
        // old [A,B,C] with B current and new [X,B] gives index 1; new [X,Y] gives 0.
        MatchList currentMatches = this.results != null && this.results.size() > currentIndex && currentIndex >= 0
                ? this.results.get( currentIndex )
                : null;
        if( currentMatches == null || results == null || !results.contains( currentMatches ) ) {
            currentIndex = 0;
        } else {
            currentIndex = results.indexOf( currentMatches );
        }
        this.results = results;
        SwingUtilities.invokeLater( new Runnable() {

            @Override
            public void run() {
                if( results.isEmpty() ) {
                    view.reportNoMatch();
                } else {
                    view.updateCounter( currentIndex, results.size() );
                }
            }
        } );
    }

    @Override
    public void reportProgress( final boolean indexing, final int done, final int total ) {
        // Posts only when indexing toggles or the integer percentage changes; 37 of 200 gives 18,
        // so 38 of 200 (19) posts and 36 of 200 (18) does not.
        if( indexing != this.indexing || done * 100 / total != progressPercent ) {
            this.indexing = indexing;
            progressPercent = done * 100 / total;
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    view.reportProgress( indexing, done, total );
                }
            } );
        }
    }

    public void applySettings() {
        if( searcher != null ) {
            Repository.get( SettingsBar.class ).removePanel( TextSearchPanel.class );
        }
    }

    @Override
    public void updateZoom( boolean medianZooming, double medianZoomValue, int zoomRating ) {
        // not needed
    }

    @Override
    public void setHighlighted( boolean highlighted ) {
        // not needed
    }

    /**
     * Returns null unless the panel is active and the current match lies on the side being
     * painted.
     */
    private ShapeBatch getCurrentHighlight( boolean leftSide ) {
        if( !isViewActive() ) {
            return null;
        }
        if( view.isLeftSide() != leftSide ) {
            return null;
        }
        return view.getHighlight();
    }

    public short getSide() {
        return side;
    }

    public void setSide( short side ) {
        this.side = side;
    }

    public void setView( TextSearchPanel view ) {
        this.view = view;
    }

    public boolean isViewActive() {
        return view.isViewActive();
    }

    public List<MatchList> getResults() {
        return results;
    }

    /**
     * Wraps after the last result: with 3 results and index 2, the next index is 0; this calls the
     * view directly, not through invokeLater.
     */
    private void selectNext() {
        if( results.isEmpty() ) {
            view.reportNoMatch();
            return;
        }
        int next = currentIndex + 1;
        if( next >= results.size() ) {
            next = 0;
        }
        view.showMatch( results.get( next ), next, results.size(), false );
        currentIndex = next;
    }

    private void selectPrevious() {
        if( results.isEmpty() ) {
            view.reportNoMatch();
            return;
        }
        // From index 0, or from -1 after a miss, this wraps to the last result.
        int next = currentIndex - 1;
        if( next < 0 ) {
            next = results.size() - 1;
        }
        view.showMatch( results.get( next ), next, results.size(), false );
        currentIndex = next;
    }

    /* (non-Javadoc)
     * @see com.inet.pdfc.results.painter.PaintHandler#paintOverlay(java.awt.Graphics2D, boolean, double, int, int)
     */
    @Override
    public void paintOverlay( Graphics2D g, boolean leftSide, double zoom, int startY, int endY ) {
        List<MatchList> diffs = getResults();
        MatchList current = null;
        // The bounds check also covers -1 and a list that shrank after currentIndex was set.
        if( currentIndex > -1 && currentIndex < results.size() ) {
            current = results.get( currentIndex );
        }
        if( isViewActive() && diffs != null ) {
            ShapeBatch batch = new ShapeBatch();
            for( MatchList result : diffs ) {

                // Skipped here so the current match is only drawn afterwards in the stronger
                // color.
                if( result == current ) {
                    // draw current in the next step upon that
                    continue;
                }
                // The first selection alone decides the side and the vertical clip test for the
                // whole match.
                PdfTextSelection first = result.get( 0 );
                if( first.isLeft() != leftSide ) {
                    continue;
                }
                double y = first.getY() * zoom;
                double h = first.getHeight() * zoom;
                // Overlap test in zoomed pixels: with startY 100 and endY 400, y 120 with h 12 is
                // drawn, y 410 is not.
                if( y < endY && y + h > startY ) {
                    for( PdfTextSelection current2 : result ) {
                        batch.add( current2.getBounds2() );
                    }
                }
            }
            batch.fill( g, otherMatchColor );
        }
        // The current match uses the shape the panel built in showMatch, at the zoom in effect
        // when it was shown.
        ShapeBatch cur = getCurrentHighlight( leftSide );
        if( cur != null ) {
            cur.fill( g, currentMatchColor );
        }
    }
}
