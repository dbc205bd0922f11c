/*
 * Encodes a PKCS#7 ContentInfo of type signedData: the signedData OID, then under a context [0]
 * wrapper a SEQUENCE holding the version, a SET of digest algorithms, an encapsulated content info
 * naming the data OID with no content, the certificates under another [0], and a SET of signer
 * infos. Children are attached in call order, so the order of the write calls here is the order of
 * the fields in the output.
 */
package com.inet.report.asn1;

import com.inet.report.ReportHelper;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Signed data
 * 
 */
public class SignedData implements DerEncodable
{

    private int version = 1;

    private DigestAlgorithm[] digestAlgorithms;

    private X509Certificate[] certificates;

    private SignerInfo[] signerInfos;

    SignedData( int version, DigestAlgorithm[] digestAlgorithms, OidEntry contentType, X509Certificate[] certificates, X509CRL[] crl,
            SignerInfo[] signerInfos )
    {
        // contentType and crl are not used
        this.version = version;
        this.digestAlgorithms = digestAlgorithms;
        this.certificates = certificates;
        this.signerInfos = signerInfos;
    }

    @Override
    public DerNode encode( DerWriter writer, DerNode parent )
    {
        DerNode node = writer.writeSequence( parent );

        writer.writeOid( ObjectIdentifiers.PKCS7_SIGNED_DATA_OID, node );
        // Class 2 with tag 0 becomes byte 0xA0, the explicit [0] wrapper around the content.
        DerNode root2 = writer.writeTagged( 2, 0, node );
        DerNode root3 = writer.writeSequence( root2 );
        writer.writeInteger( version, root3 );
        DerNode root4 = writer.writeSet( root3 );
        for( int k = 0; k < digestAlgorithms.length; k++ ) {
            digestAlgorithms[k].encode( writer, root4 );
        }
        root4 = writer.writeSequence( root3 );
        writer.writeOid( ObjectIdentifiers.PKCS7_DATA_OID, root4 );
        // A second [0] holds the certificates, each inserted as its own complete DER encoding.
        root4 = writer.writeTagged( 2, 0, root3 );
        for( int k2 = 0; k2 < certificates.length; k2++ ) {
            X509Certificate cert = certificates[k2];
            // A certificate that fails to encode is logged and left out, and the rest are still
            // written.
            try {
                DerNode.withRawContent( root4, cert.getEncoded() );
            } catch( Throwable e ) {
                ReportHelper.error( "certificate can't be encoded: " + e.getMessage() );
            }
        }
        DerNode root5 = writer.writeSet( root3 );
        for( int i = 0; i < signerInfos.length; i++ ) {
            signerInfos[i].encode( writer, root5 );
        }

        return node;
    }
}
