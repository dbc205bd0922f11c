/*
 * A difference of type MISC for values of any type, holding the old value, the new value and a
 * message key passed on to AttributeDifference.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * A difference of a value that has no difference type of its own, e.g. an attribute of an annotation.
 */
@JsonData
public class MiscAttributeDifference extends AttributeDifference<Object>
{
    /**
     * Create a difference.
     *
     * @param oldValue the value in the first document
     * @param newValue the value in the second document
     * @param messageKey the key of the message that describes the difference
     */
    public MiscAttributeDifference( Object oldValue, Object newValue, String messageKey )
    {
        // Every instance uses TYPE.MISC, so the message key is what tells these differences apart.
        super( TYPE.MISC, oldValue, newValue, messageKey );
    }
}
