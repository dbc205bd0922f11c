// Stand-in for the maker's mDNS library class com.inet.mdns.Question (not served by any registry).
package com.inet.mdns;

/**
 * A question of a DNS message.
 */
public class Question {

    private final String name;

    private final int    type;

    private final int    clazz;

    /**
     * @param name the queried name
     * @param type the record type, e.g. 255 for any
     * @param clazz the class, 1 for internet
     */
    public Question( String name, int type, int clazz ) {
        this.name = name;
        this.type = type;
        this.clazz = clazz;
    }

    /**
     * @return the queried name
     */
    public String getName() {
        return name;
    }

    /**
     * @param out the target in DNS wire format
     */
    public void writeTo( MDNSOutputStream out ) {
        out.writeName( name );
        out.writeShort( type );
        out.writeShort( clazz );
    }

    @Override
    public String toString() {
        return name + " type " + type;
    }
}
