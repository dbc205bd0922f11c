/*
 * Encodes a signer's issuer and serial as a SEQUENCE: the issuer name, inserted as already
 * DER-encoded bytes, followed by the serial number as an INTEGER. A null issuer name is logged,
 * and the sequence then holds only the serial.
 */
package com.inet.report.asn1;

import com.inet.report.ReportHelper;

import java.math.BigInteger;

/**
 * Write issuer and serial code to DER object
 * 
 */
public class IssuerAndSerial implements DerEncodable
{

    private byte[] issuerName;

    private BigInteger serialNumber;

    IssuerAndSerial( byte[] issuerName, BigInteger serialNumber )
    {
        this.issuerName = issuerName;
        this.serialNumber = serialNumber;
    }

    @Override
    public DerNode encode( DerWriter writer, DerNode parent )
    {
        DerNode node = writer.writeSequence( parent );
        if( issuerName != null ) {
            DerNode.withRawContent( node, issuerName );
        } else {
            ReportHelper.error( "issure name is not defined" );
        }

        writer.writeBigInteger( serialNumber, node );
        return node;
    }

}
