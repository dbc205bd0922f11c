package com.inet.report.pdf.encrypt;

import com.inet.report.biff.OutputBuffer;

import java.security.MessageDigest;
import java.util.Date;

/**
 * Encrypts PDF objects with RC4. Also computes the owner and user entries of
 * the encryption dictionary.
 *
 */
public class PdfRc4Encryptor implements PdfEncryptor {

    /**
     * Flag constant, true.
     */
    private static final boolean EXTRA_SEED_ENABLED = true;

    /**
     * When true, four 0xFF bytes are hashed into the standard encryption key;
     * always false.
     */
    private static final boolean EXTRA_SEED_DISABLED = !EXTRA_SEED_ENABLED;

    /**
     * Length in bytes of a padded password.
     */
    private static final int MAX_LOGINS = 32;

    /**
     * Number of MD5 iterations applied to a hash.
     */
    private static final int STANDARD_HASH_ITERATIONS = 50;

    /**
     * Number of RC4 passes with XOR-modified keys.
     */
    private static final int RC4_PASSES = 20;

    /**
     * Length in bytes of the RC4 key (128 bit).
     */
    private static final int FULL_ENTROPY_LENGTH = 16;

    /**
     * Size of the RC4 state table.
     */
    private static final int MINIMUM_STATE_TABLE_SIZE_BYTES = 256;

    /**
     * With bits and byte arrays, this operation extracts the lowest 8 bits from an
     * integer value.
     */
    private static final int LOW_BYTE_BITS = 255;

    /**
     * Set by init through hashKey. It holds 16 bytes and is null before init.
     */
    private byte[] encryptionKey;

    private final byte[] documentId; // the first element of the ID array
    private final String userPassword;
    private final String ownerPassword;
    private final Date creationDate;

    private byte[] paddedUserPassword;

    private MessageDigest md5Digest;
    /**
     * The state table is shared by deriveKey, deriveOwnerEntry and encryptWithKey. Every
     * rc4KeySchedule call resets it, so these calls must not interleave.
     */
    private byte[] rc4State = new byte[MINIMUM_STATE_TABLE_SIZE_BYTES];
    // counters for the encryption algorithm
    private int x;
    /**
     * x and y persist between rc4Crypt calls, so several calls after one key schedule continue a
     * single key stream.
     */
    private int y;
    private final EncryptionDict dictionary;
    private int objectNumber;
    private int generation;

    /**
     * Constructor.
     *
     * @param dict the encryption dictionary
     * @param ownerPass the owner password
     * @param userPass the user password
     * @param creationDate the creation date
     * @param documentId the document id
     */
    PdfRc4Encryptor( EncryptionDict dict, String ownerPass, String userPass, Date creationDate, byte[] documentId )
    {
        this.dictionary = dict;
        this.ownerPassword = ownerPass;
        this.userPassword = userPass;
        this.creationDate = creationDate;
        this.documentId = documentId;
    }

    /**
     * Constructor for a helper instance without dictionary and passwords.
     *
     * @param creationDate the creation date
     */
    PdfRc4Encryptor( Date creationDate )
    {
        // Used as a helper by the AES-128 encryptor. It has no dictionary, so its methods take the
        // dictionary as an argument; init and writeTo are not meant for this instance.
        this( null, null, null, creationDate, null );
    }

    /**
     * Computes the owner entry, the encryption key and the user entry of the
     * dictionary.
     */
    @Override
    public void init()
    {
        paddedUserPassword = PdfCryptoUtil.padPassword( PdfCryptoUtil.passwordToBytes( userPassword, null ) );
        // The owner entry comes first because hashKey reads it from the dictionary; the user entry
        // comes last because it needs the key.
        deriveKey( dictionary, getMd5Digest(), paddedUserPassword, ownerPassword );
        encryptionKey = hashKey( dictionary, paddedUserPassword, getMd5Digest(), documentId, false );
        deriveOwnerEntry( dictionary, getMd5Digest(), documentId, encryptionKey );
    }

    /**
     * Computes the owner entry of the dictionary from the owner password and the
     * padded user password.
     *
     * @param dict
     *            - the encryptionDictionary
     * @param md5Digest1
     *            - a MD5 engine
     * @param paddedPwd
     *            - the padded representation of the user password
     * @param ownerPass
     *            - the owner password; when null, a random value is used
     */
    void deriveKey( EncryptionDict dict, MessageDigest md5Digest1, byte[] paddedPwd, String ownerPass )
    {
        byte[] originalOwnerPassword = null; // the owner password, if any

        if( ownerPass == null ) {
            // use a random substitute owner password
            originalOwnerPassword = PdfCryptoUtil.secureRandomBytes( 8 );
        } else {
            originalOwnerPassword = PdfCryptoUtil.passwordToBytes( ownerPass, null );
        }
        byte[] ownerCandidate = md5Digest1.digest( PdfCryptoUtil.padPassword( originalOwnerPassword ) );
        md5Digest1.reset();
        // 50 more MD5 rounds, each over the previous 16-byte result.
        for( int i = 0; i < STANDARD_HASH_ITERATIONS; ++i ) {
            ownerCandidate = md5Digest1.digest( ownerCandidate );
        }
        byte[] seed = new byte[FULL_ENTROPY_LENGTH];
        System.arraycopy( ownerCandidate, 0, seed, 0, FULL_ENTROPY_LENGTH );
        // A copy is made because rc4Crypt works in place and would otherwise overwrite the
        // caller's padded password.
        byte[] resultBytes = new byte[paddedPwd.length];
        System.arraycopy( paddedPwd, 0, resultBytes, 0, paddedPwd.length );

        byte[] key = new byte[FULL_ENTROPY_LENGTH];
        // 20 passes, each re-encrypting the previous output. Pass j XORs every seed byte with j;
        // for example, pass 3 flips the two lowest bits.
        for( int j = 0; j < RC4_PASSES; j++ ) {
            for( int i = 0; i < key.length; i++ ) {
                key[i] = (byte)(seed[i] ^ j);
            }

            rc4KeySchedule( key );
            // Processes 32 bytes, so paddedPwd must be at least 32 bytes long.
            resultBytes = rc4Crypt( resultBytes, MAX_LOGINS );
        }
        dict.setOwnerKey( resultBytes );
    }

    /**
     * Computes the 16 byte encryption key from the padded user password, the
     * owner entry, the permissions and the document id.
     *
     * @param dict
     *            the dictionary is needed for parameters to the hashing.
     * @param paddedUserPwd
     *            the padded user password
     * @param md5Digest
     *            a valid MD5 hash engine
     * @param documentId1
     *            the document id, may be null
     * @param isStandardEncryption
     *            true for AES-128, false for RC4
     * @return the encryption key
     */
    byte[] hashKey( EncryptionDict dict, byte[] paddedUserPwd, MessageDigest md5Digest, byte[] documentId1, boolean isStandardEncryption )
    {
        byte[] trueKey = new byte[FULL_ENTROPY_LENGTH];
        // The digest must be clean on entry; getMd5Digest() provides that.
        md5Digest.update( paddedUserPwd );
        md5Digest.update( dict.getOwnerKey() );
        md5Digest.update( PdfCryptoUtil.intToLittleEndianBytes( dict.getPermissions() ) );
        // A null id is simply left out of the hash.
        if( documentId1 != null ) {
            md5Digest.update( documentId1 );
        }

        // disabled: four 0xFF bytes are not hashed
        if( isStandardEncryption && EXTRA_SEED_DISABLED ) {
            md5Digest.update( PdfCryptoUtil.intToLittleEndianBytes( -1 ) );
        }

        byte[] hashCandidate = md5Digest.digest();

        // 50 further rounds. The first 16 bytes of the final digest, which is all of it for MD5,
        // become the key.
        for( int j = 1; j <= STANDARD_HASH_ITERATIONS; j++ ) {
            hashCandidate = md5Digest.digest( hashCandidate );
        }

        System.arraycopy( hashCandidate, 0, trueKey, 0, trueKey.length );

        return trueKey;
    }

    /**
     * Computes the user entry of the dictionary from the document id and the
     * encryption key.
     *
     * @param dict
     *            the non-null dictionary
     * @param md5Digest
     *            a valid MD5 engine
     * @param documentId1
     *            the document id
     * @param trueKey
     *            byte[], the encryption key used in the main algorithm
     */
    void deriveOwnerEntry( EncryptionDict dict, MessageDigest md5Digest, byte[] documentId1, byte[] trueKey )
    {
        // The reset discards any input left over from earlier use.
        md5Digest.reset();
        md5Digest.update( PdfCryptoUtil.passwordPadding );
        // MD5 of the padding block followed by the document id, giving 16 bytes.
        byte[] partialKey = md5Digest.digest( documentId1 );

        byte[] userKey = new byte[32];
        System.arraycopy( partialKey, 0, userKey, 0, 16 );
        for( int i = 16; i < userKey.length; i++ ) {
            userKey[i] = (byte)0x00;
        }
        byte[] locallyEncryptedKeyValue = new byte[FULL_ENTROPY_LENGTH];
        for( int j = 0; j < RC4_PASSES; j++ ) {
            for( int i = 0; i < trueKey.length; i++ ) {
                locallyEncryptedKeyValue[i] = (byte)(trueKey[i] ^ j);
            }

            rc4KeySchedule( locallyEncryptedKeyValue );
            // Only the first 16 bytes are encrypted; bytes 16–31 of the stored entry stay zero.
            userKey = rc4Crypt( userKey, FULL_ENTROPY_LENGTH );
        }
        dict.setUserKey( userKey );
    }

    /**
     * Determines the key to use for the object in the encryption.
     *
     * @param objectNumber
     *            current object/field number
     * @param generation
     *            generation, extracted from object reference
     * @return the object key
     */
    private byte[] rc4ObjectKey( int objectNumber, int generation )
    {
        MessageDigest md5Dig = getMd5Digest();
        return PdfCryptoUtil.computeObjectKey( encryptionKey, md5Dig, objectNumber, generation, false );
    }

    /**
     * Prepares the digest engine. Also called internally when computing hash
     * codes.
     *
     * @return a matching MD5 digest
     * @throws RuntimeException if MD5 is not available
     */
    MessageDigest getMd5Digest()
    {
        // The cached digest is reset on every call, so each use starts clean. A digest obtained
        // earlier must not still be in use when this is called again.
        if( md5Digest == null ) {
            try {
                md5Digest = MessageDigest.getInstance( "MD5" );
            } catch( Throwable e1 ) {
                throw new RuntimeException( "MD5 not available: " + e1.getMessage() );
            }
        } else {
            md5Digest.reset();
        }
        return md5Digest;
    }

    /**
     * Encrypts the data in place with the key of the given object.
     *
     * @param data
     *            the byte[] to encrypt
     * @param size
     *            the number of bytes to use
     * @param objectNumber
     *            ID of current object
     * @param generation
     *            version of the object
     * @return encoded data
     */
    byte[] encryptWithKey( byte[] data, int size, int objectNumber, int generation )
    {
        byte[] key = rc4ObjectKey( objectNumber, generation );
        rc4KeySchedule( key );
        // Encrypts in place, so the caller's array is overwritten.
        return rc4Crypt( data, size );
    }

    /**
     * Runs the RC4 key schedule: resets the state table and the counters and
     * permutes the state with the key.
     *
     * @param key
     *            represents an arbitrary length of bits
     */
    void rc4KeySchedule( byte[] key )
    {
        int stPos = 0;
        int keyPos = 0;
        int tmpY = 0;
        for( int j = 0; j < MINIMUM_STATE_TABLE_SIZE_BYTES; j++ ) {
            rc4State[j] = (byte)j;
        }
        x = 0;
        y = 0;
        for( int i = 0; i < MINIMUM_STATE_TABLE_SIZE_BYTES; i++ ) {
            // Addition binds tighter than &, so the whole sum is masked to 0–255, which also
            // removes the sign of Java bytes. An empty key would fail on key[0].
            tmpY = key[keyPos] + rc4State[i] + tmpY & LOW_BYTE_BITS;
            byte tmpByte = rc4State[i];
            // stPos always equals i here, so this swaps state[i] and state[tmpY].
            rc4State[stPos++] = rc4State[tmpY];
            rc4State[tmpY] = tmpByte;
            keyPos = (keyPos + 1) % key.length;
        }
    }

    /**
     * Applies the RC4 key stream of the last prepared state table to the data in
     * place.
     *
     * @param rawData
     *            the byte[] to encrypt
     * @param numberOfBytes
     *            how many bytes to process, no more than ought to be there
     * @return the same array
     */
    byte[] rc4Crypt( byte[] rawData, int numberOfBytes )
    {
        for( int index = 0; index < numberOfBytes; index++ ) {
            // As in the key schedule, the mask applies to the whole sum and keeps both counters in
            // 0–255.
            x = x + 1 & LOW_BYTE_BITS;
            y = rc4State[x] + y & LOW_BYTE_BITS;

            // swap values of sx and sy in state table
            byte temp = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = temp;
            // The sum is masked because signed state bytes could otherwise give a negative index.
            byte z_t = rc4State[rc4State[x] + rc4State[y] & LOW_BYTE_BITS];
            rawData[index] = (byte)(rawData[index] ^ z_t);
        }
        return rawData;
    }

    @Override
    public OutputBuffer encrypt( byte[] data )
    {
        // The caller's array is encrypted in place and then copied into the returned buffer.
        data = encryptWithKey( data, data.length, objectNumber, generation );
        OutputBuffer out = new OutputBuffer( data.length );
        out.write( data );
        return out;
    }

    @Override
    public void setObjectIds( int id1, int id2 )
    {
        objectNumber = id1;
        generation = id2;
    }

    @Override
    public void writeTo( OutputBuffer buf )
    {
        dictionary.writeTo( buf );
    }

}
