/*
 * Keeps one ClientSession for each web socket polling id of the comparison list views, in a
 * concurrent map held by the singleton. executeSearch gathers the ids of the user's comparisons,
 * adding those of other owners when public ones are wanted, and keeps those the user may see. It
 * matches them against the phrase, sorts them, cuts the list to the view size and sends it,
 * storing the search and the ids sent on the session. changed, as a global persistence observer,
 * ignores runtime events. On CREATED it runs the stored search again for sessions of the owner,
 * and otherwise it sends an updated or removed comparison to sessions that registered that id, so
 * a view gets updates only after register and a search.
 */
package com.inet.pdfc.webgui.server.websocket;

import com.inet.annotations.JsonData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.ComparisonEventSender;
import com.inet.pdfc.webgui.server.events.data.ComparisonChanged;
import com.inet.pdfc.webgui.server.model.Comparison;
import com.inet.pdfc.webgui.server.model.ComparisonLoader;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The web socket connections of the "my comparisons" views: runs their searches and sends them the changes of the
 * comparisons they show.
 */
public class ComparisonSocketHub implements PersistenceFactory.GlobalPersistenceObsever {

    /**
     * The one instance that getInstance returns; all callers share its session map.
     */
    private static final ComparisonSocketHub INSTANCE = new ComparisonSocketHub();

    /**
     * A ConcurrentHashMap, so changed can iterate over the values while connections are registered
     * or removed without a ConcurrentModificationException.
     */
    private final Map<String, ClientSession> sessions = new ConcurrentHashMap<>();

    /**
     * @return the single instance
     */
    public static ComparisonSocketHub getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the connection of a "my comparisons" view.
     *
     * @param pollingID the id of the connection
     * @param userID the user of the connection
     * @param locale the locale of the client
     * @param timeZone the time zone of the client
     */
    public void register( String pollingID, GUID userID, Locale locale, TimeZone timeZone ) {
        // Registering the same polling id again replaces the old session, dropping its stored
        // search and its registered comparisons.
        sessions.put( pollingID, new ClientSession( pollingID, userID, locale, timeZone ) );
    }

    /**
     * Removes the connection, if it was registered.
     *
     * @param pollingID the id of the connection
     */
    public void unregister( String pollingID ) {
        // Removing an id that was never registered does nothing.
        sessions.remove( pollingID );
    }

    /**
     * @param pollingID the id of the connection
     * @return the session of the connection; a session that is not kept if the connection is not registered
     */
    @Nonnull
    public ClientSession getClientSession( String pollingID ) {
        ClientSession session = sessions.get( pollingID );
        // The fallback has a null user, the default locale and the default time zone, and it is
        // not put into the map, so comparisons registered on it never reach changed.
        return session != null ? session : new ClientSession( pollingID, null, Locale.getDefault(), TimeZone.getDefault() );
    }

    /**
     * Searches the comparisons of a user and sends the found ones to the connection with the event
     * "mycomparisons.searchresult".
     *
     * @param userID the user that searches
     * @param connection the connection to send the result to
     * @param phrase the phrase that the title or a document name must contain, empty for all comparisons
     * @param includePublic true to include the comparisons that other users published
     * @param sorting "name" to sort by title, else the newest comparison comes first
     * @param viewSize the maximum count of comparisons to send, 0 or less for all
     * @param refresh true if the search runs again because a comparison was added
     * @throws IOException if the comparisons can not be read or the result not be sent
     */
    public void executeSearch( GUID userID, WebsocketConnection connection, String phrase, boolean includePublic, String sorting, int viewSize,
                               boolean refresh ) throws IOException {
        PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        UserPersistenceManager users = ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
        // A set, so ids the user owns that the public scan reaches again are not added twice.
        Set<GUID> ids = new LinkedHashSet<>( users.getComparisonsForUser( userID ).keySet() );
        if( includePublic ) {
            factory.forEachGUID( id -> {
                // This takes every comparison that has an owner other than the user; whether it is
                // actually published is checked later, when each one is loaded.
                if( factory.getOwner( id ) != null && !userID.equals( factory.getOwner( id ) ) ) {
                    ids.add( id );
                }
            } );
        }
        // An unregistered connection searches with the default locale and stores no search, so it
        // gets no refresh later.
        ClientSession session = sessions.get( connection.getPollingID() );
        Locale locale = session != null ? session.locale : Locale.getDefault();
        if( session != null ) {
            // The order phrase, includePublic, sorting, viewSize must match the casts in changed,
            // which reads the array back by index.
            session.search = new Object[] { phrase, Boolean.valueOf( includePublic ), sorting, Integer.valueOf( viewSize ) };
        }
        // A null phrase throws a NullPointerException here, before anything is sent.
        String search = phrase.toLowerCase( locale );
        List<Comparison> found = new ArrayList<>();
        ComparisonLoader loader = new ComparisonLoader();
        for( GUID id : ids ) {
            ComparePersistence persistence;
            try {
                persistence = factory.getPersistence( id );
            } catch( AccessDeniedException e ) {
                // Comparisons the user may not open are skipped quietly instead of failing the
                // whole search.
                continue;
            }
            // A comparison of another owner with publication mode none is dropped even when public
            // ones are wanted, while the user's own comparisons are kept whatever their mode; a
            // null persistence is dropped as well.
            if( persistence == null || (!userID.equals( persistence.getOwnerID() )
                            && persistence.getPublicationMode() == ComparePersistence.PUBLICATION_MODE.none) ) {
                continue;
            }
            Properties meta = persistence.getMetaData();
            // The newline between the parts stops a phrase from matching across the end of one
            // part and the start of the next: with title "Report" and first name "A.pdf" the text
            // is "report\na.pdf\n…", so "porta" finds nothing. Missing properties count as empty.
            String text = (meta.getProperty( "title", "" ) + '\n' + meta.getProperty( "first.name", "" ) + '\n' + meta.getProperty( "second.name", "" ))
                            .toLowerCase( locale );
            if( text.contains( search ) ) {
                found.add( loader.createComparison( persistence ).toComparison( locale ) );
            }
        }
        // "name" sorts by the first document name, case-insensitively, with a null name compared
        // as "null"; any other value sorts by creation time, newest first.
        Comparator<Comparison> order = "name".equals( sorting )
                        ? Comparator.comparing( c -> String.valueOf( c.getFirstDocumentName() ), String.CASE_INSENSITIVE_ORDER )
                        : Comparator.comparingLong( Comparison::getCreated ).reversed();
        found.sort( order );
        // The total is counted before the list is cut, so for 25 matches and a viewSize of 10 the
        // client gets 10 comparisons with a total of 25.
        int total = found.size();
        if( viewSize > 0 && total > viewSize ) {
            // The sublist is copied so the result does not stay a view of the full list.
            found = new ArrayList<>( found.subList( 0, viewSize ) );
        }
        // Only the comparisons that were sent are registered. Ids from earlier searches stay
        // registered, and changed drops an id only when its comparison is removed.
        if( session != null ) {
            for( Comparison comparison : found ) {
                session.registerComparison( comparison.getID() );
            }
        }
        // Sent only after sorting and cutting, so the client always receives the final order and
        // size.
        connection.sendEvent( "mycomparisons.searchresult", new SearchResult( found, total, refresh ) );
    }

    /**
     * Sends the changes of the comparisons to the views that show them, and searches again for the views of the owner
     * of a new comparison.
     */
    @Override
    public <T> void changed( GUID guid, EventType<T> eventType, T eventData, boolean runtimeEvent ) {
        // Runtime events never reach the list views.
        if( runtimeEvent ) {
            return;
        }
        // Each session is handled on its own; a failure in one is logged and the loop goes on with
        // the next.
        for( ClientSession session : sessions.values() ) {
            try {
                if( eventType == EventType.CREATED ) {
                    PersistenceFactory factory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
                    // Only sessions that have searched before and whose user owns the new
                    // comparison search again; the stored parameters are reused and refresh is set
                    // to true.
                    if( session.search != null && session.userID.equals( factory.getOwner( guid ) ) ) {
                        WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection( session.pollingID );
                        // A session whose connection is already gone is left alone.
                        if( connection != null ) {
                            // The search runs inside a UserAccountScope of the session's user,
                            // which try-with-resources closes even when the search throws.
                            try( UserAccountScope scope = UserAccountScope.create( session.userID ) ) {
                                executeSearch( session.userID, connection, (String)session.search[0], ((Boolean)session.search[1]).booleanValue(),
                                               (String)session.search[2], ((Integer)session.search[3]).intValue(), true );
                            }
                        }
                    }
                } else if( session.comparisons.contains( guid ) ) {
                    // Reached only for events other than CREATED, and only for sessions that
                    // registered this comparison id.
                    ComparisonEventSender sender = new ComparisonEventSender( null, session.pollingID );
                    if( eventType == EventType.REMOVED ) {
                        // The id is dropped first, so later events for the removed comparison are
                        // ignored for this session.
                        session.comparisons.remove( guid );
                        sender.sendComparisonChanged( new ComparisonChanged( new Comparison( guid, null, null, ComparePersistence.PUBLICATION_MODE.none, "",
                                                                                             new Properties(), "", "", "", null, 0, 0 ), true ) );
                    } else {
                        try( UserAccountScope scope = UserAccountScope.create( session.userID ) ) {
                            // The comparison is loaded again for each session under that session's
                            // user; when no record comes back, nothing is sent.
                            ComparisonLoader.ComparisonRecord record = new ComparisonLoader().loadComparison( guid );
                            if( record != null ) {
                                sender.sendComparisonChanged( new ComparisonChanged( record.toComparison( session.locale ), false ) );
                            }
                        }
                    }
                }
            } catch( Exception e ) {
                // Logged only at debug level, so failures while sending updates do not stop other
                // sessions.
                PDFCWebGuiServerPlugin.LOGGER.debug( e );
            }
        }
    }

    /**
     * A connection of a "my comparisons" view and the comparisons it shows.
     */
    public static class ClientSession {

        private final String pollingID;

        private final GUID userID;

        private final Locale locale;

        private final TimeZone timeZone;

        /**
         * A concurrent set, because executeSearch adds ids while changed checks for and removes
         * them.
         */
        private final Set<GUID> comparisons = ConcurrentHashMap.newKeySet();

        /**
         * Volatile, so changed sees the array that the last executeSearch stored; the array is
         * always replaced as a whole and never changed in place.
         */
        private volatile Object[] search;

        /**
         * Private, so only the hub creates sessions.
         */
        private ClientSession( String pollingID, GUID userID, Locale locale, TimeZone timeZone ) {
            this.pollingID = pollingID;
            this.userID = userID;
            this.locale = locale;
            this.timeZone = timeZone;
        }

        /**
         * The view shows this comparison and gets its changes.
         *
         * @param comparisonID the id of the comparison
         */
        public void registerComparison( GUID comparisonID ) {
            comparisons.add( comparisonID );
        }
    }

    /**
     * The comparisons found by a search.
     */
    @JsonData
    public static class SearchResult {

        private List<Comparison> comparisons;

        /**
         * The number of matches before cutting to the view size, so it can be larger than the size
         * of comparisons.
         */
        private int total;

        /**
         * True when the search ran again because the user got a new comparison, false for a search
         * the client asked for.
         */
        private boolean refresh;

        private SearchResult( List<Comparison> comparisons, int total, boolean refresh ) {
            this.comparisons = comparisons;
            this.total = total;
            this.refresh = refresh;
        }
    }
}
