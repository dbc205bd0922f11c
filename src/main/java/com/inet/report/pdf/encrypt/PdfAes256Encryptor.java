package com.inet.report.pdf.encrypt;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.text.Normalizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Contains utility methods used to encrypt buffers using AES-256.
 *
 */
public class PdfAes256Encryptor implements PdfEncryptor {

    private SecretKeySpec fileKey;

    private EncryptionDict dictionary;

    private Cipher cipher;

    /**
     * The four salts are filled in place by deriveEntry during init, 8 bytes each.
     */
    private byte[] userValidationSalt = new byte[8];

    private byte[] userKeySalt = new byte[8];

    private byte[] ownerValidationSalt = new byte[8];

    private byte[] ownerKeySalt = new byte[8];

    private String userPassword;

    private String ownerPassword;

    private byte[] userPasswordBytes;

    private byte[] ownerPasswordBytes;

    // holds the IV and the cipher text of the last encrypt call
    private OutputBuffer buffer = new OutputBuffer();

    /**
     * Constructor.
     *
     * @param key
     *            the encryption key
     * @param dictionary
     *            the encryption dictionary
     * @param ownerPass
     *            the owner password
     * @param userPass
     *            the user password
     */
    PdfAes256Encryptor( SecretKeySpec key, EncryptionDict dictionary, String ownerPass, String userPass )
    {
        super();

        this.dictionary = dictionary;
        this.ownerPassword = ownerPass;
        this.userPassword = userPass;
        // init replaces fileKey with a new random key, so the key passed here is not the one used
        // for encryption.
        this.fileKey = key;
    }

    /**
     * Encrypts a buffer. This method can be repeatedly called with new buffers.
     * The returned OutputBuffer is valid until the next call to encrypt.
     *
     * @param data
     *            the data to encrypt
     * @return the encrypted buffer
     */
    @Override
    public OutputBuffer encrypt( byte[] data )
    {
        try {
            // initCipher clears the shared buffer and writes a new IV, so any buffer returned
            // earlier now holds the new result.
            Cipher cipher1 = initCipher();
            byte[] encrypt = cipher1.doFinal( data );
            buffer.write( encrypt );
        } catch( GeneralSecurityException e ) {
            ReportHelper.printStackTrace( e );
            throw new IllegalStateException( "Encryption failed: " + e.getMessage() );
        }
        // The same instance is returned on every call. Callers must copy its content before
        // calling encrypt again.
        return buffer;
    }

    @Override
    public void init()
    {
        // Generate a random key to be used to encrypt the document
        byte[] key = PdfCryptoUtil.secureRandomBytes( 32 );

        // This must precede deriveEntry and computePermsEntry, which both use fileKey.
        fileKey = new SecretKeySpec( key, "AES" );

        // A null user password stays null and is left out of the hashes; a missing owner password gets a random substitute.
        userPasswordBytes = toNormalizedBytes( userPassword );
        ownerPasswordBytes = ownerPassword == null ? PdfCryptoUtil.secureRandomBytes( 8 ) : toNormalizedBytes( ownerPassword );

        byte[] userEntry = new byte[48];
        byte[] ownerEntry = new byte[48];
        byte[] userKey = null;
        byte[] ownerKey = null;

        try {
            // Initialize user entry
            userKey = deriveEntry( userPasswordBytes, userEntry, userValidationSalt, userKeySalt, null );
            dictionary.setUserKey( userEntry );
            dictionary.setUserEncKey( userKey );

            // Initialize owner entry
            ownerKey = deriveEntry( ownerPasswordBytes, ownerEntry, ownerValidationSalt, ownerKeySalt, userEntry );
            // The owner entry was derived after the user entry because its hashes include the
            // 48-byte userEntry.
            dictionary.setOwnerKey( ownerEntry );
            dictionary.setOwnerEncKey( ownerKey );

            // Initialize permissions entry
            byte[] permsEntry = computePermsEntry();
            dictionary.setPerms( permsEntry );
        } catch( GeneralSecurityException e ) {
            // Errors are only logged. Entries set before the failure stay in the dictionary, and
            // init returns normally.
            ReportHelper.error( "Can not initialize user entry: " + e.getMessage() );
        }
    }

    @Override
    public void setObjectIds( int id1, int id2 )
    {
        // Do nothing

    }

    /**
     * Computes a 48 byte password entry (hash, validation salt, key salt) and the
     * file key encrypted with the password.
     *
     * @param passwordBytes
     *            the password bytes, may be null
     * @param userEntry
     *            receives the 48 byte entry
     * @param validationSalt
     *            Incoming validationSalt being initialized
     * @param keySalt
     *            The key Salt being initialized
     * @param userKey
     *            the user entry to include in the hashes, or null
     * @return the encrypted file key
     * @throws GeneralSecurityException
     *             Exception through error
     */

    private byte[] deriveEntry( byte[] passwordBytes, byte[] userEntry, byte[] validationSalt, byte[] keySalt, byte[] userKey ) throws GeneralSecurityException
    {

        byte[] key = null;

        // 16 random bytes are split into two 8-byte salts, which are written into the caller's
        // arrays.
        byte[] randomBytes = PdfCryptoUtil.secureRandomBytes( 16 );

        System.arraycopy( randomBytes, 0, validationSalt, 0, 8 );
        System.arraycopy( randomBytes, 8, keySalt, 0, 8 );

        MessageDigest md = MessageDigest.getInstance( "SHA-256" );

        if( passwordBytes != null ) {
            md.update( passwordBytes );
        }

        md.update( validationSalt );
        if( userKey != null ) {
            md.update( userKey );
        }
        byte[] hash = md.digest();
        // Entry layout: bytes 0–31 are the hash, 32–39 the validation salt, and 40–47 the key
        // salt, 48 bytes in total.
        System.arraycopy( hash, 0, userEntry, 0, 32 );

        System.arraycopy( validationSalt, 0, userEntry, 32, 8 );
        System.arraycopy( keySalt, 0, userEntry, 40, 8 );

        // The second hash covers the key salt instead of the validation salt. Its 32 bytes become
        // the AES-256 key that wraps the file key.
        if( passwordBytes != null ) {
            md.update( passwordBytes );
        }
        md.update( keySalt );
        if( userKey != null ) {
            md.update( userKey );
        }
        hash = md.digest();

        // The 32-byte file key is exactly two AES blocks, so no padding is needed and the output
        // is 32 bytes.
        Cipher aesCipher = Cipher.getInstance( "AES/CBC/NOPADDING" );
        byte[] zeroIv = new byte[16];
        IvParameterSpec zeroIVSpec = new IvParameterSpec( zeroIv );

        SecretKeySpec aesKey = new SecretKeySpec( hash, "AES" );
        try {
            aesCipher.init( Cipher.ENCRYPT_MODE, aesKey, zeroIVSpec );
        } catch( InvalidAlgorithmParameterException e ) {
            aesCipher.init( Cipher.ENCRYPT_MODE, aesKey );
        }

        key = aesCipher.doFinal( fileKey.getEncoded() );

        return key;
    }

    /**
     * Computes the encrypted permissions entry.
     *
     * @return the 16 encrypted permission bytes
     */

    private byte[] computePermsEntry() throws GeneralSecurityException
    {
        // Layout: bytes 0–3 hold the permissions little-endian, 4–7 are 0xFF, 8 is 'T' or 'F',
        // 9–11 are "adb", and 12–15 are 'n'. That fills exactly one block for ECB without padding.
        byte[] permsValue = new byte[16];

        int permsInt = dictionary.getPermissions();
        // Enter first four bytes as the permission settings

        int i = 0;
        for( ; i < 4; i++ ) {
            // For example, permissions of -4 give the bytes FC FF FF FF.
            permsValue[i] = (byte)(permsInt >> i * 8 & 0xff);
        }

        for( ; i < 8; i++ ) {
            permsValue[i] = (byte)0xFF;
        }
        boolean encryptMetaData = dictionary.getEncryptMetadata();

        permsValue[i++] = (byte)(encryptMetaData ? 'T' : 'F');
        permsValue[i++] = (byte)'a';
        permsValue[i++] = (byte)'d';
        permsValue[i++] = (byte)'b';
        for( ; i < 16; i++ ) {
            permsValue[i] = (byte)'n';
        }

        Cipher cipher = Cipher.getInstance( "AES/ECB/NOPADDING" );
        cipher.init( Cipher.ENCRYPT_MODE, fileKey );
        // returns encrypted permissions bytes
        cipher.init( Cipher.ENCRYPT_MODE, fileKey );
        byte[] permsEntry = cipher.doFinal( permsValue );
        return permsEntry;
    }

    /**
     * Normalizes a cleartext password with NFKC and converts it to UTF-8 bytes,
     * truncated to 127 bytes.
     *
     * @param inputText
     *            password
     * @return converted password bytes, or null if the password is null
     */
    private byte[] toNormalizedBytes( String inputText )
    {
        byte[] myPassword = null;
        if( inputText != null ) {
            // NFKC makes equivalent Unicode spellings of a password produce the same bytes.
            String tmpPass = Normalizer.normalize( inputText, Normalizer.Form.NFKC );
            try {
                myPassword = tmpPass.getBytes( "UTF-8" );
            } catch( Exception e ) {
                ReportHelper.printStackTrace( e );
                myPassword = FontUtils.getBytes( tmpPass );
            }
            // Passwords are capped at 127 bytes; a 200-byte password keeps its first 127 bytes.
            if( myPassword.length > 127 ) {
                byte[] newPassword = new byte[127];
                System.arraycopy( myPassword, 0, newPassword, 0, newPassword.length );
                myPassword = newPassword;
            }
        }
        return myPassword;
    }

    private Cipher initCipher() throws GeneralSecurityException
    {
        if( cipher == null ) {
            // The cipher is created once and then re-initialized with a fresh IV on every call.
            cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        }
        // write IV
        // generate random IV
        byte[] cipherIv = PdfCryptoUtil.secureRandomBytes( 16 );
        // The buffer is cleared first so it holds only the current IV and cipher text.
        buffer.reset();
        buffer.write( cipherIv );

        // initialize the cipher with that IV
        IvParameterSpec ivSpec = new IvParameterSpec( cipherIv );
        cipher.init( Cipher.ENCRYPT_MODE, fileKey, ivSpec );
        return cipher;
    }

    @Override
    public void writeTo( OutputBuffer output )
    {
        dictionary.writeTo( output );
    }

}
