/*
 * Holds dotted object identifier strings for signature and digest algorithms, PKCS#7 content types
 * and attributes, X.500 name attributes and X.509 extensions, together with a display-name table
 * for most of them. encodeOid splits a dotted string, combines the first two components and hands
 * each subidentifier to writeBase128, which appends the base-128 bytes to the caller's
 * OutputBuffer. The name table is filled once by the static initializer when the class loads.
 */
package com.inet.report.asn1;

import com.inet.report.biff.OutputBuffer;

import java.util.HashMap;

/**
 * Object identifiers
 * 
 */
public class ObjectIdentifiers
{

    /**
     * Package-private constants can be read by other classes in this package; the private
     * extension constants further down are used in this file only as OID_NAMES keys.
     */
    static final String DSA_OID = "1.2.840.10040.4.1";

    static final String DSA_SIGNATURE_OID = "1.2.840.10040.4.3";

    static final String RSA_ENCRYPTION_OID = "1.2.840.113549.1.1.1";

    static final String MD2_WITH_RSA_OID = "1.2.840.113549.1.1.2";

    static final String MD5_WITH_RSA_OID = "1.2.840.113549.1.1.4";

    static final String SHA1_WITH_RSA_OID = "1.2.840.113549.1.1.5";

    static final String SHA256_WITH_RSA_OID = "1.2.840.113549.1.1.11";

    static final String SHA384_WITH_RSA_OID = "1.2.840.113549.1.1.12";

    static final String SHA512_WITH_RSA_OID = "1.2.840.113549.1.1.13";

    static final String PKCS7_DATA_OID = "1.2.840.113549.1.7.1";

    static final String PKCS7_SIGNED_DATA_OID = "1.2.840.113549.1.7.2";

    static final String CONTENT_TYPE_OID = "1.2.840.113549.1.9.3";

    static final String MESSAGE_DIGEST_OID = "1.2.840.113549.1.9.4";

    static final String SIGNING_TIME_OID = "1.2.840.113549.1.9.5";

    static final String MD2_OID = "1.2.840.113549.2.2";

    static final String MD5_OID = "1.2.840.113549.2.5";

    /**
     * Private, so outside this class these values are reachable only through OID_NAMES lookups.
     */
    private static final String AUTHORITY_INFO_ACCESS_OID = "1.3.6.1.5.5.7.1.1";

    private static final String BIOMETRIC_INFO_OID = "1.3.6.1.5.5.7.1.2";

    private static final String QC_STATEMENTS_OID = "1.3.6.1.5.5.7.1.3";

    static final String SHA1_OID = "1.3.14.3.2.26";

    static final String COMMON_NAME_OID = "2.5.4.3";

    static final String SURNAME_OID = "2.5.4.4";

    static final String SERIAL_NUMBER_OID = "2.5.4.5";

    static final String COUNTRY_NAME_OID = "2.5.4.6";

    static final String LOCALITY_NAME_OID = "2.5.4.7";

    static final String STATE_NAME_OID = "2.5.4.8";

    static final String STREET_ADDRESS_OID = "2.5.4.9";

    static final String ORGANIZATION_NAME_OID = "2.5.4.10";

    static final String ORGANIZATION_UNIT_NAME_OID = "2.5.4.11";

    static final String GIVEN_NAME_OID = "2.5.4.42";

    private static final String SUBJECT_KEY_ID_OID = "2.5.29.14";

    private static final String KEY_USAGE_OID = "2.5.29.15";

    private static final String BASIC_CONSTRAINTS_OID = "2.5.29.19";

    private static final String CERTIFICATE_POLICIES_OID = "2.5.29.32";

    private static final String AUTHORITY_KEY_ID_OID = "2.5.29.35";

    /**
     * These hash OIDs sit under a different arc from SHA1_OID, and none of the three gets an
     * OID_NAMES entry.
     */
    static final String SHA256_NIST_OID = "2.16.840.1.101.3.4.2.1";

    static final String SHA384_NIST_OID = "2.16.840.1.101.3.4.2.2";

    static final String SHA512_NIST_OID = "2.16.840.1.101.3.4.2.3";

    /**
     * Display names keyed by dotted OID. Not every constant has an entry: SHA256_NIST_OID,
     * SHA256_WITH_RSA_OID and GIVEN_NAME_OID, for example, have none.
     */
    private static HashMap<String, String> OID_NAMES = new HashMap<String, String>();

    static {
        // Entries are added only in this block; a second put with the same key would silently
        // replace the earlier name.
        OID_NAMES.put( PKCS7_DATA_OID, "PKCS7 DATA" );
        OID_NAMES.put( PKCS7_SIGNED_DATA_OID, "PKCS7_SIGNED_DATA" );
        OID_NAMES.put( MD5_OID, "MD5" );
        OID_NAMES.put( MD2_OID, "MD2" );
        OID_NAMES.put( SHA1_OID, "SHA1" );
        OID_NAMES.put( RSA_ENCRYPTION_OID, "RSAENCRYPTION" );
        OID_NAMES.put( DSA_OID, "DSA" );
        OID_NAMES.put( CONTENT_TYPE_OID, "CONTENT_TYPE" );
        OID_NAMES.put( MESSAGE_DIGEST_OID, "MESSAGE_DIGEST" );
        OID_NAMES.put( SIGNING_TIME_OID, "SIGNING_TIME" );
        OID_NAMES.put( MD2_WITH_RSA_OID, "MD2RSA" );
        OID_NAMES.put( MD5_WITH_RSA_OID, "MD5RSA" );
        OID_NAMES.put( SHA1_WITH_RSA_OID, "SHA1RSA" );

        OID_NAMES.put( COMMON_NAME_OID, "AT_COMMON_NAME" );
        OID_NAMES.put( SURNAME_OID, "AT_SURNAME" );
        OID_NAMES.put( SERIAL_NUMBER_OID, "AT_SERIAL_NUMBER" );
        OID_NAMES.put( COUNTRY_NAME_OID, "AT_COUNTRY_NAME" );
        OID_NAMES.put( LOCALITY_NAME_OID, "AT_LOCALITY_NAME" );
        OID_NAMES.put( STATE_NAME_OID, "AT_STATE_OF_PROVINCE_NAME" );
        OID_NAMES.put( STREET_ADDRESS_OID, "AT_STREET_ADRESS" );
        OID_NAMES.put( ORGANIZATION_NAME_OID, "AT_ORGANIZATION_NAME" );
        OID_NAMES.put( ORGANIZATION_UNIT_NAME_OID, "AT_ORGANIZATION_UNIT_NAME" );

        OID_NAMES.put( SUBJECT_KEY_ID_OID, "SUBJECT_KEY_IDENTIFIER" );
        OID_NAMES.put( BASIC_CONSTRAINTS_OID, "BASIC_CONSTRAINS" );
        OID_NAMES.put( CERTIFICATE_POLICIES_OID, "CERTIFICATE_POLICIES" );
        OID_NAMES.put( AUTHORITY_KEY_ID_OID, "AUTHORITY_KEY_IDENTIFIER" );
        OID_NAMES.put( AUTHORITY_INFO_ACCESS_OID, "PE_AUTHORITY_INFO_ACCESS" );
        OID_NAMES.put( BIOMETRIC_INFO_OID, "PE_BIOMETRIC_INFO" );
        OID_NAMES.put( QC_STATEMENTS_OID, "PE_QC_STATEMENTS" );
        OID_NAMES.put( KEY_USAGE_OID, "KEY_USAGE" );

    }

    /**
     * Converts a dotted OID string into DER content octets, without tag or length. Every component
     * must parse as an int, or Integer.parseInt throws NumberFormatException. Example: "1.2.840"
     * gives 0x2A (40*1+2=42), then 0x86 0x48 for 840.
     */
    static void encodeOid( String oid, OutputBuffer buffer )
    {
        // The dot is escaped because split takes a regex and a bare "." matches any character.
        // split drops trailing empty strings, so "1.2." encodes like "1.2", while an empty string
        // yields one empty part and parseInt throws.
        String[] parts = oid.split( "\\." );
        int parts_count = parts.length;

        // The first component is parsed before the length check, so it is validated on both paths.
        int first = Integer.parseInt( parts[0] );
        if( parts_count < 2 ) {
            writeBase128( first, buffer );
            return;
        }
        // The first two components share one subidentifier, 40*first+second, as DER requires. A
        // one-component string is written as that single value.
        writeBase128( 40 * first + Integer.parseInt( parts[1] ), buffer );
        // From the third component on, each component becomes its own subidentifier in order, e.g.
        // 113549 gives 0x86 0xF7 0x0D.
        for( int i = 2; i < parts_count; i++ ) {
            writeBase128( Integer.parseInt( parts[i] ), buffer );
        }
    }

    /**
     * Writes value big-endian in 7-bit groups, skipping leading zero groups. Bit 0x80 is set on
     * every group but the last. Starting at bit 28 covers all 32 bits in five groups. Example: 840
     * = 6*128+72 gives 0x86 0x48.
     */
    static void writeBase128( int value, OutputBuffer buffer )
    {
        boolean is_written = false;
        // i takes 28, 21, 14, 7 and 0, one pass per 7-bit group from most to least significant.
        for( int i = 28; i >= 0; i -= 7 ) {
            // Shift binds tighter than the mask, so this is (value >> i) & 0x7f; for 840 at i = 7
            // it gives 6.
            int b = value >> i & 0x7f;
            // Once a non-zero group is written, later zero groups must still be emitted: 16384
            // gives 0x81 0x80 0x00. The i == 0 test makes a value of 0 produce a single 0x00 byte
            // instead of nothing.
            if( is_written || b != 0 || i == 0 ) {
                if( !is_written ) {
                    is_written = true;
                }
                // The final group keeps bit 0x80 clear, which tells a decoder the subidentifier
                // ends here.
                if( i != 0 ) {
                    b = b | 0x80;
                }
                buffer.write( b );
            }
        }

    }
}
