package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;

/**
 * Element containing a signature block of the PDF document form.
 */
@InternalApi
public class ControlSignature extends ControlElement {

    /**
     * The constructor
     * 
     * @param fieldName The name of the control
     * @param stateName The status of the control
     * @param pageNumber The page number of the control's occurrence
     * @param rec The rectangle describing the control's position
     * @param id the ElementID
     */
    public ControlSignature( String fieldName, String stateName, int pageNumber, Rectangle2D rec, ElementID id )
    {
        super( fieldName, stateName, pageNumber, rec, id );
    }

    @Override
    public int getCompareHash()
    {
        // Every signature control returns the same compare hash of 0, so this value never
        // distinguishes two signature blocks, whatever their name, state or position.
        return 0;
    }

    @Override
    public ElementType getType()
    {
        return ElementType.ControlSignature;
    }

}
