package com.inet.i.resource;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Handling of a zip that is an entry of a ZipFile, read by reusing the last opened stream.
 */
class ZipStreamArchive implements ZipSource {

    private ZipFile        zipFile;

    private ZipEntry       zipEntry;

    private ZipInputStream zipStream;

    private ZipEntry       entry;

    /**
     * The nested zip is read one entry after the other from the outer entry's stream, so only one
     * entry's data can be read at a time.
     */
    ZipStreamArchive( ZipFile zipFile, ZipEntry zipEntry ) throws IOException, FileNotFoundException {
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
        InputStream inputStream = zipFile.getInputStream( zipEntry );
        if( inputStream == null ) {
            throw new FileNotFoundException( zipFile.getName() + '/' + zipEntry.getName() );
        }
        this.zipStream = new ZipInputStream( inputStream );
    }

    @Override
    public String getName() {
        return zipEntry.getName();
    }

    @Override
    public ZipEntry getEntry( String entryName ) throws IOException {
        String currentName = entry == null ? null : entry.getName();
        // Asking for the current entry again returns it without moving, so the stream stays on its
        // data.
        if( entryName.equals( currentName ) ) {
            return entry;
        }
        while( true ) {
            // Scans forward; at the end the stream is reopened from the start, so the search wraps
            // around.
            entry = zipStream.getNextEntry();
            if( entry == null ) {
                // reopen stream
                zipStream.close();
                InputStream inputStream = zipFile.getInputStream( zipEntry );
                this.zipStream = new ZipInputStream( inputStream );
                entry = zipStream.getNextEntry();
                // With no current entry the pass started at the beginning, so reaching the end
                // means the name is not there.
                if( currentName == null ) {
                    return null;
                }
            }
            String name = entry.getName();
            if( name.equals( entryName ) ) {
                return entry;
            }
            // check if we have already read the whole archive but no entry found
            if( name.equals( currentName ) ) {
                return null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closes only the nested stream; the outer ZipFile stays open.
        zipStream.close();
    }

    @Override
    public InputStream getInputStream( ZipEntry entry ) throws IOException {
        if( entry == this.entry ) {
            // The shared stream; any later getEntry moves it, so a reader must finish before
            // asking for another entry.
            return entryStream();
        }
        if( getEntry( entry.getName() ) != null ) {
            return entryStream();
        }
        return null;
    }

    /**
     * Wraps the shared stream so that closing it by a reader keeps the nested stream open.
     */
    private InputStream entryStream() {
        return new FilterInputStream( zipStream ) {
            @Override
            public void close() throws IOException {
                // the shared stream is closed only by close() of this archive
            }
        };
    }
}
