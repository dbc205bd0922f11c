// Stand-in for the platform's class com.inet.persistence.PersistenceEntry (the maker's platform is not served by any registry).
// An entry is a path below the folder of the persistence: its value is the file of that path, its children are the
// files and folders in the folder of that path.
package com.inet.persistence;

import com.inet.persistence.crypto.Crypto;
import com.inet.persistence.crypto.CryptoAlgorithm;
import com.inet.persistence.crypto.EncryptionData;
import com.inet.persistence.file.FileRandomAccessRead;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entry of the persistence: a value and child entries.
 */
public class PersistenceEntry {

    private final File root;

    private final String path;

    /**
     * @param root the folder of the persistence
     * @param path the path of the entry, "" for the root or starting with '/'
     */
    PersistenceEntry( File root, String path ) {
        this.root = root;
        this.path = path;
    }

    File file() {
        return new File( root, path );
    }

    /**
     * @return the path in the persistence, starting with '/'
     */
    public String getPath() {
        return path.isEmpty() ? "/" : path;
    }

    /**
     * @return the last element of the path
     */
    public String getName() {
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }

    /**
     * @param subPath a path relative to this entry, separated by '/'
     * @return the entry
     */
    public PersistenceEntry resolve( String subPath ) {
        StringBuilder builder = new StringBuilder( path );
        for( String element : subPath.split( "/" ) ) {
            if( element.isEmpty() || element.equals( "." ) ) {
                continue;
            }
            if( element.equals( ".." ) ) {
                throw new IllegalArgumentException( "Invalid path: " + subPath );
            }
            builder.append( '/' ).append( element );
        }
        return new PersistenceEntry( root, builder.toString() );
    }

    /**
     * @return the child entries, sorted by name
     */
    @Nonnull
    public List<PersistenceEntry> getChildren() {
        List<PersistenceEntry> children = new ArrayList<>();
        String[] names = file().list();
        if( names != null ) {
            Arrays.sort( names );
            for( String name : names ) {
                children.add( resolve( name ) );
            }
        }
        return children;
    }

    /**
     * @return true if the entry has a value or children
     */
    public boolean exists() {
        return file().exists();
    }

    /**
     * @return the size of the value
     */
    public long size() {
        return file().length();
    }

    /**
     * @return the time of the last change of the value, 0 if there is none
     */
    public long lastModified() {
        return file().lastModified();
    }

    /**
     * @return the URL of the value
     */
    public URL toURL() {
        try {
            return file().toURI().toURL();
        } catch( MalformedURLException ex ) {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * @return the value as UTF-8 text or null if there is no value
     * @throws UncheckedIOException if reading fails
     */
    @Nullable
    public String getString() {
        byte[] bytes = getBytes();
        return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
    }

    /**
     * @param content the new value as UTF-8 text
     * @throws UncheckedIOException if writing fails
     */
    public void setString( String content ) {
        try( OutputStream out = getOutputStream() ) {
            out.write( content.getBytes( StandardCharsets.UTF_8 ) );
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * @param content the new value
     * @throws UncheckedIOException if writing fails
     */
    public void setBytes( byte[] content ) {
        try( OutputStream out = getOutputStream() ) {
            out.write( content );
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * @return the value or null if there is none
     * @throws UncheckedIOException if reading fails
     */
    @Nullable
    public byte[] getBytes() {
        try( InputStream in = getInputStream() ) {
            return in == null ? null : in.readAllBytes();
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * @return the value or null if there is none
     * @throws IOException if reading fails
     */
    @Nullable
    public InputStream getInputStream() throws IOException {
        return file().isFile() ? new FileInputStream( file() ) : null;
    }

    /**
     * @return read access to the value or null if there is none
     * @throws IOException if reading fails
     */
    @Nullable
    public RandomAccessRead getRandomAccessRead() throws IOException {
        return file().isFile() ? new FileRandomAccessRead( file() ) : null;
    }

    /**
     * @return a stream that replaces the value
     * @throws IOException if writing fails
     */
    public OutputStream getOutputStream() throws IOException {
        Files.createDirectories( file().getAbsoluteFile().getParentFile().toPath() );
        return new FileOutputStream( file() );
    }

    /**
     * Replaces the value with the content of a stream and closes it.
     *
     * @param content the new value
     * @throws IOException if reading or writing fails
     */
    public void setInputStream( InputStream content ) throws IOException {
        try( InputStream in = content; OutputStream out = getOutputStream() ) {
            in.transferTo( out );
        }
    }

    /**
     * Removes the value.
     */
    public void delete() {
        deleteValue();
    }

    /**
     * Removes the value; the children stay.
     */
    public void deleteValue() {
        try {
            if( file().isFile() ) {
                Files.deleteIfExists( file().toPath() );
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * Removes the value and all children.
     */
    public void deleteTree() {
        if( !file().exists() ) {
            return;
        }
        try( Stream<java.nio.file.Path> paths = Files.walk( file().toPath() ) ) {
            for( java.nio.file.Path p : (Iterable<java.nio.file.Path>)paths.sorted( Comparator.reverseOrder() )::iterator ) {
                Files.deleteIfExists( p );
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * The same entry, whose value is stored encrypted: a plain header and the encrypted content. A value without
     * header is read as it is.
     *
     * @param secret the secret, for example the ID of the owner
     * @param key the key of the content
     * @return the encrypting entry
     */
    public PersistenceEntry getCryptoInstance( char[] secret, byte[] key ) {
        PersistenceEntry plain = this;
        return new PersistenceEntry( root, path ) {
            @Override
            public InputStream getInputStream() throws IOException {
                RandomAccessRead read = getRandomAccessRead();
                if( read == null ) {
                    return null;
                }
                try {
                    byte[] bytes = new byte[(int)read.length()];
                    int count = 0;
                    for( int n; count < bytes.length && (n = read.read( bytes, count, bytes.length - count )) >= 0; ) {
                        count += n;
                    }
                    return new ByteArrayInputStream( bytes, 0, count );
                } finally {
                    read.close();
                }
            }

            @Override
            public RandomAccessRead getRandomAccessRead() throws IOException {
                EncryptionData header;
                try( InputStream in = plain.getInputStream() ) {
                    if( in == null ) {
                        return null;
                    }
                    header = EncryptionData.get( in );
                }
                RandomAccessRead read = plain.getRandomAccessRead();
                if( header == null ) {
                    return read;
                }
                int offset = header.getHeaderSize();
                RandomAccessRead body = new RandomAccessRead() {
                    @Override
                    public int read( byte[] buffer, int off, int length ) throws IOException {
                        return read.read( buffer, off, length );
                    }

                    @Override
                    public void seek( long position ) throws IOException {
                        read.seek( position + offset );
                    }

                    @Override
                    public long length() throws IOException {
                        return read.length() - offset;
                    }

                    @Override
                    public void close() throws IOException {
                        read.close();
                    }
                };
                body.seek( 0 );
                try {
                    return Crypto.create( secret, key, header ).getDecryptRA( body );
                } catch( GeneralSecurityException ex ) {
                    body.close();
                    throw new IOException( ex );
                }
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                try {
                    CryptoAlgorithm crypto = Crypto.create( secret, key, null );
                    OutputStream out = plain.getOutputStream();
                    out.write( crypto.getEncryptionData().getFileHeader() );
                    return crypto.getEncryptingStream( new FilterOutputStream( out ) {
                        @Override
                        public void write( byte[] b, int off, int len ) throws IOException {
                            out.write( b, off, len );
                        }
                    } );
                } catch( GeneralSecurityException ex ) {
                    throw new IOException( ex );
                }
            }
        };
    }
}
