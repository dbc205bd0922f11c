// Stand-in for the platform's class com.inet.persistence.crypto.CryptoAlgorithm (the maker's platform is not served by any registry).
package com.inet.persistence.crypto;

import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of one stored content, see {@link Crypto}.
 */
public class CryptoAlgorithm {

    private static final int BLOCK = 16;

    private final SecretKeySpec key;

    private final EncryptionData data;

    CryptoAlgorithm( SecretKeySpec key, EncryptionData data ) {
        this.key = key;
        this.data = data;
    }

    /**
     * @return the header to store in plain in front of the encrypted content
     */
    public EncryptionData getEncryptionData() {
        return data;
    }

    /**
     * @param out the target of the encrypted content, without header
     * @return a stream that encrypts into the target
     * @throws IOException if the encryption can not be started
     */
    public OutputStream getEncryptingStream( OutputStream out ) throws IOException {
        return new CipherOutputStream( out, cipher( 0 ) );
    }

    /**
     * @param encrypted the encrypted content, without header
     * @return the read access to the decrypted content
     */
    public RandomAccessRead getDecryptRA( RandomAccessRead encrypted ) {
        return new RandomAccessRead() {
            private long position;

            @Override
            public int read( byte[] buffer, int offset, int length ) throws IOException {
                long blockStart = position - position % BLOCK;
                int skip = (int)(position - blockStart);
                byte[] in = new byte[skip + length];
                encrypted.seek( blockStart );
                int count = 0;
                while( count < in.length ) {
                    int read = encrypted.read( in, count, in.length - count );
                    if( read < 0 ) {
                        break;
                    }
                    count += read;
                }
                if( count <= skip ) {
                    return length == 0 ? 0 : -1;
                }
                byte[] out = cipher( blockStart / BLOCK ).update( in, 0, count );
                int result = count - skip;
                System.arraycopy( out, skip, buffer, offset, result );
                position += result;
                return result;
            }

            @Override
            public void seek( long newPosition ) {
                position = newPosition;
            }

            @Override
            public long length() throws IOException {
                return encrypted.length();
            }

            @Override
            public void close() throws IOException {
                encrypted.close();
            }
        };
    }

    /**
     * A cipher in counter mode that starts at the given block.
     */
    private Cipher cipher( long block ) throws IOException {
        try {
            byte[] counter = new BigInteger( 1, data.getIv() ).add( BigInteger.valueOf( block ) ).toByteArray();
            byte[] iv = new byte[BLOCK];
            int length = Math.min( counter.length, BLOCK );
            System.arraycopy( counter, counter.length - length, iv, BLOCK - length, length );
            Cipher cipher = Cipher.getInstance( "AES/CTR/NoPadding" );
            cipher.init( Cipher.ENCRYPT_MODE, key, new IvParameterSpec( iv ) );
            return cipher;
        } catch( GeneralSecurityException ex ) {
            throw new IOException( ex );
        }
    }
}
