package com.inet.report.config.validation.server;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Creates a self-signed certificate with its own key.
 * 
 */
public class SelfSignedCertificateGenerator
{

    /**
     * Creates a private key and a self-signed certificate and writes them to the given streams.
     * Both streams are closed after writing.
     * 
     * @param keyOut The stream to write the key
     * @param certOut The stream to write the certificate
     * @param cn The mandatory hostname.
     * @param o The optional organization.
     * @param l The optional locality.
     * @param c The optional country.
     * @throws GeneralSecurityException if the key or the certificate can't be created
     * @throws IOException if the names have a syntax error or writing fails
     */
    public void writeKeyAndCertificate( OutputStream keyOut, OutputStream certOut, String cn, String o, String l, String c )
            throws GeneralSecurityException, IOException
    {
        //generate an 2048 bit RSA key pair
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.generateKeyPair(); // create the keypair

        // A null or empty hostname throws IllegalArgumentException, which is unchecked and not one
        // of the declared exceptions. Organization, locality and country are left out when null or
        // empty.
        StringBuilder sb = new StringBuilder( "CN=" );
        if ( cn == null || cn.length() == 0 )
        {
            throw new IllegalArgumentException( "The hostname must be set." );
        }
        // Values are appended without escaping, so a comma, plus or equals sign inside one changes
        // the name's structure or makes X500Name reject it.
        sb.append( cn );
        if ( o != null && o.length() > 0 )
        {
            sb.append( ", O=" ).append( o );
        }
        if ( l != null && l.length() > 0 )
        {
            sb.append( ", L=" ).append( l );
        }
        if ( c != null && c.length() > 0 )
        {
            sb.append( ", C=" ).append( c.toUpperCase() );
        }
        String distinguishedName = sb.toString();

        try
        {
            // certificate is valid for ten years
            X509Certificate cert = createCertificate( distinguishedName, keyPair, 3650, "SHA256withRSA" );
            // Both outputs are raw DER bytes, not PEM: PKCS#8 for the private key and X.509 for
            // the certificate.
            keyOut.write( keyPair.getPrivate().getEncoded() );
            keyOut.flush();
            certOut.write( cert.getEncoded() );
            certOut.flush();
        }
        finally
        {
            // The caller's streams are closed here even when creating or writing the certificate
            // fails.
            keyOut.close();
            certOut.close();
        }
    }

    private X509Certificate createCertificate( String distinguishedName, KeyPair keyPair, int validityDays, String algorithmName )
            throws GeneralSecurityException, IOException
    {
        PrivateKey privateKey = keyPair.getPrivate();
        X509CertInfo certInfo = new X509CertInfo();
        Date from = new Date();
        // This needs long arithmetic because 3650 * 86400000 = 315360000000 overflows int. Days
        // are fixed 24-hour periods.
        Date to = new Date( from.getTime() + validityDays * 86400000L );
        CertificateValidity validity = new CertificateValidity( from, to );
        BigInteger serialNumber = new BigInteger( 64, new SecureRandom() ); // serial number for certificate
        X500Name owner = null;

        try
        {
            owner = new X500Name( distinguishedName );
        }
        catch ( IOException e )
        {
            String msg = e.getMessage();
            // Only X500Name errors mentioning "AVA" get the message with the full name. Any other
            // IOException is rethrown unchanged.
            if ( msg != null && msg.contains( "AVA" ) )
            {
                throw new IOException( "Syntax error in provided names. Do not use special chars. (" + distinguishedName
                        + ")" );
            }
            throw e;
        }
        certInfo.set( X509CertInfo.VALIDITY, validity );
        certInfo.set( X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber( serialNumber ) );
        certInfo.set( X509CertInfo.SUBJECT, new CertificateSubjectName( owner ) );
        // Subject and issuer are the same name, which makes the certificate self-signed.
        certInfo.set( X509CertInfo.ISSUER, new CertificateIssuerName( owner ) );
        certInfo.set( X509CertInfo.KEY, new CertificateX509Key( keyPair.getPublic() ) );
        certInfo.set( X509CertInfo.VERSION, new CertificateVersion( CertificateVersion.V3 ) );
        // The MD5 identifier is only a placeholder that is replaced before the final signature.
        AlgorithmId algorithm = new AlgorithmId( AlgorithmId.md5WithRSAEncryption_oid );
        certInfo.set( X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId( algorithm ) );

        // Sign the cert to identify the algorithm that's used.
        X509CertImpl cert = new X509CertImpl( certInfo );
        cert.sign( privateKey, algorithmName );

        // Update the algorithm, and resign.
        algorithm = (AlgorithmId)cert.get( X509CertImpl.SIG_ALG );
        // The first sign records the real signature algorithm. Copying it into the info and
        // signing again makes the signed data name the same algorithm as the signature, instead of
        // MD5.
        certInfo.set( X509CertInfo.ALGORITHM_ID + "." + CertificateAlgorithmId.ALGORITHM, algorithm );
        cert = new X509CertImpl( certInfo );
        cert.sign( privateKey, algorithmName );
        return cert;
    }
}
