// Stand-in for the maker's mDNS library class com.inet.mdns.record.Record (not served by any registry).
package com.inet.mdns.record;

import com.inet.mdns.MDNSInputStream;
import com.inet.mdns.MDNSOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * A resource record of a DNS message, class internet.
 */
public abstract class Record {

    /** Seconds a receiver may keep a record. */
    private static final int TTL = 120;

    private final String     name;

    private final int        type;

    /**
     * @param name the owner name
     * @param type the record type
     */
    protected Record( String name, int type ) {
        this.name = name;
        this.type = type;
    }

    /**
     * @return the owner name
     */
    public String getName() {
        return name;
    }

    /**
     * Reads a record.
     *
     * @param in the message
     * @return the record, null for a type that is not supported
     * @throws IOException at the end of the data
     */
    public static Record read( MDNSInputStream in ) throws IOException {
        String name = in.readName();
        int type = in.readUnsignedShort();
        in.readUnsignedShort(); // class
        in.readInt(); // ttl
        int length = in.readUnsignedShort();
        int end = in.getPosition() + length;
        Record record;
        switch( type ) {
            case ARecord.TYPE:
                record = new ARecord( name, InetAddress.getByAddress( in.readBytes( 4 ) ) );
                break;
            case AAAARecord.TYPE:
                record = new AAAARecord( name, InetAddress.getByAddress( in.readBytes( 16 ) ) );
                break;
            case PtrRecord.TYPE:
                record = new PtrRecord( name, in.readName() );
                break;
            case SrvRecord.TYPE:
                int priority = in.readUnsignedShort();
                int weight = in.readUnsignedShort();
                int port = in.readUnsignedShort();
                record = new SrvRecord( name, priority, weight, port, in.readName() );
                break;
            case TxtRecord.TYPE:
                StringBuilder text = new StringBuilder();
                while( in.getPosition() < end ) {
                    text.append( new String( in.readBytes( in.readUnsignedByte() ), StandardCharsets.UTF_8 ) );
                }
                record = new TxtRecord( name, text.toString() );
                break;
            default:
                record = null;
        }
        in.setPosition( end );
        return record;
    }

    /**
     * @param out the target in DNS wire format
     */
    public void writeTo( MDNSOutputStream out ) {
        out.writeName( name );
        out.writeShort( type );
        out.writeShort( 1 );
        out.writeInt( TTL );
        MDNSOutputStream data = new MDNSOutputStream();
        writeData( data );
        out.writeShort( data.size() );
        out.write( data.toByteArray(), 0, data.size() );
    }

    /**
     * @param out the target of the record data
     */
    protected abstract void writeData( MDNSOutputStream out );

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name;
    }
}
