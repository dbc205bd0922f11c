/*
 * Builds a DER tree one element at a time and yields its bytes. Each write method creates a node
 * under the given parent, and the first node created becomes the root that getEncoded serializes,
 * so the outermost element must be written first. Primitive writers fill tag, length and content
 * at once. Sequence, set and tagged writers return constructed nodes whose content is whatever is
 * written under them afterwards, in call order.
 */
package com.inet.report.asn1;

import com.inet.report.biff.OutputBuffer;

import java.math.BigInteger;

/**
 * DER writer
 * 
 */
public class DerWriter
{

    private DerNode root;

    DerWriter()
    {
    }

    /**
     * Writes an INTEGER in minimal two's-complement form: leading 0x00 bytes (0xff for negatives)
     * are dropped while the next byte still carries the right sign bit. Example: 128 drops three
     * zero bytes but keeps the fourth because 0x80 has its top bit set, giving 02 02 00 80; 0
     * gives 02 01 00 and -1 gives 02 01 FF.
     */
    DerNode writeInteger( int i, DerNode parent )
    {
        DerNode node = new DerNode( DerNode.CLASS_UNIVERSAL, false, DerNode.TAG_INTEGER, parent );
        setRoot( node );

        // write content
        int shift = 24;

        // skip all most significant bytes with value 0x00 (or 0xff for negative values)
        int b = i >>> shift & 0xff;
        while( true ) {
            // move to the next byte
            shift -= 8;
            // only a leading 0xff or 0x00 can be skipped
            if( shift < 0 || i >= 0 && b != 0 || i < 0 && b != 0xff ) {
                break;
            }
            // the next byte must keep the sign bit
            int m = i >>> shift & 0xff;
            if( i >= 0 && (m & 0x80) != 0 || i < 0 && (m & 0x80) == 0 ) {
                break;
            }
            // skip the leading byte
            b = m;
        }
        // shift now points at the first byte to emit, so shift / 8 + 1 is the number of content
        // bytes.
        shift += 8;

        OutputBuffer buffer = node.getEncoded();
        writeLength( shift / 8 + 1, buffer );

        for( ; shift >= 0; shift -= 8 ) {
            buffer.write( (i >> shift) & 0xff );
        }

        return node;
    }

    /**
     * BigInteger.toByteArray already returns minimal two's-complement bytes, so they are copied
     * unchanged as the content.
     */
    DerNode writeBigInteger( BigInteger i, DerNode parent )
    {
        DerNode node = new DerNode( DerNode.CLASS_UNIVERSAL, false, DerNode.TAG_INTEGER, parent );
        setRoot( node );
        byte[] bytes = i.toByteArray();
        OutputBuffer buffer = node.getEncoded();
        writeLength( bytes.length, buffer );
        buffer.write( bytes );

        return node;
    }

    DerNode writeOctetString( byte[] octets, DerNode parent )
    {
        DerNode node = new DerNode( DerNode.CLASS_UNIVERSAL, false, DerNode.TAG_OCTET_STRING, parent );
        setRoot( node );

        OutputBuffer buffer = node.getEncoded();
        writeLength( octets.length, buffer );

        // write all octets
        for( int i = 0; i < octets.length; i++ ) {
            buffer.write( octets[i] );
        }

        return node;
    }

    DerNode writeOid( String oid, DerNode parent )
    {
        DerNode node = new DerNode( DerNode.CLASS_UNIVERSAL, false, DerNode.TAG_OID, parent );
        setRoot( node );

        // The OID content goes to a separate buffer first because its size has to be written as
        // the length before the content.
        OutputBuffer dbuf = new OutputBuffer();

        ObjectIdentifiers.encodeOid( oid, dbuf );
        OutputBuffer buffer = node.getEncoded();
        writeLength( dbuf.size(), buffer );
        dbuf.writeTo( buffer );

        return node;
    }

    DerNode writeNull( DerNode parent )
    {

        DerNode node = new DerNode( DerNode.CLASS_UNIVERSAL, false, DerNode.TAG_NULL, parent );
        setRoot( node );

        // A NULL is its tag plus a zero length: 05 00.
        node.getEncoded().write( 0 );

        return node;
    }

    DerNode writeSequence( DerNode parent )
    {
        // Sequences, sets and tagged nodes get no bytes here; their content is produced when the
        // root is encoded.
        DerNode node = new DerNode( DerNode.CLASS_UNIVERSAL, true, DerNode.TAG_SEQUENCE, parent );
        setRoot( node );

        return node;
    }

    DerNode writeSet( DerNode parent )
    {

        DerNode node = new DerNode( DerNode.CLASS_UNIVERSAL, true, DerNode.TAG_SET, parent );
        setRoot( node );

        return node;
    }

    /**
     * Lengths up to 127 take one byte. Larger ones take 0x80 plus the count of length bytes,
     * followed by the length in big-endian with leading zero bytes dropped. Example: 300 is
     * written as 82 01 2C.
     */
    static void writeLength( final int length, OutputBuffer buffer )
    {
        // fast write on short lengths (are the most often)
        if( length <= 127 ) {
            buffer.write( length );
            return;
        }
        // The count byte is known only after the length bytes are written, so its position is
        // remembered and patched afterwards.
        int lengthPos = buffer.size();
        buffer.write( 0 ); // placeholder for the number of length octets
        boolean is_written = false;
        for( int i = 24; i >= 0; i -= 8 ) {
            // skip all 0x00 octets
            int b = (length >>> i) & 0xff;
            if( b != 0 || is_written ) {
                is_written = true;
                buffer.write( b );
            }
        }
        int size = buffer.size() - lengthPos - 1; // size of the length field
        buffer.writeAt( 0x80 | size, lengthPos ); // number of length octets
    }

    /**
     * Example: class 2 with tag 0 becomes the constructed context tag [0], byte 0xA0, when
     * encoded.
     */
    DerNode writeTagged( int tagClass, int tag, DerNode parent )
    {
        DerNode node = new DerNode( tagClass, true, tag, parent );
        setRoot( node );
        return node;
    }

    /**
     * Returns null when nothing has been written; otherwise it encodes the whole tree from the
     * root, after which constructed nodes can take no more children.
     */
    OutputBuffer getEncoded()
    {
        return root == null ? null : root.getEncoded();
    }

    /**
     * Later nodes never replace the first one written.
     */
    private void setRoot( DerNode root )
    {
        if( this.root == null ) {
            this.root = root;
        }
    }
}
