// Stand-in for the platform's class com.inet.cache.HardDiskStoreMap (the maker's platform is not served by any registry).
package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.MemoryObserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.ref.Cleaner;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A map of {@link InetSerializable} values that keeps the recently used values in memory and moves the others to
 * files, written with their own serializers. Without a folder, the files go into a temporary folder that is removed
 * with the map.
 */
public class HardDiskStoreMap extends AbstractMap<PersistenceKey, InetSerializable> {

    private static final Cleaner CLEANER = Cleaner.create();

    private static final String SUFFIX = ".entry";

    /** Estimated bytes of values a map keeps in memory before it moves the least recently used to the disk. */
    private final long memoryLimit = Runtime.getRuntime().maxMemory() / 10;

    /** In-memory values, least recently used first. */
    private final LinkedHashMap<PersistenceKey, InetSerializable> memory = new LinkedHashMap<>();

    private final Map<PersistenceKey, Long> sizes = new HashMap<>();

    /** Keys whose current value is in a file, with the file length. */
    private final Map<PersistenceKey, Long> onDisk = new HashMap<>();

    /** Keys whose value could not be written; they stay in memory. */
    private final Set<PersistenceKey> unwritable = new HashSet<>();

    private final TempFolder temp;

    private File folder;

    private long memorySize;

    /**
     * Create a map that swaps into a temporary folder.
     */
    public HardDiskStoreMap() {
        this.temp = new TempFolder();
        CLEANER.register( this, temp );
        MemoryObserver.register( this );
    }

    /**
     * Create a map that keeps its files in the given folder. Entries already in the folder are part of the map.
     * @param folder the folder
     */
    protected HardDiskStoreMap( File folder ) {
        this.temp = null;
        this.folder = folder;
        folder.mkdirs();
        File[] files = folder.listFiles( ( dir, name ) -> name.endsWith( SUFFIX ) );
        if( files != null ) {
            for( File file : files ) {
                String name = file.getName();
                onDisk.put( PersistenceKey.create( URLDecoder.decode( name.substring( 0, name.length() - SUFFIX.length() ), StandardCharsets.UTF_8 ) ), file.length() );
            }
        }
        MemoryObserver.register( this );
    }

    private File getFile( PersistenceKey key ) {
        if( folder == null ) {
            try {
                folder = Files.createTempDirectory( "inetcache" ).toFile();
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
            temp.folder = folder;
        }
        return new File( folder, URLEncoder.encode( key.keyValue(), StandardCharsets.UTF_8 ) + SUFFIX );
    }

    @Override
    public synchronized InetSerializable get( Object key ) {
        InetSerializable value = memory.remove( key );
        if( value != null ) {
            memory.put( (PersistenceKey)key, value );
            return value;
        }
        if( !onDisk.containsKey( key ) ) {
            return null;
        }
        PersistenceKey pKey = (PersistenceKey)key;
        try {
            value = read( getFile( pKey ) );
        } catch( IOException | ReflectiveOperationException e ) {
            throw new IllegalStateException( "Cache entry '" + key + "' can not be read", e );
        }
        keepInMemory( pKey, value );
        return value;
    }

    @Override
    public synchronized InetSerializable getIfInMemory( Object key ) {
        return memory.get( key );
    }

    @Override
    public synchronized InetSerializable put( PersistenceKey key, InetSerializable value ) {
        InetSerializable old = remove( key );
        keepInMemory( key, value );
        return old;
    }

    private void keepInMemory( PersistenceKey key, InetSerializable value ) {
        long size = MemorySize.getSizeOfObject( value );
        memory.put( key, value );
        sizes.put( key, size );
        memorySize += size;
        Iterator<PersistenceKey> eldest = memory.keySet().iterator();
        while( memorySize > memoryLimit && memory.size() > 1 && eldest.hasNext() ) {
            PersistenceKey k = eldest.next();
            if( !onDisk.containsKey( k ) && (unwritable.contains( k ) || !write( k )) ) {
                continue;
            }
            eldest.remove();
            memorySize -= sizes.remove( k );
        }
    }

    /**
     * Write the value of the key to its file.
     * @return false if the value can not be written and stays in memory
     */
    private boolean write( PersistenceKey key ) {
        InetSerializable value = memory.get( key );
        File file = getFile( key );
        try( DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( file ) ) ) ) {
            InetSerializer serializer = value.getSerializer();
            out.writeUTF( serializer.getClass().getName() );
            serializer.write( out, value );
        } catch( IOException | RuntimeException e ) {
            file.delete();
            unwritable.add( key );
            Logger.getLogger( HardDiskStoreMap.class.getName() ).log( Level.FINE, "Cache entry '" + key + "' stays in memory", e );
            return false;
        }
        onDisk.put( key, file.length() );
        return true;
    }

    private static InetSerializable read( File file ) throws IOException, ReflectiveOperationException {
        try( InputStream in = new BufferedInputStream( new FileInputStream( file ) ) ) {
            String name = new DataInputStream( in ).readUTF();
            Constructor<?> constructor = Class.forName( name ).getDeclaredConstructor();
            constructor.setAccessible( true );
            return ((InetSerializer<?, ?>)constructor.newInstance()).read( in );
        }
    }

    /**
     * Remove the entry.
     * @return the value if it was held in memory; a value on the disk is deleted without reading it
     */
    @Override
    public synchronized InetSerializable remove( Object key ) {
        InetSerializable old = memory.remove( key );
        unwritable.remove( key );
        if( old != null ) {
            memorySize -= sizes.remove( key );
        }
        if( onDisk.remove( key ) != null ) {
            getFile( (PersistenceKey)key ).delete();
        }
        return old;
    }

    @Override
    public synchronized boolean containsKey( Object key ) {
        return memory.containsKey( key ) || onDisk.containsKey( key );
    }

    @Override
    public synchronized int size() {
        return keySet().size();
    }

    @Override
    public synchronized void clear() {
        for( PersistenceKey key : onDisk.keySet() ) {
            getFile( key ).delete();
        }
        onDisk.clear();
        unwritable.clear();
        memory.clear();
        sizes.clear();
        memorySize = 0;
    }

    /**
     * @return a copy of the keys
     */
    @Override
    public synchronized Set<PersistenceKey> keySet() {
        Set<PersistenceKey> keys = new LinkedHashSet<>( onDisk.keySet() );
        keys.addAll( memory.keySet() );
        return keys;
    }

    /**
     * @return the entries of the keys at the time of the call; a value is loaded when it is asked for
     */
    @Override
    public Set<Map.Entry<PersistenceKey, InetSerializable>> entrySet() {
        ArrayList<PersistenceKey> keys = new ArrayList<>( keySet() );
        return new AbstractSet<Map.Entry<PersistenceKey, InetSerializable>>() {
            @Override
            public Iterator<Map.Entry<PersistenceKey, InetSerializable>> iterator() {
                Iterator<PersistenceKey> it = keys.iterator();
                return new Iterator<Map.Entry<PersistenceKey, InetSerializable>>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<PersistenceKey, InetSerializable> next() {
                        PersistenceKey key = it.next();
                        return new SimpleImmutableEntry<>( key, get( key ) );
                    }
                };
            }

            @Override
            public int size() {
                return keys.size();
            }
        };
    }

    @Override
    public synchronized long getMemorySize() {
        return memorySize;
    }

    @Override
    public synchronized long getSwapSize() {
        long size = 0;
        for( Long length : onDisk.values() ) {
            size += length;
        }
        return size;
    }

    /**
     * Write all values held in memory to the disk and release them. Values that can not be written stay in memory.
     */
    @Override
    public synchronized void swapAll() throws IOException {
        for( Iterator<PersistenceKey> it = memory.keySet().iterator(); it.hasNext(); ) {
            PersistenceKey key = it.next();
            if( onDisk.containsKey( key ) || (!unwritable.contains( key ) && write( key )) ) {
                it.remove();
                memorySize -= sizes.remove( key );
            }
        }
    }

    /**
     * Deletes the temporary folder when the map is no longer used.
     */
    private static class TempFolder implements Runnable {

        private volatile File folder;

        @Override
        public void run() {
            File dir = folder;
            if( dir != null ) {
                File[] files = dir.listFiles();
                if( files != null ) {
                    for( File file : files ) {
                        file.delete();
                    }
                }
                dir.delete();
            }
        }
    }
}
