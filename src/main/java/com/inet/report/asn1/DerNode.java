/*
 * Models one node of a DER encoding tree and turns the tree into bytes. Primitive nodes get their
 * tag byte the first time getEncoded is called, and DerWriter then appends length and content
 * straight into the returned buffer. Constructed nodes collect their children in creation order
 * and are serialized lazily, when getEncoded runs on them or on an ancestor. The encoded flag
 * makes each node serialize once, so later calls return the same buffer. Raw nodes made by
 * withRawContent carry a complete pre-encoded element and skip tag handling entirely.
 */
package com.inet.report.asn1;

import com.inet.report.biff.OutputBuffer;

import java.util.Vector;

public class DerNode
{

    static final int TAG_EOC = 0;

    static final int TAG_BOOLEAN = 1;

    static final int TAG_INTEGER = 2;

    static final int TAG_BIT_STRING = 3;

    static final int TAG_OCTET_STRING = 4;

    static final int TAG_NULL = 5;

    static final int TAG_OID = 6;

    static final int TAG_REAL = 9;

    static final int TAG_ENUMERATED = 10;

    static final int TAG_UTF8_STRING = 12;

    static final int TAG_SEQUENCE = 16;

    static final int TAG_SET = 17;

    static final int TAG_NUMERIC_STRING = 18;

    static final int TAG_PRINTABLE_STRING = 19;

    static final int TAG_IA5_STRING = 22;

    static final int TAG_VISIBLE_STRING = 26;

    static final int TAG_UTC_TIME = 23;

    static final String[] TAG_CLASS_NAMES = new String[] { "UNIVERSAL", "APPLICATION", "CONTENT", "PRIVATE" };

    /**
     * Class values 0 to 3 are shifted into the top two bits of the tag byte in getEncoded, so
     * CLASS_CONTEXT becomes 0x80.
     */
    static final int CLASS_UNIVERSAL = 0;

    static final int CLASS_APPLICATION = 1;

    static final int CLASS_CONTEXT = 2;

    static final int CLASS_PRIVATE = 3;

    /**
     * Indexed by tag number; slots for tags without a name stay null.
     */
    private static String[] TAG_NAMES = new String[100];

    static final int[] TIME_LENGTHS;

    static {
        TAG_NAMES[TAG_BOOLEAN] = "BOOLEAN";
        TAG_NAMES[TAG_INTEGER] = "INTEGER";
        TAG_NAMES[TAG_BIT_STRING] = "BIT STRING";
        TAG_NAMES[TAG_OCTET_STRING] = "OCTET STRING";
        TAG_NAMES[TAG_NULL] = "NULL";
        TAG_NAMES[TAG_OID] = "OBJECT IDENTIFIER";
        TAG_NAMES[TAG_REAL] = "REAL";
        TAG_NAMES[TAG_ENUMERATED] = "ENUMERATED";
        TAG_NAMES[TAG_UTF8_STRING] = "UTF8STRING";
        TAG_NAMES[TAG_SEQUENCE] = "SEQUENCE";
        TAG_NAMES[TAG_SET] = "SET";
        TAG_NAMES[TAG_NUMERIC_STRING] = "NUMERICAL STRING";
        TAG_NAMES[TAG_PRINTABLE_STRING] = "PRINTABLE STRING";
        TAG_NAMES[TAG_IA5_STRING] = "IA5 STRING";
        TAG_NAMES[TAG_VISIBLE_STRING] = "VISIBLE STRING";
        TAG_NAMES[TAG_UTC_TIME] = "UTC TIME";
        TIME_LENGTHS = new int[] { 11, 17, 17, 13, 19, 19 };
    }

    /**
     * Holds the node's complete encoding once encoded is set; for primitive nodes DerWriter
     * appends length and content to it after the tag.
     */
    private OutputBuffer buffer;

    /**
     * Guards getEncoded so the tag is written and tagNumber is adjusted only once.
     */
    private boolean encoded;

    private int tagClass;

    private boolean constructed;

    private int tagNumber;

    /**
     * Created only for constructed nodes and cleared after encoding, so every child must be
     * attached before this node or an ancestor is encoded.
     */
    private Vector<DerNode> children;

    DerNode( int tagClass, boolean constructed, int tagNumber )
    {
        this.tagClass = tagClass;
        this.constructed = constructed;
        this.tagNumber = tagNumber;
    }

    /**
     * A node attached to a parent here needs a constructed parent, because addChild uses the
     * parent's children vector, which only constructed nodes get.
     */
    DerNode( int tagClass, boolean constructed, int tagNumber, DerNode parent )
    {
        this( tagClass, constructed, tagNumber );
        buffer = new OutputBuffer();
        if( constructed ) {
            children = new Vector<>();
        }
        if( parent != null ) {
            parent.addChild( this );
        }
    }

    /**
     * Leaves buffer and encoded unset; withRawContent fills them right after.
     */
    DerNode( DerNode parent )
    {
        if( parent != null ) {
            parent.addChild( this );
        }
    }

    /**
     * On a constructed node each child is encoded first, depth first, and all child bytes are
     * gathered into the first child's own buffer, which is then copied behind this node's tag and
     * length.
     */
    OutputBuffer getEncoded()
    {
        if( !encoded ) {
            if( constructed ) {
                OutputBuffer childs = null;
                for( int i = 0; i < children.size(); i++ ) {
                    DerNode node = children.elementAt( i );
                    OutputBuffer child = node.getEncoded();
                    // The first child's buffer is reused as the accumulator, so it grows to hold
                    // every following child.
                    if( i == 0 ) {
                        childs = child;
                    } else {
                        child.writeTo( childs );
                    }
                }

                // tag: class in the upper bits, 0x20 marks a constructed value
                if( tagClass != CLASS_UNIVERSAL ) {
                    // Example: writeTagged(2, 0) gives 0 + (2 << 6) = 0x80, and with the
                    // constructed bit the tag byte becomes 0xA0.
                    tagNumber += tagClass << 6;
                }
                buffer.write( tagNumber | 32 );
                // A constructed node without children encodes as its tag plus a zero length, for
                // example 0x30 0x00 for an empty sequence.
                int length = childs == null ? 0 : childs.size();
                DerWriter.writeLength( length, buffer );
                // write content
                if( length != 0 ) {
                    childs.writeTo( buffer );
                }

                // delete children for GC
                children = null;
            } else { // not constructed
                // Only the tag goes here; the DerWriter method that created the node adds length
                // and content, which is why those methods call getEncoded before writing anything
                // else.
                buffer.write( tagNumber );
            }

            encoded = true;
        }

        return buffer;
    }

    private void addChild( DerNode child )
    {
        children.addElement( child );
    }

    /**
     * Inserts bytes that are already a full DER element (tag, length and content), such as a
     * certificate or an issuer name, as a child; marking it encoded keeps getEncoded from adding a
     * tag.
     */
    static DerNode withRawContent( DerNode parent, byte[] rawDerObject )
    {
        DerNode node = new DerNode( parent );
        OutputBuffer buffer = new OutputBuffer( rawDerObject.length );
        buffer.write( rawDerObject );

        node.buffer = buffer;

        node.encoded = true;
        return node;
    }
}
