package com.inet.report.pdf.encrypt;

import com.inet.report.biff.OutputBuffer;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts PDF objects with AES-128. The owner and user entries of the
 * dictionary are computed with the help of the RC4 encryptor.
 */
public class PdfAes128Encryptor implements PdfEncryptor {

    private String userPassword;
    private String ownerPassword;
    private byte[] encryptionKey;
    private byte[] documentId; // the first element of the ID array
    private byte[] paddedUserPassword;

    private MessageDigest md5Digest;

    private int objectNumber;
    private int generation;

    private Date creationDate;

    private EncryptionDict dictionary;


    /**
     * Constructor.
     *
     * @param dict the encryption dictionary
     * @param ownerPass the owner password
     * @param userPass the user password
     * @param creationDate the creation date
     * @param documentId the document id
     */
    PdfAes128Encryptor( EncryptionDict dict, String ownerPass, String userPass, //
                     Date creationDate, byte[] documentId )
    {
        this.dictionary = dict;
        this.ownerPassword = ownerPass;
        this.userPassword = userPass;
        this.documentId = documentId;
        this.creationDate = creationDate;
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
    private byte[] aesObjectKey( int objectNumber, int generation )
    {
        MessageDigest md5Dig = getMd5Digest();
        // The AES variant appends the four salt bytes before hashing, giving a 16-byte object key.
        return PdfCryptoUtil.computeObjectKey( encryptionKey, md5Dig, objectNumber, generation, true );
    }

    /**
     * Computes the encryption key and the owner and user entries of the dictionary.
     */
    @Override
    public void init()
    {
        // A null encoding means the default conversion is used. A null or empty user password
        // becomes the bare padding block.
        paddedUserPassword = PdfCryptoUtil.padPassword( PdfCryptoUtil.passwordToBytes( userPassword, null ) );

        // create a temporary encryptor with RC4 to compute the O and U values
        PdfRc4Encryptor encryptor = new PdfRc4Encryptor( creationDate );

        // compute the owner entry in the dictionary
        encryptor.deriveKey( dictionary, encryptor.getMd5Digest(), paddedUserPassword, ownerPassword );
        // deriveKey must run first because hashKey reads the owner entry from the dictionary, and
        // deriveOwnerEntry needs the key returned here.
        encryptionKey = encryptor.hashKey( dictionary, paddedUserPassword, getMd5Digest(), documentId, true );

        // compute the user entry in the dictionary
        encryptor.deriveOwnerEntry( dictionary, getMd5Digest(), documentId, encryptionKey );
    }

    /**
     * Prepares the digest engine. Also called internally when computing hash
     * codes.
     *
     * @return a matching MD5 digest
     * @throws RuntimeException if MD5 is not available
     */
    private MessageDigest getMd5Digest()
    {
        // The cached digest is reset on every call, so each use starts clean. A digest obtained
        // earlier must not still be in use when this is called again.
        if( md5Digest == null ) {
            try {
                md5Digest = MessageDigest.getInstance( "MD5" );
            } catch( Throwable e1 ) {
                // MD5 failure is rethrown unchecked, so callers need not declare it.
                throw new RuntimeException( "MD5 not available: " + e1.getMessage() );
            }
        } else {
            md5Digest.reset();
        }
        return md5Digest;
    }

    /**
     * Encrypts the data with the key of the given object.
     *
     * @param c
     *            the data to encrypt
     * @param sizeBytes
     *            the number of bytes
     * @param objectNumber
     *            ID of current object
     * @param generation
     *            version of the object
     * @return the encrypted byte[]
     * @throws GeneralSecurityException
     *             if there is an error with the encryption setup
     */
    private byte[] encryptBytes( byte[] c, int sizeBytes, int objectNumber, int generation ) throws GeneralSecurityException
    {
        byte[] cipher = aesCbcEncrypt( aesObjectKey( objectNumber, generation ), c, sizeBytes );
        return cipher;
    }

    /**
     * Encrypts the byte[] with AES in CBC mode and PKCS5 padding. The result
     * starts with the 16 byte random initialization vector followed by the
     * cipher text.
     *
     * @param objectKey
     *            the encryption key for the current object
     * @param plainText
     *            the byte[] to be encrypted
     * @param sizeBytes
     *            not used, the whole array is encrypted
     * @return the initialization vector and the cipher text
     * @throws GeneralSecurityException
     *             if there is an error with the encryption setup
     */
    private byte[] aesCbcEncrypt( byte[] objectKey, byte[] plainText, int sizeBytes ) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );

        // random initialization vector
        byte[] cipherIv = PdfCryptoUtil.secureRandomBytes( 16 );
        // The IV goes first, so the output is the 16-byte IV followed by the cipher text. For
        // example, 20 plain bytes padded to 32 give 48 bytes in total.
        OutputBuffer stream = new OutputBuffer();
        stream.write( cipherIv );

        // initialize the cipher with that IV
        SecretKeySpec key = new SecretKeySpec( objectKey, PdfEncryptor.AES_ALGORITHM );
        IvParameterSpec ivSpec = new IvParameterSpec( cipherIv );
        // A fresh IV per call makes equal plaintexts encrypt differently.
        cipher.init( Cipher.ENCRYPT_MODE, key, ivSpec );

        // write the encrypted data
        byte[] tail = cipher.doFinal( plainText );
        stream.write( tail );

        return stream.toByteArray();
    }

    @Override
    public OutputBuffer encrypt( byte[] data )
    {
        try {
            // Uses the ids from the last setObjectIds call; both are 0 if it was never called.
            byte[] encrypted = encryptBytes( data, data.length, objectNumber, generation );
            OutputBuffer res = new OutputBuffer( encrypted.length );
            res.write( encrypted );
            return res;
        } catch( GeneralSecurityException e ) {
            // Only the message of the checked exception is kept, not the exception itself.
            throw new IllegalStateException( "ERROR: " + e.getMessage() );
        }
    }


    @Override
    public void setObjectIds( int id1, int id2 )
    {
        objectNumber = id1;
        generation = id2;
    }

    @Override
    public void writeTo( OutputBuffer output )
    {
        dictionary.writeTo( output );
    }

}
