/*
 * Encodes one signer as a SEQUENCE of version 1, the issuer and serial, the digest algorithm, the
 * signature algorithm and the signature bytes as an OCTET STRING, written in that order under one
 * parent node.
 */
package com.inet.report.asn1;

import com.inet.report.ReportHelper;

/**
 * Signer info writer
 * 
 */
public class SignerInfo implements DerEncodable
{

    private IssuerAndSerial issuerAndSerial;

    private DigestAlgorithm digestAlgorithm;

    private DigestAlgorithm signatureAlgorithm;

    private byte[] signature;

    SignerInfo( int version, IssuerAndSerial issuerAndSerial, DigestAlgorithm digestAlgorithm, DigestAlgorithm signatureAlgorithm,
            byte[] signature )
    {
        // The version argument is only checked here to log a warning; encode always writes 1.
        if( version != 1 ) {
            if( ReportHelper.isWarning() ) {
                ReportHelper.warn( "pdf export: version of signer info <> 1" );
            }
        }
        this.issuerAndSerial = issuerAndSerial;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature;
    }

    @Override
    public DerNode encode( DerWriter writer, DerNode parent )
    {
        DerNode node = writer.writeSequence( parent );

        // write version integer
        writer.writeInteger( 1, node );
        // write issuer serial
        issuerAndSerial.encode( writer, node );
        // write digest algorithm OID and NULL
        digestAlgorithm.encode( writer, node );
        // write signature algorithm OID and NULL
        signatureAlgorithm.encode( writer, node );

        // write all octets
        writer.writeOctetString( signature, node );

        return node;
    }

}
