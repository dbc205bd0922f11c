// Stand-in for the platform's class com.inet.persistence.crypto.Crypto (the maker's platform is not served by any registry).
package com.inet.persistence.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.annotation.Nullable;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates the encryption of stored content: AES in counter mode, so the content can be read at any position, with
 * a key derived from a secret and a content key.
 */
public class Crypto {

    /**
     * @param secret the secret, for example the ID of the owner
     * @param key the key of the content
     * @param header the header of stored content, null for new content
     * @return the encryption
     * @throws GeneralSecurityException if the algorithm is not available
     */
    public static CryptoAlgorithm create( char[] secret, byte[] key, @Nullable EncryptionData header ) throws GeneralSecurityException {
        EncryptionData data = header != null ? header : EncryptionData.create();
        byte[] salt = data.getSalt();
        ByteBuffer secretBytes = StandardCharsets.UTF_8.encode( CharBuffer.wrap( secret ) );
        byte[] combined = new byte[key.length + salt.length + secretBytes.remaining()];
        System.arraycopy( key, 0, combined, 0, key.length );
        System.arraycopy( salt, 0, combined, key.length, salt.length );
        secretBytes.get( combined, key.length + salt.length, combined.length - key.length - salt.length );
        PBEKeySpec spec = new PBEKeySpec( secret, combined, 10000, 128 );
        byte[] aesKey = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded();
        return new CryptoAlgorithm( new SecretKeySpec( aesKey, "AES" ), data );
    }
}
