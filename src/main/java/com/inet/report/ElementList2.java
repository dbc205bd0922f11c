package com.inet.report;

import java.util.ArrayList;

/**
 * The ElementList2 contains all Elements for One Table
 */
public class ElementList2 extends ArrayList<TableSource>
{

    /**
     * Add a TableSource to this ElementList2.
     * 
     * @param element TableSource to add.
     */
    public void addElement( TableSource element )
    {
        super.add( element );
        // Fires the change event after the element is in the list. The element's context must be
        // non-null.
        ReportDatabase.notifyFieldChanged( element.context.reportData, null, 3 );
    }

    /**
     * Remove a TableSource from this ElementList2.
     * 
     * @param element TableSource to remove.
     */
    public void removeElement( TableSource element )
    {
        int index = super.indexOf( element );
        // An element that is not in the list is ignored: it gets no exit call and no change event.
        if( index < 0 )
        {
            return;
        }
        TableSource removed = super.remove( index );
        removed.exit();
        ReportDatabase.notifyFieldChanged( removed.context.reportData, null, 3 );
    }

}
