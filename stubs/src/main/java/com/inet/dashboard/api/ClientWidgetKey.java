// Stand-in for the platform's class com.inet.dashboard.api.ClientWidgetKey (the maker's platform is not served by any registry).
package com.inet.dashboard.api;

import com.inet.id.GUID;

import java.util.Objects;

/**
 * Identifies a widget shown to a client: the client and the ID of the widget.
 */
public class ClientWidgetKey {

    private final String clientID;

    private final GUID widgetID;

    /**
     * @param clientID the client
     * @param widgetID the ID of the widget
     */
    public ClientWidgetKey( String clientID, GUID widgetID ) {
        this.clientID = clientID;
        this.widgetID = widgetID;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ClientWidgetKey && Objects.equals( clientID, ((ClientWidgetKey)obj).clientID ) && Objects.equals( widgetID, ((ClientWidgetKey)obj).widgetID );
    }

    @Override
    public int hashCode() {
        return Objects.hash( clientID, widgetID );
    }

    @Override
    public String toString() {
        return clientID + '/' + widgetID;
    }
}
