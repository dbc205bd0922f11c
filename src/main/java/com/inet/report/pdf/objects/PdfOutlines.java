/*
 * Root of the document outline. It registers itself with the catalog on construction, builds the
 * bookmark tree from an ordered series of addItem calls with levels, and writes the root
 * dictionary. Every accepted item, whatever its level, goes into one flat list in call order,
 * while the tree structure lives in the items' parent and child links.
 */
package com.inet.report.pdf.objects;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;

import java.util.ArrayList;
import java.util.Set;

/**
 * The PDF collection of bookmark/link titles for viewing in the document outline.
 */
public class PdfOutlines extends PdfBlockObject {

    private final byte level = 0;
    private final ArrayList<PdfOutlineItem> items = new ArrayList<PdfOutlineItem>();

    public PdfOutlines( PdfDocumentContext resourcePool, PdfCatalog catalog ) {
        super( resourcePool, WriteMode.INDIRECT_FOOT );
        catalog.setOutlines( this );
    }

    public byte getLevel() {
        return level;
    }

    public void addItem( int level, String title, PdfPage pageRef, int y ) {
        // Level 0, negative levels and a missing page are all dropped without error; negative
        // levels only produce a debug log.
        if( level == 0 ) {
            return;
        } else if( level < 0 ) {
            if( ReportHelper.isDebug() ) {
                ReportHelper.logDebug( "PDF export: node " + level );
            }
            return;
        } else if (pageRef == null) {
            return;
        }
        PdfOutlineItem outlineItem = new PdfOutlineItem( getDocument(), level, pageRef, y, title );
        if( level == 1 ) {
            outlineItem.setParent( this );
        } else {
            // A deeper item arriving before any item has nothing to attach to, so it is dropped.
            if( isEmpty() ) {
                return;
            }
            // walk up from the last item to the parent for the new level
            PdfOutlineItem lastUpperItem = items.get( getItemCount() - 1 );
            int lastUpperItemLevel = lastUpperItem.getLevel();
            // The post-decrement climbs one parent per step until the ancestor's level is below
            // the new level. For example, with last item level 3 and new level 2, the tests 2<=3
            // and 2<=2 both pass, climbing twice to the level-1 ancestor.
            while( level <= lastUpperItemLevel-- ) {
                lastUpperItem = (PdfOutlineItem)lastUpperItem.getParent();
            }
            outlineItem.setParent( lastUpperItem );
            if( lastUpperItem != null ) {
                lastUpperItem.addChild( outlineItem );
            }
        }
        appendItem( outlineItem );
    }

    protected void appendItem( PdfOutlineItem item ) {
        if( item == null ) {
            return;
        }
        items.add( item );
    }

    public ArrayList<PdfOutlineItem> getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    protected void writeEntries( OutputBuffer out ) {
        if( isEmpty() ) {
            return;
        }
        out.write( PdfConstants.OUTLINES_TYPE );
        // The written count covers items of every level, not only the top-level ones.
        out.writeIntAsString( getItemCount() );
        out.write( PdfConstants.FIRST_KEY );
        out.write( items.get( 0 ).getCachedBytes() );
        out.write( PdfConstants.LAST_KEY );
        // Walks back to the last level-1 item for /Last. It stops at index 0, which holds a
        // level-1 item because deeper items are never added to an empty list.
        int lastIndex = getItemCount() - 1;
        while( lastIndex > 0 && items.get( lastIndex ).getLevel() != 1 ) {
            lastIndex--;
        }
        out.write( items.get( lastIndex ).getCachedBytes() );
    }

    @Override
    public void collectReferences( Set<PdfObject> references ) {
        super.collectReferences( references );
        addReferences( references, items );
    }

}
