package com.inet.report.pdf.encrypt;

import com.inet.pdf.encryption.PdfEncryptionText;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.ExemptionMechanism;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encapsulates PDF password and key transformations shared by the RC4 and AES
 * encryptors: random byte generation, the password padding block and PDF hex
 * string rendering, MD5-based object-key derivation, document ID computation,
 * user-password selection, PDF permission-flag bit computation, and AES
 * availability detection.
 */
public class PdfCryptoUtil {

    /** 32-byte password padding block. */
    static final byte[] passwordPadding = {
        (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
        (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
        (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
        (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A
    };

    /**
     * Filled lazily by isAesSupported. Null means the AES-256 probe has not run yet; after the
     * first run it stays TRUE or FALSE for the life of the class.
     */
    private static Boolean aesSupported;

    /**
     * Generates cryptographically secure random bytes with SHA1PRNG, falling back
     * to the default SecureRandom if that algorithm is not available.
     *
     * @param count the number of random bytes
     * @return the random bytes of given size
     */
    static byte[] secureRandomBytes( int count )
    {
        // A count of zero gives an empty array. A negative count throws NegativeArraySizeException
        // before any generator is created.
        byte[] array = new byte[count];
        try {
            SecureRandom rand = SecureRandom.getInstance( "SHA1PRNG" );
            rand.nextBytes( array );
        } catch( NoSuchAlgorithmException e ) {
            // The fallback still uses SecureRandom, so the bytes come from a secure generator
            // either way; only the algorithm differs.
            ReportHelper.error( "Algorithm SHA1PRNG not found" );
            SecureRandom rand = new SecureRandom();
            rand.nextBytes( array );
        }

        return array;
    }

    /**
     * Generates random bytes with java.util.Random; not cryptographically secure.
     *
     * @param count the number of random bytes
     * @return the random bytes of given size
     */
    static byte[] randomBytes( int count )
    {
        byte[] array = new byte[count];
        Random rand = new Random();
        rand.nextBytes( array );
        return array;
    }

    /**
     * Converts a user or owner password to bytes. If the encoding is not null, an
     * attempt is made to use it, but in case of errors, we fall back to the
     * default conversion.
     *
     * @param pw the password
     * @param enc which encoding to use
     * @return the password, or null if null or an empty password was input.
     */
    static byte[] passwordToBytes( String pw, String enc )
    {
        // Null and empty passwords both yield null, which padPassword turns into the bare 32-byte
        // padding block.
        if( pw == null || pw.length() == 0 )
            return null;
        byte[] passwordBytes = null;
        if( enc != null ) {
            try {
                passwordBytes = pw.getBytes( enc );
            } catch( Throwable e ) {
                ReportHelper.error( "Error during password converting with encoding: " + enc );
            }
        }
        // Reached when no encoding was given or when the encoding failed; either way
        // FontUtils.getBytes does the conversion.
        if( passwordBytes == null ) {
            passwordBytes = FontUtils.getBytes( pw );
        }
        return passwordBytes;
    }

    /**
     * Copies up to 32 bytes of the password and fills the rest with the padding block.
     *
     * @param arr array with the password
     * @return the padded password
     */
    static byte[] padPassword( byte[] arr )
    {
        byte[] padded = new byte[passwordPadding.length];
        int padSize;
        if( arr != null ) {
            // Only the first 32 password bytes are used. A 40-byte password loses its last 8
            // bytes; a 5-byte password gets 27 padding bytes appended.
            padSize = Math.min( 32, arr.length );
            System.arraycopy( arr, 0, padded, 0, padSize );
        } else {
            padSize = 0;
        }
        // Zero when the password has 32 or more bytes, so no padding is copied in that case.
        int remaining = padded.length - padSize;
        if( remaining > 0 ) {
            System.arraycopy( passwordPadding, 0, padded, padSize, remaining );
        }
        return padded;
    }

    /**
     * Converts an integer to a byte array with little Endian ordering.
     *
     * @param contentVal input
     * @return the byte array
     */
    static byte[] intToLittleEndianBytes( int contentVal )
    {
        byte[] arr = new byte[4];
        // Lowest byte first. For example, 0x12345678 gives {0x78, 0x56, 0x34, 0x12}, and -1 gives
        // four 0xFF bytes.
        arr[0] = (byte)(contentVal);
        arr[1] = (byte)(contentVal >> 8);
        arr[2] = (byte)(contentVal >> 16);
        arr[3] = (byte)(contentVal >> 24);
        return arr;
    }

    /**
     * Converts to PDF hex String byte array.
     *
     * @param arr input
     * @param size number of bytes to be written
     * @return PDF hex String byte array, or null if the input is null
     */
    public static byte[] toPdfHexString( byte[] arr, int size )
    {
        if( arr != null ) {
            OutputBuffer buffer = new OutputBuffer();
            buffer.write( '<' );
            // Only the first size bytes are rendered, and they are wrapped in angle brackets. A
            // size larger than arr.length throws ArrayIndexOutOfBoundsException.
            for( int i = 0; i < size; i++ ) {
                buffer.writeByteAsHexString( arr[i] );
            }
            buffer.write( '>' );
            byte[] result = buffer.toByteArray();
            // The result has already been copied out, so a failure while closing is ignored.
            try {
                buffer.close();
            } catch( Throwable t ) {/*empty*/}
            return result;
        }
        return null;
    }

    /**
     * Compute document ID.
     * @param time creation time of the document
     * @return byte array of the document id
     */
    public static byte[] computeDocumentId( long time )
    {
        byte[] id = null;
        StringBuilder builder = new StringBuilder();
        builder.append( "PDF Export document identifier: " ); //$NON-NLS-1$
        builder.append( 176 );
        builder.append( ":" ); //$NON-NLS-1$
        builder.append( time );
        try {
            MessageDigest md = MessageDigest.getInstance( "MD5" ); //$NON-NLS-1$
            // The input depends only on the given time, so two documents with the same time get
            // the same 16-byte MD5 id.
            id = md.digest( FontUtils.getBytes( builder.toString() ) );
        } catch( Throwable e ) {
            ReportHelper.unwrapString( "DocID calculation failed: default will be used" ); //$NON-NLS-1$
            // The fallback is also 16 bytes, matching the MD5 length, but it cannot be reproduced
            // from the time.
            id = randomBytes( 16 );
        }
        return id;
    }

    /**
     * Computes the key for a single object.
     * @param seedKeyBytes the document encryption key
     * @param md5Digest the digest to use
     * @param objNum object number
     * @param objGeneration generation number of the object
     * @param isAES indicates if the encryption algorithm is AES
     * @return the key to use for the object in the encryption, or null if not possible
     */
    static byte[] computeObjectKey( byte[] seedKeyBytes, MessageDigest md5Digest, int objNum, int objGeneration, boolean isAES )
    {
        byte[] result = null;
        if( seedKeyBytes != null ) {
            int seedLen = seedKeyBytes.length;
            // Layout is the seed, then 3 bytes of objNum and 2 bytes of objGeneration, plus 4 salt
            // bytes for AES. A 16-byte seed gives 21 bytes for RC4 and 25 for AES.
            byte[] keyBlock = new byte[isAES ? seedLen + 9 : seedLen + 5];
            System.arraycopy( seedKeyBytes, 0, keyBlock, 0, seedLen );
            // Only the low 24 bits of objNum and the low 16 bits of objGeneration enter the key,
            // in little-endian order.
            keyBlock[seedLen] = (byte)objNum;
            keyBlock[seedLen + 1] = (byte)(objNum >> 8);
            keyBlock[seedLen + 2] = (byte)(objNum >> 16);
            keyBlock[seedLen + 3] = (byte)objGeneration;
            keyBlock[seedLen + 4] = (byte)(objGeneration >> 8);
            if( isAES ) {
                // AES appends 0x73416C54, which is "sAlT" in ASCII
                keyBlock[seedLen + 5] = (byte)0x73;
                keyBlock[seedLen + 6] = (byte)0x41;
                keyBlock[seedLen + 7] = (byte)0x6C;
                keyBlock[seedLen + 8] = (byte)0x54;
            }
            // The digest must not hold earlier input. Both callers pass getMd5Digest(), which
            // resets it.
            result = md5Digest.digest( keyBlock );
            // take the first 16 bytes for encryption = 128 bit
            if( result.length > 16 ) {
                byte[] reslt = new byte[16];
                System.arraycopy( result, 0, reslt, 0, 16 );
                result = reslt;
            }
        }
        return result;
    }

    /**
     * Reads the user and owner passwords from the configuration and selects an
     * encryption algorithm. The algorithm chosen depends on whether AES 256 is
     * supported by the Java environment.
     *
     * @param encConfig properties of the encryption configuration
     * @return an array of string containing algorithm, owner password and user
     * password
     */
    public static String[] resolvePasswords( Properties encConfig )
    {

        String algo = null;
        String opass = null;
        String upass = null;

        if( encConfig != null ) {

            opass = encConfig.getProperty( "opass" );
            upass = encConfig.getProperty( "upass" );
            // Only the presence of "init" matters, not its value. When present, passwords go
            // through sanitizeText; otherwise they are hex-decoded.
            boolean needDecode = encConfig.getProperty( "init" ) != null;

            // An empty password is treated as absent.
            if( upass != null && upass.length() == 0 ) {
                ReportHelper.error( "Invalid user password: length=0" );
                upass = null;
            }

            if( opass != null && opass.length() == 0 ) {
                ReportHelper.error( "Invalid owner password: length=0" );
                opass = null;
            }

            // With neither password set, algo, opass and upass all remain null.
            if( (opass != null || upass != null) ) {
                // AES-256 is chosen when the runtime passes the AES-256 probe, AES-128 otherwise.
                // RC4 is never chosen here.
                algo = isAesSupported() ? PdfEncryptor.AES256_ALGORITHM : PdfEncryptor.AES128_ALGORITHM;

                if( opass != null ) {
                    if( needDecode ) {
                        opass = PdfEncryptionText.sanitizeText( opass, algo );
                    } else {
                        opass = ReportHelper.decodeHexString( opass );
                    }
                }
                // A missing user password takes the owner password, which is already decoded, so
                // it is not decoded twice.
                if( upass == null ) {
                    upass = opass;
                } else {
                    if( needDecode ) {
                        upass = PdfEncryptionText.sanitizeText( upass, algo );
                    } else {
                        upass = ReportHelper.decodeHexString( upass );
                    }
                }
            }
        }

        // The order is fixed: index 0 is the algorithm, 1 the owner password, 2 the user password.
        String[] passwords = {algo, opass, upass};
        return passwords;
    }

    /**
     * Computes permission flags based on user preferences. All further flags are
     * left set to false.
     *
     * @param isPrintingAllowed whether printing is allowed
     * @param isEditingAllowed whether editing is allowed
     * @return permission flags in bit representation
     */
    public static int computePermissions( boolean isPrintingAllowed, boolean isEditingAllowed )
    {
        boolean isExtractingContentAllowed = false;
        boolean isExtractingTextAccessibilityAllowed = false;

        // Each of the two choices feeds two flag parameters; the four remaining parameters are
        // always false.
        return Permissions.buildFlags( isEditingAllowed, isPrintingAllowed, //
                isEditingAllowed, isPrintingAllowed, //
                isExtractingTextAccessibilityAllowed, false, //
                isExtractingContentAllowed, isExtractingTextAccessibilityAllowed );
    }

    /**
     * Tests whether this computer supports AES-256 bit encryption.
     */
    private static void detectAesSupport()
    {

        // stays false unless the AES-256 test succeeds
        aesSupported = false;

        // Only the acceptance of a 32-byte key is being probed; the encrypted output is not used.
        byte[] keyData = new byte[32]; // placeholder 256 bit test key
        // Exactly one 16-byte block, which NoPadding requires.
        byte[] test16bytes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf};

        try {
            SecretKeySpec secretKey = new SecretKeySpec( keyData, "AES" );
            Cipher cipher = Cipher.getInstance( "AES/ECB/NoPadding" );
            cipher.init( Cipher.ENCRYPT_MODE, secretKey );
            byte[] encryptedText = cipher.doFinal( test16bytes );
            if( encryptedText != null ) {
                // A non-null exemption mechanism means the cipher needs extra setup, so AES-256 is
                // reported as unsupported.
                ExemptionMechanism exMech = cipher.getExemptionMechanism();
                if( exMech != null ) {
                    // an exemption mechanism is required, leave the flag unset
                    return;
                }
            }
            aesSupported = true;
        } catch( InvalidKeyException e ) {
            // 256 bit key not permitted, leave the flag unset
        } catch( Exception e ) {
            // Other failures are logged and leave aesSupported false. The probe is not retried
            // because the field is no longer null.
            ReportHelper.printStackTrace( e );
        }
        String bits = (aesSupported ? "256" : "128");
        ReportHelper.info( "PDF encryption with AES-" + bits + " is possible" );
    }

    /**
     * Test whether AES-256 is supported.
     * @return true if supported
     */
    public static synchronized boolean isAesSupported()
    {
        // Synchronized so the probe runs at most once even with concurrent callers.
        if( aesSupported == null ) {
            detectAesSupport();
        }
        return aesSupported;
    }
}
