/*
 * Identifies one modification by the index of its group and its index within that group, together
 * with whether it should be shown. An unset index reads as 0, which addresses the first group or
 * modification, and an unset visible flag reads as false.
 */
package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.AbstractData;

/**
 * A difference that the client shows or hides.
 */
@JsonData
public class VisibilityChangeRequest extends AbstractData {

    private int groupIndex;

    private int modificationIndex;

    private boolean visible;

    private VisibilityChangeRequest() {
        super( null );
    }

    /**
     * @return the index of the difference group
     */
    public int getGroupIndex() {
        return groupIndex;
    }

    /**
     * @return the index of the modification in its group
     */
    public int getModificationIndex() {
        return modificationIndex;
    }

    /**
     * @return true to show the modification
     */
    public boolean isVisible() {
        return visible;
    }
}
