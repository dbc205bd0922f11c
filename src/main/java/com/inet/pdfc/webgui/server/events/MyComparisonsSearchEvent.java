/*
 * Runs a comparison search for the current user when the client sends
 * "mycomparisons.executesearch". handle casts the incoming message to a SearchSuggestionsRequest
 * and passes it to processSearch. processSearch trims the phrase and hands it, with the public
 * flag, sorting and view size, to the comparison hub for this connection.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.pdfc.webgui.server.events.data.SearchSuggestionsRequest;
import com.inet.pdfc.webgui.server.websocket.ComparisonWebsocketHub;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

public class MyComparisonsSearchEvent extends WebSocketEvent<SearchSuggestionsRequest> {

  /**
   * @param request the {@link SearchSuggestionsRequest}
   * @throws IOException if failed to send some data
   */
  public void processSearch( WebSocketEventHandler handler, WebsocketConnection connection,
                                SearchSuggestionsRequest request ) throws IOException {
    // Leading and trailing whitespace is removed before searching, so " abc " and "abc" search the
    // same.
    String searchPhrase = request.getPhrase().trim();
    boolean showPublic = request.isShowPublic();
    String sorting = request.getSorting();
    // The user comes from the current account of the request thread, not from the request payload.
    GUID callingUser = UserManager.getInstance().getCurrentUserAccountID();
    ComparisonWebsocketHub.getInstance().executeSearch( callingUser, connection, searchPhrase, showPublic, sorting, request.getViewSize(),
                                  false );
  }

  @Override
  public String getEventName() {
    return "mycomparisons.executesearch";
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, Object message )
      throws IOException {
    // A message of any other type throws ClassCastException here.
    processSearch( handler, connection, (SearchSuggestionsRequest)message );
  }
}
