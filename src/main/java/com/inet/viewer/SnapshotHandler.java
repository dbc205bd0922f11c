/*
 * Wraps an Image in a Transferable that offers only DataFlavor.imageFlavor and places it on the
 * system clipboard, where it stays until another program replaces it.
 */
package com.inet.viewer;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts a snapshot of a selected area of the viewer on the system clipboard.
 */
class SnapshotHandler {

    /**
     * Stores the image on the system clipboard.
     * @param snapshot the image
     */
    static void storeSnapshot( final Image snapshot ) {
        // The anonymous class captures the final snapshot parameter and hands out that same image
        // whenever a paste asks for the data.
        Transferable transferable = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }

            @Override
            public boolean isDataFlavorSupported( DataFlavor flavor ) {
                return DataFlavor.imageFlavor.equals( flavor );
            }

            @Override
            public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException {
                // Any other flavor throws UnsupportedFlavorException, as the Transferable contract
                // requires.
                if( !isDataFlavorSupported( flavor ) ) {
                    throw new UnsupportedFlavorException( flavor );
                }
                return snapshot;
            }
        };
        // The owner is null, so no lostOwnership notice arrives when the contents are replaced.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents( transferable, null );
    }
}
