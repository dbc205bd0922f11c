// Stand-in for the platform's class com.inet.persistence.PersistenceEntry (the maker's platform is not served by any registry).
package com.inet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.annotation.Nullable;

/**
 * A file of the persistence.
 */
public class PersistenceEntry {

    private final File file;

    /**
     * @param file the file
     */
    PersistenceEntry( File file ) {
        this.file = file;
    }

    /**
     * @return the path of the file
     */
    public String getPath() {
        return file.getPath();
    }

    /**
     * @return true if the entry has content
     */
    public boolean exists() {
        return file.isFile();
    }

    /**
     * @return the size of the content
     */
    public long size() {
        return file.length();
    }

    /**
     * @return the URL of the content
     */
    public URL toURL() {
        try {
            return file.toURI().toURL();
        } catch( MalformedURLException ex ) {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * @return the content as UTF-8 text or null if there is no content
     * @throws IOException if reading fails
     */
    @Nullable
    public String getString() throws IOException {
        return exists() ? new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) : null;
    }

    /**
     * @param content the new content as UTF-8 text
     * @throws IOException if writing fails
     */
    public void setString( String content ) throws IOException {
        try( OutputStream out = getOutputStream() ) {
            out.write( content.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * @return the content or null if there is no content
     * @throws IOException if reading fails
     */
    @Nullable
    public InputStream getInputStream() throws IOException {
        return exists() ? new FileInputStream( file ) : null;
    }

    /**
     * @return a stream that replaces the content
     * @throws IOException if writing fails
     */
    public OutputStream getOutputStream() throws IOException {
        Files.createDirectories( file.getAbsoluteFile().getParentFile().toPath() );
        return new FileOutputStream( file );
    }

    /**
     * Removes the content.
     */
    public void delete() {
        try {
            Files.deleteIfExists( file.toPath() );
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }
}
