/*
 * Lists the modifications whose visibility changed, as VisiblityUpdate objects of the persistence
 * layer, keeping the list that was passed in rather than a copy.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.VisiblityUpdate;

import java.util.List;

/**
 * Modifications that have been shown or hidden.
 */
@JsonData
public class VisibilityChangeResponse {

    private List<VisiblityUpdate> updates;

    /**
     * @param updates the changed modifications
     */
    public VisibilityChangeResponse( List<VisiblityUpdate> updates ) {
        this.updates = updates;
    }
}
