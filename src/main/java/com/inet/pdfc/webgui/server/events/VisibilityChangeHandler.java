/*
 * Shows or hides one modification by adding it to or removing it from the "PerModificationFilter"
 * result filter. The modification is located by the group index and modification index sent by the
 * client. Visible true removes it from the filter, and false adds it. Nothing happens when the
 * comparison has no result model yet.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.filter.PerModificationResultFilter;
import com.inet.pdfc.webgui.server.model.VisibilityChangeRequest;

import java.io.IOException;

public class VisibilityChangeHandler extends CompareEvent<VisibilityChangeRequest> {

    /** {@inheritDoc} */
    @Override
    public void handleEvent( WebSocketEventHandler eventHandler, WebsocketConnection connection, UserSession session,
                             ComparePersistence persistence, VisibilityChangeRequest data ) throws IOException {
        // With no result, the request is ignored.
        ResultModel result = persistence.getResult();
        if( result != null ) {
            PerModificationResultFilter filter =
                    (PerModificationResultFilter)persistence.getResultFilter( "PerModificationFilter" );
            // The indices refer to the list from getDifferences(true). For example, groupIndex 2
            // and modificationIndex 0 select the first modification of the third group.
            DiffGroup diffGroup = result.getDifferences( true ).get( data.getGroupIndex() );
            Modification modification = diffGroup.getModifications().get( data.getModificationIndex() );
            // The filter holds the hidden modifications, so making one visible removes it from the
            // filter.
            if( data.isVisible() ) {
                filter.removeModificationsFromFilter( new Modification[] { modification } );
            } else {
                filter.addModificationsToFilter( new Modification[] { modification } );
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName() {
        // This is the same name that CompareEventSender2.sendModificationVisibility uses for the
        // outgoing notification.
        return "modvisupdate";
    }

}
