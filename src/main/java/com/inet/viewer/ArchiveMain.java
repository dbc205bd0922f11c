/*
 * Entry point that passes its arguments unchanged to ArchiveViewer.main.
 */
package com.inet.viewer;

/**
 * Main class of a report archive saved together with the viewer (*.jar). It shows the archive data.jra of its jar.
 */
public class ArchiveMain {

    /**
     * Starts the archive viewer.
     * @param args the application parameters, an archive path or none
     */
    public static void main( String[] args ) {
        ArchiveViewer.main( args );
    }
}
