package com.inet.report.config.validation.server;

import com.inet.lib.layout2.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Implementation to generate the private key if it is RSA encoded PKCS8 and the related certificate
 */
public class CertificateKeyReader {

    /**
     * The certificated stream
     */
    private InputStream certificateStream;

    /**
     * The private key stream, must be encoded in PKCS8
     */
    private InputStream privateKeyStream;

    /**
     * These cache the results, so each stream is decoded at most once per reader.
     */
    private X509Certificate certificate;

    private RSAPrivateKey   privateKey;

    /**
     * Creates a reader for private keys and certificates. The private key stream will be closed after reading.
     * 
     * @param certificate the input stream for the certificate (X.509 encoded)
     * @param privateKey the private key, if RSA (PKCS8 encoded)
     */
    public CertificateKeyReader( InputStream certificate, InputStream privateKey ) {
        this.certificateStream = certificate;
        this.privateKeyStream = privateKey;
    }

    /**
     * Generate the certificate.
     * 
     * @return certificate
     * @throws IOException on IO Errors
     * @throws GeneralSecurityException on decryption errors
     */
    public synchronized X509Certificate getCertificate() throws IOException, GeneralSecurityException {
        // Repeated calls return the cached object. synchronized keeps two threads from reading the
        // stream at the same time.
        if( this.certificate != null ) {
            return this.certificate;
        }

        // A missing stream throws IOException, which the shown validators report as unreadable.
        if( certificateStream == null ) {
            throw new IOException( "No certificate specified." );
        }
        CertificateFactory fact = CertificateFactory.getInstance( "X.509" );
        // Unlike the key stream, the certificate stream is left open here.
        certificate = (X509Certificate)fact.generateCertificate( certificateStream );
        return certificate;
    }

    /**
     * Generate the private key. Only RSA is supported.
     * 
     * @return the private key
     * @throws IOException on IO Errors
     * @throws GeneralSecurityException on decryption errors
     */
    public synchronized RSAPrivateKey getPrivateKey() throws IOException, GeneralSecurityException {
        if( this.privateKey != null ) {
            return this.privateKey;
        }
        if( privateKeyStream == null ) {
            throw new IOException( "No private key specified." );
        }
        // The whole stream is read into memory before decoding. The bytes must be binary DER
        // PKCS8, so a PEM text key fails with InvalidKeySpecException.
        byte[] encoded = readBytes( privateKeyStream );
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec( encoded );
        KeyFactory factory = KeyFactory.getInstance( "RSA" );
        // the original type is PrivateKey, but the implementation will be RSAPrivateKey
        privateKey = (RSAPrivateKey)factory.generatePrivate( keySpec );
        return privateKey;
    }

    /**
     * reads the binary representation from the stream
     * 
     * @param input the input file
     * @return byte array of the stream
     * @throws IOException on IO errors
     */
    private byte[] readBytes( InputStream input ) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IoUtils.copyStream( input, output );
        // The key stream is closed after copying, as the constructor documentation states.
        input.close();
        return output.toByteArray();
    }
}
