/*
 * Produces the bytes of a PKCS#7 signature for a SignatureProcessor in two passes. Every call
 * first builds a placeholder, an OCTET STRING sized from the key length, and reports its size to
 * the processor through setReservedSize; a non-final call returns that placeholder. A final call
 * gathers the signer certificate, the chain and the digest algorithm, builds SignedData with one
 * SignerInfo, and has a fresh DerWriter serialize it with SignedData as the root.
 */
package com.inet.report.asn1;

import com.inet.report.ReportHelper;
import com.inet.report.signing.SignatureProcessor;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Write PKCS#7 signature
 * 
 */
public class Pkcs7Writer
{

    public static byte[] createSignature( SignatureProcessor signatureProcessor, boolean isFinal )
    {
        byte[] signature = null;

        //create place holder and estimate place holder size 
        final byte[] octets = createPlaceholder( signatureProcessor, null );
        // Example: a 2048-bit key gives 256 zero bytes, wrapped as 04 82 01 00 plus the content,
        // so 260 bytes are reserved.
        signatureProcessor.setReservedSize( octets.length );

        if( isFinal ) {
            //create signature
            Certificate firstCertificate = signatureProcessor.getCertificate();

            //digest algorithm 
            String digestAlgo = signatureProcessor.getAlgorithmName();

            //signature for RSA
            byte[] signatureForRSA = new byte[signatureProcessor.getKeyLength() / 8];

            // When the first certificate is not X.509, nothing is encoded and the method returns
            // null.
            if( firstCertificate instanceof X509Certificate ) {

                X509Certificate cert = (X509Certificate) firstCertificate;
                BigInteger serial = cert.getSerialNumber();
                X500Principal x500Principal = cert.getIssuerX500Principal();

                String digestHash = null;
                // Maps the processor's digest name to its OID; any other name leaves digestHash
                // null.
                if( DigestAlgorithm.ALGORITHM_SHA1.equals( digestAlgo ) ) {
                    digestHash = ObjectIdentifiers.SHA1_OID;
                } else if( DigestAlgorithm.ALGORITHM_MD5.equals( digestAlgo ) ) {
                    digestHash = ObjectIdentifiers.MD5_OID;
                } else if( DigestAlgorithm.ALGORITHM_SHA256.equals( digestAlgo ) ) {
                    digestHash = ObjectIdentifiers.SHA256_NIST_OID;
                }

                DigestAlgorithm digestAlgorithm = new DigestAlgorithm( digestHash, null );
                DigestAlgorithm[] digestAlgorithms = new DigestAlgorithm[] { digestAlgorithm };

                //create content type entry
                OidEntry contentInfo = new OidEntry( ObjectIdentifiers.CONTENT_TYPE_OID, null );

                //create certificates
                Certificate[] certs = signatureProcessor.getCertificateChain();
                X509Certificate[] x509certs = new X509Certificate[certs.length];
                int certsSize = 0;
                // Non-X.509 entries are logged and left out, and the kept ones are packed at the
                // front of the array.
                for( int i = 0; i < certs.length; i++ ) {
                    if( certs[i] instanceof X509Certificate ) {
                        x509certs[certsSize++] = (X509Certificate) certs[i];
                    } else {
                        ReportHelper.error( "pdf signature error: certificate[" + i + "] is not a X509 certificate" );
                    }
                }
                // Shrinks the array so SignedData never sees the empty null slots at its end.
                if( certsSize < certs.length ) {
                    ReportHelper.warn( "certificate chain length: " + certsSize + " < " + certs.length );
                    X509Certificate[] tempCerts = new X509Certificate[certsSize];
                    for( int i = 0; i < certsSize; i++ ) {
                        tempCerts[i] = x509certs[i];
                    }
                    x509certs = tempCerts;
                }

                X509CRL[] crl = null;
                int version = 1;
                // X500Principal.getEncoded returns the issuer name as DER, which IssuerAndSerial
                // inserts verbatim.
                IssuerAndSerial issuerAndSerial = new IssuerAndSerial( x500Principal.getEncoded(), serial );

                // Sharing one object makes the signer info name the same digest as the SignedData
                // digest set.
                DigestAlgorithm otherDigestAlgorithm = digestAlgorithm;

                DigestAlgorithm digestEncryptionAlgorithm = new DigestAlgorithm( ObjectIdentifiers.RSA_ENCRYPTION_OID, null );

                SignerInfo signerInfo = new SignerInfo( version, issuerAndSerial, otherDigestAlgorithm, digestEncryptionAlgorithm,
                        signatureForRSA );
                SignerInfo[] signerInfos = new SignerInfo[] { signerInfo };
                SignedData signedData = new SignedData( version, digestAlgorithms, contentInfo, x509certs, crl, signerInfos );

                DerNode node = null;

                // create der encoding

                DerWriter writer = new DerWriter();
                // A null parent makes the SignedData sequence the writer's root, so getEncoded
                // returns the whole ContentInfo.
                signedData.encode( writer, node );
                signature = writer.getEncoded().toByteArray();
            }
        } else {
            signature = octets;
        }

        return signature;
    }

    /**
     * Wraps the given signature in a DER OCTET STRING, or a zero-filled array of key-length/8
     * bytes when it is null. A real signature of that same length therefore produces a result the
     * same size as the reserved placeholder.
     */
    public static byte[] createPlaceholder( SignatureProcessor signatureProcessor, byte[] signature )
    {

        //create place holder    
        byte[] contents = signature;
        if( contents == null ) {
            contents = new byte[signatureProcessor.getKeyLength() / 8];
        }
        DerWriter writer = new DerWriter();
        writer.writeOctetString( contents, null );
        return writer.getEncoded().toByteArray();
    }

}
