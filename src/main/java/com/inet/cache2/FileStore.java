package com.inet.cache2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ConcurrentModificationException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stores the objects in a file.
 */
class FileStore<K,V> extends Storage<K,V> {

    private File file;

    private FileStore<K,V>.FileAppendStream appendStream;

    FileStore( File directory) throws IllegalStateException {
        // The result is ignored. If the directory can't be made, createTempFile fails and
        // IllegalStateException is thrown.
        directory.mkdirs();
        try {
            // Each store gets its own uniquely named file in the directory.
            file = File.createTempFile( "inet", ".data", directory );
            appendStream = new FileAppendStream();
        } catch( IOException ex ) {
            MemoryWatcher.LOG.fatal( ex );
            throw new IllegalStateException( ex );
        }
    }
    /**
     * Store a reference to the value of this key. The value may be restored later with the key. The call of this
     * method may take some time as the value is stored.
     *
     * @param key identifies the value
     * @param value the value to store
     * @return a reference to the value, never null
     * @throws IOException if the value can't be store at this time
     */
    @Override
    public ValueRef<K,V> store( Object key, Object value ) throws IOException {
        long offset;
        long end;
        try {
            // A new ObjectOutputStream writes its own stream header each time, so each record can
            // be read alone from its offset.
            ObjectOutputStream objectOut = new ObjectOutputStream( new BufferedOutputStream( appendStream, 64*1024 ) );
            objectOut.writeObject( key );
            objectOut.writeObject( value );
            // Flushing sends all buffered bytes through the append stream while this thread holds
            // its lock.
            objectOut.flush();

            // The file length after the flush is the record end. Example: offset 1000 and end 1450
            // give size 450.
            end = file.length();
        } finally {
            // In finally so the lock is released even if serialization fails. Returns the length
            // seen before this thread's first write.
            offset = appendStream.endWrite();
        }

        return new FileValueRef<K,V>( this, offset, (int)(end-offset) );
    }

    void load( CacheEntry<K,V> cacheEntry, long offset ) throws ConcurrentModificationException {
        Object key, value;
        try {
            InputStream fileInput = new FileInputStream(file);
            // Skips to the record start, where the new ObjectInputStream finds the header written
            // for that record.
            fileInput.skip( offset );
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream( fileInput ));
            key = in.readObject();
            value = in.readObject();
            in.close();
        } catch( Exception e ) {
            ConcurrentModificationException ex = new ConcurrentModificationException(e.toString());
            ex.initCause(e);
            throw ex;
        }
        // A different key means the offset no longer belongs to this entry.
        if( cacheEntry.getKey().equals( key ) ) {
            @SuppressWarnings( "unchecked" )
            V v = (V)value;
            cacheEntry.setValue( v );
        } else {
            throw new ConcurrentModificationException( String.valueOf( cacheEntry.getKey() ) );
        }
    }

    /**
     * Close this storage. It is allowed to removes all the values from the stored. But it is also allowed to not do that.
     *
     * @throws IOException if values can't be stored or removed from the store
     */
    @Override
    void finish() throws IOException {
        // appendStream is null after the first call, so finish can run twice.
        if( appendStream != null ) {
            appendStream.close();
            appendStream = null;
        }
    }

    /**
     * The cache will be deleted and the device or memory that stored the values should be cleaned up.
     */
    @Override
    protected void finalize() {
        try {
            finish();
        } catch( IOException ex ) {
            // ignore
        }
        if( file != null ) {
            file.delete();
            file = null;
        }
    }

    /**
     * Serializes appends from several threads. A thread takes the lock on its first write and
     * keeps it until endWrite.
     */
    class FileAppendStream extends FilterOutputStream {

        private final ReentrantLock lock = new ReentrantLock();

        private long lastLength;

        FileAppendStream() throws IOException {
            super( new FileOutputStream( file ) );
        }

        @Override
        public void write( int b ) throws IOException {
            // Single-byte writes are refused. All data must come through the array form, which
            // takes the lock.
            throw new IllegalStateException( "Not supported method call" );
        }

        @Override
        public void write( byte[] b, int off, int len ) throws IOException {
            if( !lock.isHeldByCurrentThread() ) {
                lock.lock();
                // The file length before a record's first write becomes its offset.
                lastLength = file.length();
            }
            out.write( b, off, len );
        }

        long endWrite() {
            long end = lastLength;
            if( lock.isHeldByCurrentThread() ) {
                lock.unlock();
            }
            return end;

        }
    }
}
