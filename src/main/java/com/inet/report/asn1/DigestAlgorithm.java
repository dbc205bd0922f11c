/*
 * Encodes an algorithm identifier as a SEQUENCE holding an OID and a NULL parameter. The algorithm
 * string given to the constructor is written as the OID itself, while the ALGORITHM_ name
 * constants are what Pkcs7Writer compares against the processor's algorithm name.
 */
package com.inet.report.asn1;

/**
 * digest algorithm
 * 
 */
public class DigestAlgorithm implements DerEncodable
{

    static final String SHA1_WITH_RSA_OID = "1.2.840.113549.1.1.5";

    static final String RSA_OID = "1.2.840.113549.1.1.1";

    private String algorithm;

    static final String ALGORITHM_SHA1 = "SHA1";

    static final String ALGORITHM_SHA256 = "SHA256";

    static final String ALGORITHM_MD5 = "MD5";

    public static final String ALGORITHM_RSA = "RSA";

    public static final String ALGORITHM_DSA = "DSA";

    DigestAlgorithm( String algorithm, Object params )
    {
        // params is not used
        this.algorithm = algorithm;
    }

    @Override
    public DerNode encode( DerWriter writer, DerNode parent )
    {
        DerNode node = writer.writeSequence( parent );

        // write object identifier field
        writer.writeOid( algorithm, node );

        // write NULL
        writer.writeNull( node );

        return node;
    }

}
