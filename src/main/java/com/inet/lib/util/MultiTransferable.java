/*
 * Combines several transferables into one by keeping two parallel vectors, where the flavor at
 * index i is served by the source at the same index. add appends every flavor of a transferable
 * together with that transferable. Lookups scan in insertion order, so when two sources offer
 * equal flavors, the one added first answers.
 */
package com.inet.lib.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * A transferable that offers multiple transferables as one.
 * 
 */
public class MultiTransferable implements Transferable {

    /**
     * Parallel to sources: entries at the same index belong together, so both vectors grow only
     * together, as in add.
     */
    private Vector flavors = new Vector();

    private Vector sources = new Vector();

    /**
     * Adds all flavors of the given transferable.
     * 
     * @param t the transferable to add
     */
    public void add( Transferable t ) {
        DataFlavor flavor[] = t.getTransferDataFlavors();
        for( int i = 0; i < flavor.length; i++ ) {
            flavors.add( flavor[i] );
            sources.add( t );
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
        for( int i = 0; i < flavors.size(); i++ ) {
            if( flavor.equals( (DataFlavor)flavors.get( i ) ) ) {
                // The first matching index wins, so a duplicate flavor from a later source is
                // listed but never served.
                return ( (Transferable)sources.get( i ) ).getTransferData( flavor );
            }
        }
        throw new UnsupportedFlavorException( flavor );
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] f = new DataFlavor[flavors.size()];
        flavors.toArray( f );
        return f;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    public boolean isDataFlavorSupported( DataFlavor flavor ) {
        for( int i = 0; i < flavors.size(); i++ ) {
            if( flavor.equals( (DataFlavor)flavors.get( i ) ) ) return true;
        }
        return false;
    }
}
