package com.inet.report.image;

import com.inet.classloader.ClassLoaderManager;

import java.util.Collection;

/**
 * A class for a decoder and its signature
 */
public class DecoderEntry
{

    /**
     * A byte signature for the file header to check if this format is matching.
     */
    public static class ByteSignature
    {

        private int minOffset;

        private int maxOffset;

        private byte[] bytes;


        /**
         * Create a new ByteSignature.
         * 
         * @param minOffset the offset were the search start
         * @param maxOffset the offset were the bytes must be, if not found after this value, the method #matches of this entry will return false
         * @param bytes the byte signature with the correct sortation
         */
        public ByteSignature( int minOffset, int maxOffset, byte[] bytes )
        {
            this.minOffset = minOffset;
            this.maxOffset = maxOffset;
            this.bytes = bytes;
        }


        /**
         * Check if this signature matches to the data
         * 
         * @param buffer the byte array buffer with the file data
         * @param offset the initial offset within the buffer
         * @param length the length to check
         * @return true if signature is matching
         */
        public boolean matches( byte[] buffer, int offset, int length )
        {
            // Start positions run from minOffset up to min(maxOffset + 1, length - offset -
            // bytes.length), exclusive. For 10 bytes, a 4-byte signature and maxOffset 0, only
            // position 0 is tried.
            int max = Math.min( maxOffset + 1, ( length - offset ) - bytes.length );
            for( int i = minOffset; i < max; i++ )
            {
                boolean found = true;
                for( int b = 0; b < bytes.length; b++ )
                {
                    if( buffer[offset + i + b] != bytes[b] )
                    {
                        found = false;
                        break;
                    }
                }
                if( found )
                {
                    return true;
                }
            }
            return false;
        }
    }

    private String className;

    private Collection<ByteSignature> signatures;


    /**
     * Create a new DecoderEntry for a image decoder class.
     * 
     * @param className the class name of the ImageDecoder
     * @param signatures all valid signatures
     */
    public DecoderEntry( String className, Collection<ByteSignature> signatures )
    {
        this.className = className;
        this.signatures = signatures;
    }


    /**
     * Check if the file fulfill the signatures.
     * 
     * @param buffer the byte array buffer with the file data
     * @param offset the initial offset within the buffer
     * @param length the length to check
     * @return true if the file fulfill the signatures.
     */
    public boolean matches( byte[] buffer, int offset, int length )
    {
        // Every signature must match. An entry with no signatures matches any data.
        for( ByteSignature sig : signatures )
        {
            if( !sig.matches( buffer, offset, length ) )
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Create a new ImageDecoder instance
     * 
     * @return a new ImageDecoder instance
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    public EncodedImage newDecoder() throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        // The class must have an accessible no-argument constructor. It is resolved through
        // ClassLoaderManager, not this class's loader.
        return (EncodedImage)ClassLoaderManager.classForName( className ).newInstance();
    }
}
