package com.inet.report.config.license.ui;

import com.inet.lib.layout2.IoUtils;
import com.inet.report.config.license.LicenseMessages;

/**
 * Checks the entries of the IP filter: single IPv4/IPv6 addresses and ranges "from - to".
 */
public class IpRangeValidator {

    /**
     * Checks a single address; a leading '-' (blocked entry) is not part of the address.
     *
     * @param entry the entry
     * @return null if valid, else the error message
     */
    public String validateSingle( String entry ) {
        String address = entry.trim();
        if( address.startsWith( "-" ) ) {
            address = address.substring( 1 ).trim();
        }
        return isAddress( address ) ? null : LicenseMessages.getInstance().getMsg( "IPFilterPanel.errorInvalid", entry );
    }

    /**
     * Checks a range "from - to"; from must not be greater than to.
     *
     * @param range the range
     * @return null if valid, else the error message
     */
    public String validateRange( String range ) {
        String[] parts = range.trim().split( "\\s*-\\s*" );
        if( parts.length != 2 || !isAddress( parts[0] ) || !isAddress( parts[1] ) ) {
            return LicenseMessages.getInstance().getMsg( "IPFilterPanel.errorInvalid", range );
        }
        try {
            if( IoUtils.compareAddresses( parts[0], parts[1] ) > 0 ) {
                return LicenseMessages.getInstance().getMsg( "IPFilterPanel.errorRangeOrder", range );
            }
        } catch( Exception e ) {
            return LicenseMessages.getInstance().getMsg( "IPFilterPanel.errorInvalid", range );
        }
        return null;
    }

    /**
     * @param address the text
     * @return true if IoUtils can read it as an IPv4 or IPv6 address and each IPv4 part is 0..255
     */
    private static boolean isAddress( String address ) {
        try {
            String v4 = address.replaceAll( "[/%].*", "" );
            v4 = v4.substring( v4.lastIndexOf( ':' ) + 1 );
            for( String part : v4.indexOf( '.' ) < 0 ? new String[0] : v4.split( "\\." ) ) {
                if( Integer.parseInt( part ) >>> 8 != 0 ) {
                    return false;
                }
            }
            return !address.isEmpty() && IoUtils.compareAddresses( address, address ) == 0;
        } catch( Exception e ) {
            return false;
        }
    }
}
