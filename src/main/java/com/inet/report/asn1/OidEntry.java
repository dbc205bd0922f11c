/*
 * Encodes a SEQUENCE of an OID followed by its data as an OCTET STRING.
 */
package com.inet.report.asn1;

/**
 * oid entry
 * 
 */
public class OidEntry implements DerEncodable
{

    private String oid;

    private byte[] data;

    OidEntry( String oid, byte[] data )
    {
        this.oid = oid;
        this.data = data;
    }

    @Override
    public DerNode encode( DerWriter writer, DerNode parent )
    {
        DerNode node = writer.writeSequence( parent );
        // write object identifier field
        writer.writeOid( oid, node );
        // With null data the sequence holds only the OID.
        if( data != null ) {
            writer.writeOctetString( data, node );
        }
        return node;
    }
}
