/*
 * Carries, next to the user message, the key of the field whose value failed and the row of a list
 * field, with which a receiver can locate the failing input. Both values are fixed in the
 * constructor and only read afterwards; because plain fields also report row 0, the key is needed
 * to tell them apart from the first row of a list.
 */
package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;

/**
 * A value of a profile field is not valid; names the field and, for a list, the row.
 */
@InternalApi
public class ProfileUIValidationException extends ClientMessageException {

    private final String propertyKey;

    private final int itemIndex;

    /**
     * @param propertyKey the key of the field
     * @param itemIndex the index of the row of a list field, 0 for other fields
     * @param message the message for the user
     */
    public ProfileUIValidationException( String propertyKey, int itemIndex, String message ) {
        super( message );
        this.propertyKey = propertyKey;
        this.itemIndex = itemIndex;
    }

    /**
     * @return the key of the field
     */
    public String getPropertyKey() {
        return propertyKey;
    }

    /**
     * @return the index of the row
     */
    public int getItemIndex() {
        return itemIndex;
    }
}
