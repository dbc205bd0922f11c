// Stand-in for the platform's class com.inet.persistence.crypto.EncryptionData (the maker's platform is not served by any registry).
package com.inet.persistence.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * The plain header in front of encrypted content: a marker, the salt of the key and the initial counter.
 */
public class EncryptionData {

    private static final byte[] MARKER = "ICRY1".getBytes( StandardCharsets.US_ASCII );

    private static final int SIZE = 16;

    private final byte[] salt;

    private final byte[] iv;

    private EncryptionData( byte[] salt, byte[] iv ) {
        this.salt = salt;
        this.iv = iv;
    }

    /**
     * @return new header data with a random salt and initial counter
     */
    static EncryptionData create() {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SIZE];
        byte[] iv = new byte[SIZE];
        random.nextBytes( salt );
        random.nextBytes( iv );
        return new EncryptionData( salt, iv );
    }

    /**
     * Reads the header at the start of a stream.
     *
     * @param in the stream, read up to the end of the header
     * @return the header or null if the content has no header
     * @throws IOException if reading fails
     */
    @Nullable
    public static EncryptionData get( InputStream in ) throws IOException {
        byte[] header = in.readNBytes( MARKER.length + 2 * SIZE );
        if( header.length < MARKER.length + 2 * SIZE || !Arrays.equals( MARKER, Arrays.copyOf( header, MARKER.length ) ) ) {
            return null;
        }
        return new EncryptionData( Arrays.copyOfRange( header, MARKER.length, MARKER.length + SIZE ),
                        Arrays.copyOfRange( header, MARKER.length + SIZE, header.length ) );
    }

    /**
     * @return true, the content behind the header is encrypted
     */
    public boolean isEncrypted() {
        return true;
    }

    /**
     * @return the number of bytes of the header
     */
    public int getHeaderSize() {
        return MARKER.length + 2 * SIZE;
    }

    /**
     * @return the header to write in front of the encrypted content
     */
    public byte[] getFileHeader() {
        byte[] header = Arrays.copyOf( MARKER, getHeaderSize() );
        System.arraycopy( salt, 0, header, MARKER.length, SIZE );
        System.arraycopy( iv, 0, header, MARKER.length + SIZE, SIZE );
        return header;
    }

    byte[] getSalt() {
        return salt.clone();
    }

    byte[] getIv() {
        return iv.clone();
    }
}
