package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.webgui.server.events.data.SearchSuggestionsRequest;
import com.inet.pdfc.webgui.server.websocket.ComparisonSocketHub;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * Executes the search for the phrase entered by the user, using the sorting, the public flag and the view size
 * of the {@link SearchSuggestionsRequest}.
 */
public class ExecuteSearchEvent extends WebSocketEvent<SearchSuggestionsRequest>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName()
    {
        return "mycomparisons.executesearch";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, Object data )
                    throws IOException
    {
        execute( eventHandler, connection, (SearchSuggestionsRequest)data );
    }

    /**
     * Execute the search event send by the client.
     * @param eventHandler the event handler
     * @param connection the socket connection
     * @param data the event data
     * @throws IOException if the socket could not be written to
     */
    public void execute( WebSocketEventHandler eventHandler, WebsocketConnection connection, SearchSuggestionsRequest data )
                    throws IOException
    {
        // The phrase is trimmed so that leading or trailing blanks typed by the user do not change
        // the search; a request without a phrase fails here with a NullPointerException.
        String phrase = data.getPhrase().trim();
        boolean includePublic = data.isShowPublic();
        String orderSorting = data.getSorting();

        // The search always runs for the account of the current user, taken from the UserManager
        // and never from the request data; the result goes back over this connection.
        ComparisonSocketHub.getInstance().executeSearch( UserManager.getInstance().getCurrentUserAccountID(), connection, phrase, includePublic,
                                   orderSorting, data.getViewSize(), false );
    }
}
