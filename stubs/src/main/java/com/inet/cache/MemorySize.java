// Stand-in for the platform's interface com.inet.cache.MemorySize (the maker's platform is not served by any registry).
package com.inet.cache;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * A value that knows the memory it takes. Store maps use it to decide when to move values to the disk.
 */
public interface MemorySize {

    /**
     * @return the estimated number of bytes this object takes in memory
     */
    long getSizeInMemory();

    /**
     * Estimate the memory of any object: strings, arrays, collections, maps and images by their content, other
     * objects with a flat size.
     *
     * @param obj the object, may be null
     * @return the estimated number of bytes
     */
    static long getSizeOfObject( Object obj ) {
        if( obj == null ) {
            return 0;
        }
        if( obj instanceof MemorySize ) {
            return ((MemorySize)obj).getSizeInMemory();
        }
        if( obj instanceof CharSequence ) {
            return 40 + 2L * ((CharSequence)obj).length();
        }
        if( obj instanceof BufferedImage ) {
            DataBuffer buffer = ((BufferedImage)obj).getRaster().getDataBuffer();
            return 100 + (long)buffer.getSize() * buffer.getNumBanks() * DataBuffer.getDataTypeSize( buffer.getDataType() ) / 8;
        }
        if( obj.getClass().isArray() ) {
            int length = Array.getLength( obj );
            Class<?> type = obj.getClass().getComponentType();
            if( !type.isPrimitive() ) {
                long size = 16 + 8L * length;
                for( int i = 0; i < length; i++ ) {
                    size += getSizeOfObject( Array.get( obj, i ) );
                }
                return size;
            }
            int width = type == long.class || type == double.class ? 8 : type == int.class || type == float.class ? 4
                            : type == short.class || type == char.class ? 2 : 1;
            return 16 + (long)width * length;
        }
        if( obj instanceof Collection ) {
            long size = 40;
            for( Object o : (Collection<?>)obj ) {
                size += 16 + getSizeOfObject( o );
            }
            return size;
        }
        if( obj instanceof Map ) {
            long size = 48;
            for( Map.Entry<?, ?> e : ((Map<?, ?>)obj).entrySet() ) {
                size += 32 + getSizeOfObject( e.getKey() ) + getSizeOfObject( e.getValue() );
            }
            return size;
        }
        return 32;
    }
}
