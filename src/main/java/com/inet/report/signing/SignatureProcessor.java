package com.inet.report.signing;

import com.inet.report.ReportHelper;
import com.inet.report.asn1.Pkcs7Writer;
import com.inet.report.biff.OutputBuffer;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * PDF signature engine.
 *
 */
public class SignatureProcessor {

    private static final String DIGEST_MD2 = "MD2";

    private static final String DIGEST_MD5 = "MD5";

    private final int keySize;

    private final PrivateKey privateKey;

    private final java.security.cert.Certificate certificate;

    private final java.security.cert.Certificate[] certificateChain;

    private final String algorithm;

    private transient Signature signature;

    private int reservedSize;

    /**
     * Instances built here hold only key material; signature stays null until withDigest creates a
     * copy. update, sign and getAlgorithmName therefore need a processor returned by withDigest.
     */
    SignatureProcessor( int keySize, PrivateKey privateKey, java.security.cert.Certificate certificate,
            java.security.cert.Certificate[] certificateChain ) {
        this.keySize = keySize;
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        this.algorithm = privateKey.getAlgorithm();
    }

    SignatureProcessor withDigest( String digestName ) {
        // Each call returns a fresh instance with its own Signature state and leaves this one
        // untouched; reservedSize starts at 0 in the copy.
        SignatureProcessor next = new SignatureProcessor( keySize, privateKey, certificate, certificateChain );

        String iname = buildAlgorithmName( digestName, algorithm );
        try {
            next.signature = Signature.getInstance( iname );
            next.signature.initSign( privateKey );
        } catch( NoSuchAlgorithmException ex ) {
            ReportHelper.error( "signing algorithm " + iname + " is not supported" );
            // An unsupported algorithm or an unusable key is logged, and null is returned instead
            // of an exception.
            return null;
        } catch( InvalidKeyException ex ) {
            ReportHelper.error( "invalid signing key used" );
            return null;
        }
        return next;
    }

    private static String buildAlgorithmName( String digestAlgorithm, String algorithm ) {
        String result = null;
        // Example: digest "SHA256" with an RSA key gives "SHA256withRSA". Names other than the six
        // listed give null.
        if( DIGEST_MD2.equals( digestAlgorithm ) || DIGEST_MD5.equals( digestAlgorithm ) ) {
            result = digestAlgorithm + "with" + algorithm;
        } else if( "SHA1".equals( digestAlgorithm ) ) {
            result = "SHA1with" + algorithm;
        } else if( "SHA256".equals( digestAlgorithm ) ) {
            result = "SHA256with" + algorithm;
        } else if( "SHA384".equals( digestAlgorithm ) ) {
            result = "SHA384with" + algorithm;
        } else if( "SHA512".equals( digestAlgorithm ) ) {
            result = "SHA512with" + algorithm;
        }
        return result;
    }

    /**
     * Update the signature with buffered data. The data can be hashed now or later the sign method.
     *
     * @param buffer the data to sign.
     */
    public void update( byte[] buffer ) {
        updateRange( buffer, 0, buffer.length );
    }

    public void updateRange( byte[] buffer, int off, int inputOffset ) {
        try {
            // The third argument is passed as the byte count read from off. Failures are logged,
            // not thrown.
            signature.update( buffer, off, inputOffset );
        } catch( Throwable e ) {
            ReportHelper.error( "signing failed : " + e.getMessage() );
        }
    }

    /**
     * Finish the signer and write the signature to the buffer.
     *
     * @param hex if true the signature is written in hex format
     * @return the singature buffer.
     */
    public byte[] sign( boolean hex ) {
        byte[] signBuf = null;
        try {
            // The raw signature is wrapped by Pkcs7Writer before optional hex encoding. If signing
            // throws, the error is logged and null is returned.
            signBuf = signature.sign();
            signBuf = Pkcs7Writer.createPlaceholder( this, signBuf );

            if( hex ) {
                OutputBuffer output = new OutputBuffer();
                for( int i = 0; i < signBuf.length; i++ ) {
                    byte b = signBuf[i];
                    output.writeByteAsHexString( b );
                }
                signBuf = output.toByteArray();
                try {
                    output.close();
                } catch( Throwable e ) {
                    //ignore
                }
            }
        } catch( SignatureException ex ) {
            ReportHelper.error( "signing failed : " + ex.getMessage() );
        }
        return signBuf;
    }

    /**
     * Get the signature key length.
     *
     * @return the key length
     */
    public int getKeyLength() {
        return keySize;
    }

    /**
     * Set the size of the reserved bytes for the signature. The reserved bytes were set in the pdf document in the
     * time<br>
     * of the signature creation.
     *
     * @param reservedSize the size of the reserved bytes
     */
    public void setReservedSize( int reservedSize ) {
        this.reservedSize = reservedSize;
    }

    /**
     * Get the size of reserved bytes fpr the signature.
     *
     * @return the reserved size of the siognature or 0 if it is not set.
     */
    public int getReservedSize() {
        return reservedSize;
    }

    /**
     * Get the actual certificate.
     *
     * @return the certificate
     */
    public java.security.cert.Certificate getCertificate() {
        return certificate;
    }

    public java.security.cert.Certificate[] getCertificateChain() {
        return certificateChain;
    }

    /**
     * Get the hash algorithm name of the signature.
     *
     * @return the name, e.g. 'SHA1', 'SHA256', ...
     */
    public String getAlgorithmName() {
        String iname = signature.getAlgorithm();
        // Example: "SHA256withRSA" gives "SHA256".
        return iname.substring( 0, iname.indexOf( "with" ) );
    }

    /**
     * Finish the signature.
     *
     * @param hex if true the signature is printed in hex format
     * @return The PKCS7 signature buffer.
     */
    public byte[] finishSignature( boolean hex ) {
        return Pkcs7Writer.createSignature( this, hex );
    }
}
