package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;

/**
 * Checkbox element on the page
 */
@InternalApi
public class ControlCheckBox extends ControlElement {

    /**
     * Unchecked state
     */
    public static final int STATE_UNCHECKED = 1;

    /**
     * Checked state
     */
    public static final int STATE_CHECKED = 2;

    /**
     * Checkbox element on the page
     * 
     * @param fieldname The name of the checkbox
     * @param stateName current state name
     * @param pageNumber page index
     * @param rec location and size of the checkbox
     * @param id the identifier of this checkbox
     */
    public ControlCheckBox( String fieldname, String stateName, int pageNumber, Rectangle2D rec, ElementID id )
    {
        super( fieldname, stateName, pageNumber, rec, id );
    }

    @Override
    public int getCompareHash()
    {
        // Every checkbox returns the same compare hash of 0, so this value never tells two
        // checkboxes apart.
        return 0;
    }

    /**
     * Check if the checkbox is checked.
     * 
     * @return true if checked.
     * @throws IllegalStateException if the checkbox is uninitialized
     */
    public boolean isChecked() throws IllegalStateException
    {
        // An undefined state throws instead of reading as unchecked. Only the state id
        // STATE_CHECKED (2) counts as checked, and any other defined id reads as unchecked.
        if( isStateUndefined() )
        {
            throw new IllegalStateException( "The checkbox is not initialized" );
        }
        return ( getStateID() == STATE_CHECKED );
    }

    @Override
    public ElementType getType()
    {
        return ElementType.ControlCheckBox;
    }

}
