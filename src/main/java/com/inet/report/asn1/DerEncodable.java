package com.inet.report.asn1;

/**
 * Interface to the DER tree node
 * 
 */
public interface DerEncodable
{

    /**
     * Add node to parent, create childs and return node
     * @param writer
     * @param parent
     * @return node in tree
     */
    DerNode encode( DerWriter writer, DerNode parent );

}
