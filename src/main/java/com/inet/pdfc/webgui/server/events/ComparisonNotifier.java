/*
 * Runs text searches over the comparison a web socket client is viewing and sends the found places
 * back as a "searchresult" event. Two static concurrent maps, keyed by the connection's polling
 * id, are shared by all instances: COMPARISONS is filled by connect and read by handle, and
 * SEARCHES holds at most one running search per connection. handle resolves the comparison's
 * persistence and starts searchText with a future; the future's callback turns each result chunk
 * into a Hit and sends the list. disconnect clears both maps.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.annotations.JsonData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.SearchResultChunk;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Searches a text in the comparison that a client shows and notifies the client of the found places with the event
 * "searchresult". The comparison of a connection is known from its connect; a running search ends with the
 * disconnect of the connection.
 */
public class ComparisonNotifier extends WebSocketEvent<ComparisonNotifier.SearchData> {

    private static final Map<String, GUID> COMPARISONS = new ConcurrentHashMap<>();

    private static final Map<String, CompletableFuture<List<SearchResultChunk>>> SEARCHES = new ConcurrentHashMap<>();

    /**
     * Remembers the comparison that the connection shows.
     *
     * @param connection the connection
     * @param comparisonID the id of the comparison
     */
    public static void connect( WebsocketConnection connection, GUID comparisonID ) {
        // A later connect with the same polling id replaces the earlier comparison.
        COMPARISONS.put( connection.getPollingID(), comparisonID );
    }

    /**
     * Forgets the comparison of the connection and ends its search.
     *
     * @param connection the connection
     * @param searchActive true if the client has a search running
     */
    public static void disconnect( WebsocketConnection connection, boolean searchActive ) {
        COMPARISONS.remove( connection.getPollingID() );
        CompletableFuture<List<SearchResultChunk>> search = SEARCHES.remove( connection.getPollingID() );
        // Without searchActive, the search is only dropped from the map; if it still completes,
        // its callback runs and sends its results.
        if( searchActive && search != null ) {
            search.cancel( true );
        }
    }

    @Override
    public String getEventName() {
        return "search";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, Object input ) throws IOException {
        SearchData data = (SearchData)input;
        String pollingID = connection.getPollingID();
        GUID comparisonID = COMPARISONS.get( pollingID );
        // Requests from unknown connections or with a blank phrase are ignored without any reply.
        if( comparisonID == null || data.phrase == null || data.phrase.trim().isEmpty() ) {
            return;
        }
        ComparePersistence persistence;
        try {
            persistence = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class ).getPersistence( comparisonID );
        } catch( AccessDeniedException e ) {
            // A user without access to the comparison gets neither a reply nor an error.
            return;
        }
        if( persistence == null ) {
            return;
        }
        CompletableFuture<List<SearchResultChunk>> search = new CompletableFuture<>();
        // Starting a new search cancels the previous one of the same connection; a cancelled
        // future completes exceptionally, so its thenAccept callback never sends stale results.
        CompletableFuture<List<SearchResultChunk>> previous = SEARCHES.put( pollingID, search );
        if( previous != null ) {
            previous.cancel( true );
        }
        search.thenAccept( chunks -> {
            // The two-argument remove deletes the entry only if it still maps to this future, so a
            // newer search registered meanwhile is kept.
            SEARCHES.remove( pollingID, search );
            List<Hit> hits = new ArrayList<>();
            for( SearchResultChunk chunk : chunks ) {
                hits.add( new Hit( chunk ) );
            }
            connection.sendEvent( "searchresult", hits );
        } );
        // The phrase is trimmed, so " foo " searches for "foo".
        persistence.searchText( data.phrase.trim(), search );
    }

    /**
     * The text to search.
     */
    @JsonData
    public static class SearchData {

        private String phrase;
    }

    /**
     * A found place: the page and the text items that hold it.
     */
    @JsonData
    public static class Hit {

        private int page;

        private boolean first;

        private int start;

        private int length;

        private Hit( SearchResultChunk chunk ) {
            page = chunk.getPageIndex();
            first = chunk.isFirst();
            // start and length refer to the text items of the page, as reported by the chunk.
            start = chunk.getTextInfoStartIndex();
            length = chunk.getChunkLength();
        }
    }
}
