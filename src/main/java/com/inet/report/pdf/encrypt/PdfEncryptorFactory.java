package com.inet.report.pdf.encrypt;

import com.inet.report.config.font.FontUtils;

import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

/**
 * Creates PdfEncryptors.
 * 
 */
public class PdfEncryptorFactory {

    /**
     * Creates an encryptor
     * 
     * @param algorithmAbbreviation
     *            algorithm found in {@link PdfEncryptor}
     * @param ownerPassword
     *            password to lock the PDF completely
     * @param userPassword
     *            password to be entered by users for some functionalities
     * @param perm
     *            permission flags to control what actions are possible
     * @param encryptMetadata
     *            not used, the metadata is always encrypted
     * @param time
     *            the time when the encryption takes place
     * @param docId
     *            document Id for AES-128 and RC4 encryption mechanism; not used for AES-256
     * @return PdfEncryptor, or null for an unknown algorithm
     */
    public static PdfEncryptor createEncryptor( String algorithmAbbreviation, String ownerPassword, String userPassword, int perm,
                                                boolean encryptMetadata, Date time, byte[] docId )
    {
        EncryptionDict dictionary = new EncryptionDict();
        dictionary.setPermissions( perm );
        // The encryptMetadata argument is not read, so AES-256 always writes 'T' into byte 8 of
        // the perms entry.
        dictionary.setEncryptMetadata( true );

        // Matching ignores case. The default identifier is mapped to RC4 before dispatch.
        if( PdfEncryptor.DEFAULT_ALGORITHM.equalsIgnoreCase( algorithmAbbreviation ) ) {
            algorithmAbbreviation = PdfEncryptor.RC4_ALGORITHM;
        }

        PdfEncryptor encryptor = null;

        if( PdfEncryptor.RC4_ALGORITHM.equalsIgnoreCase( algorithmAbbreviation ) ) {
            dictionary.setVersion( 2 );
            dictionary.setRevision( 3 );
            // A 128-bit length matches the 16-byte RC4 key from hashKey.
            dictionary.setLength( 128 );
            encryptor = new PdfRc4Encryptor( dictionary, ownerPassword, userPassword, time, docId );
        } else if( PdfEncryptor.AES128_ALGORITHM.equalsIgnoreCase( algorithmAbbreviation ) ) {
            dictionary.setVersion( 4 );
            dictionary.setRevision( 4 );
            dictionary.setLength( 128 );
            dictionary.setAuthEvent( FontUtils.getBytes( "/DocOpen" ) );
            dictionary.setStdCF( FontUtils.getBytes( "/AESV2" ) );
            // 16 bytes matches the 16-byte AES-128 object key.
            dictionary.setCfLength( 16 );
            dictionary.setStmF( FontUtils.getBytes( "/StdCF " ) );
            dictionary.setStrF( FontUtils.getBytes( "/StdCF " ) );
            encryptor = new PdfAes128Encryptor( dictionary, ownerPassword, userPassword, time, docId );
        } else if( PdfEncryptor.AES256_ALGORITHM.equalsIgnoreCase( algorithmAbbreviation ) ) {
            // PdfAes256Encryptor.init replaces this key with a new random one.
            byte[] key = PdfCryptoUtil.secureRandomBytes( 32 );
            SecretKeySpec formerEncryptKey = new SecretKeySpec( key, PdfEncryptor.AES_ALGORITHM );
            dictionary.setVersion( 5 );
            dictionary.setRevision( 5 );
            dictionary.setAuthEvent( FontUtils.getBytes( "/DocOpen" ) );
            dictionary.setStdCF( FontUtils.getBytes( "/AESV3" ) );
            // 32 bytes matches the 256-bit file key.
            dictionary.setCfLength( 32 );
            dictionary.setStmF( FontUtils.getBytes( "/StdCF " ) );
            dictionary.setStrF( FontUtils.getBytes( "/StdCF " ) );
            encryptor = new PdfAes256Encryptor( formerEncryptKey, dictionary, ownerPassword, userPassword );
        }

        // An unknown algorithm returns null, and the prepared dictionary is discarded.
        if( encryptor != null ) {
            encryptor.init();
        }
        return encryptor;
    }

}
