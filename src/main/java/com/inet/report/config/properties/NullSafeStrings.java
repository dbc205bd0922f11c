/*
 * Helper routines for the configuration property tree plus a reversible text encoding used for
 * stored passwords. visitAll and visitTree walk properties depth-first through PropertyVisitor;
 * validateUniqueKeys builds on that walk to reject duplicate keys, and findPropertyIn does its own
 * depth-first search by key. getDisplayValue turns a property's computed default into text.
 * encrypt and decrypt are inverse operations sharing the hex helpers, the "00" prefix and a
 * 16-byte random key stored at the front of the output.
 */
package com.inet.report.config.properties;

import com.inet.report.config.model.Category;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.property.ChoiceItem;
import com.inet.report.config.d.b.property.MultiValueProperty;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.permission.PermissionStore;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Random;

/**
 * Helper methods for the configuration property model.
 *
 */
public class NullSafeStrings {

    /**
     * Visit all properties in all property hierarchy levels.
     *
     * @param list of properties to visit.
     * @param visitor visitor to be notified on each property.
     */
    public static void visitAll( List<Property<?>> list, PropertyVisitor visitor ) {

        // The list must not be null; each root is walked together with its whole subtree.
        for( Property<?> property : list ) {
            visitTree( property, visitor );
        }
    }

    /**
     * Visit all properties in all property hierarchy levels including a specified parent property.
     *
     * @param property property that needs to be visited.
     * @param visitor visitor to be notified on each property.
     */
    public static void visitTree( Property<?> property, PropertyVisitor visitor ) {
        // Pre-order: a parent is visited before its children, and getChildren must return a
        // non-null list here.
        visitor.visit( property );
        for( Property<?> child : property.getChildren() ) {
            visitTree( child, visitor );
        }
    }

    /**
     * Validate that the specified property has a unique key in the report property model.
     *
     * @param property that needs to be checked for an unique key.
     * @param category to check against.
     */
    public static void validateUniqueKeys( final Property<?> property, Category category ) {
        // A null category skips the check entirely, so no exception is thrown.
        if( category != null ) {
            visitAll( category.getProperties(), new PropertyVisitor() {

                @Override
                public void visit( Property<?> other ) {
                    // Identity comparison keeps the property from clashing with itself when it is
                    // already part of the category; the first duplicate throws and aborts the
                    // walk.
                    if( other != property && property.getKey().equals( other.getKey() ) ) {
                        throw new IllegalArgumentException( "Property with key " + other.getKey() + " already exists!" );
                    }
                }
            } );
            // Each child is checked against the whole category too, so every key in the subtree
            // must be unique; a null child list is tolerated here.
            List children = property.getChildren();
            if( children != null ) {
                for( Property<?> child : (List<Property<?>>)children ) {
                    validateUniqueKeys( child, category );
                }
            }
        }
    }

    /**
     * Compare two objects and avoid NPEs while comparing.
     *
     * @param o1 first value.
     * @param o2 second value.
     * @return true if both values are equal, null-safe.
     */
    public static boolean isEqual( Object o1, Object o2 ) {
        // Example: (null, null) gives true, (null, "a") gives false, ("a", "a") compares with
        // equals.
        if( o1 == null && o2 == null ) {
            return true;
        }
        if( o1 == null || o2 == null ) {
            return false;
        }
        return o1.equals( o2 );
    }

    /**
     * Compute the display value for common scenarios incl. multi-type as well as using selection maps. The returned value
     * might still be null!
     *
     * @param <X> the value type of the property.
     * @param property property to compute a value for.
     * @return an existing or computed display value.
     */
    public static <X extends Serializable> String getDisplayValue( Property<X> property ) {
        // The text is built from computeDefault(), not from a stored current value; a null default
        // returns null.
        Serializable value = property.computeDefault();
        String result = null;
        if( value != null ) {
            result = value.toString();
            // For choice properties the label of the first item whose value equals the default
            // replaces the raw text.
            if( property instanceof MultiValueProperty ) {
                MultiValueProperty<?> mvp = (MultiValueProperty<?>)property;
                List<? extends ChoiceItem<?>> list = mvp.getChoices();
                if( list != null ) {
                    for( ChoiceItem<?> item : list ) {
                        if( value.equals( item.getValue() ) ) {
                            return item.getLabel();
                        }
                    }
                }
            }
            // List values are joined with ", ", e.g. ["a", "b"] becomes "a, b" and an empty list
            // becomes "".
            if( value instanceof List ) {
                List<?> listValue = (List<?>)value;
                StringBuilder sb = new StringBuilder();
                if( listValue.size() > 0 ) {
                    for( Object val : listValue ) {
                        if( sb.length() > 0 ) {
                            sb.append( ", " );
                        }
                        sb.append( val.toString() );
                    }
                }
                return sb.toString();
            }
            // Permission stores have no text form, so null is returned instead of toString().
            if( value instanceof PermissionStore ) {
                return null;
            }
        }
        return result;
    }

    /**
     * Hex digits used for encoding bytes.
     */
    private final static String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    /** Password encryption has that many characters as prefix to identify the algorithm used. */
    private final static String ENCODED_PREFIX = "00";

    /** The block size of the encrypted data and the size of the key. */
    private final static int BLOCK_SIZE = 16;

    /**
     * Just to avoid putting passwords in plain text in settings file - use a simple decoding and decrypting scheme to at least
     * make it hard to get the password by looking in the config file directly.<br>
     * No critical stuff, just to obfuscate passwords..
     *
     * @param encodedPW text to be decrypted.
     * @return the decrypted text.
     */
    public static String decrypt( String encodedPW ) {
        // Null input decrypts to "", mirroring encrypt's null handling.
        if( encodedPW == null ) {
            return ""; //$NON-NLS-1$
        }
        // Strings without the prefix are returned unchanged, so plain stored values pass through.
        if( encodedPW.startsWith( ENCODED_PREFIX ) ) {
            //Number format exception might occur if old format or other encryption algorithm is coming in here
            byte[] key = hexToBytes( encodedPW.substring( ENCODED_PREFIX.length(), ENCODED_PREFIX.length() + 32 ) );
            byte[] decrypt = hexToBytes( encodedPW.substring( ENCODED_PREFIX.length() + 32 ) );

            // create value using key:
            byte prev = 0;
            // Reverses encrypt's chaining: prev must be the recovered plain byte, which is why it
            // is read after the XOR.
            for( int i = 0; i < decrypt.length; i++ ) {
                decrypt[i] = (byte)( decrypt[i] ^ prev ^ key[i % 15] );
                prev = decrypt[i];
            }
            // The first two plain bytes hold the text length, low byte first; e.g. bytes 5 and 0
            // mean 5 bytes of text follow.
            int length = ( decrypt[0] & 0xFF ) + ( ( decrypt[1] & 0xFF ) << 8 );
            try {
                // Only the stated length is decoded, dropping the random padding that follows it.
                return new String( decrypt, 2, length, "UTF8" ); //$NON-NLS-1$
            } catch( UnsupportedEncodingException e ) {
                return new String( decrypt, 2, length );
            }
        } else { // not encrypted
            return encodedPW;
        }
    }

    /**
     * Helper method for report internal function. Takes a hexa code string and converts it to a byte array.
     *
     * @param code a valid hexa string.
     * @return the buffer array.
     */
    private static byte[] hexToBytes( String code ) {
        // Two characters per byte; an odd trailing character is ignored and a non-hex pair throws
        // NumberFormatException.
        byte[] derivate = new byte[code.length() / 2];
        for( int i = 0; i < derivate.length; i++ ) {
            // parse the string for two digits that represent the new number and cast it to a byte
            derivate[i] = (byte)Integer.parseInt( code.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return derivate;
    }

    /**
     * Just to avoid putting passwords in plain text in settings file - use a simple encryption scheme to at
     * least make it hard to get the password by looking in the config file directly.<br>
     * No critical stuff here, just to obfuscate the text to some degree..
     *
     * @param text to be encrypted.
     * @return the encrypted text.
     */
    public static String encrypt( String text ) {
        if( text == null ) {
            return ""; //$NON-NLS-1$
        }
        // A fresh random key per call means the same text encrypts differently each time; decrypt
        // needs no shared secret because the key is embedded in the output.
        byte[] key = new byte[BLOCK_SIZE];
        Random r = new Random();
        r.nextBytes( key );
        byte[] valueToEncrypt = getUtf8Bytes( text );
        // Two length bytes are added and the total rounded up to a multiple of 16 by masking off
        // the low bits, e.g. 3 text bytes: (3+2+15) & 0x7FFFFFF0 = 16.
        byte[] result = new byte[( ( valueToEncrypt.length + 2 + BLOCK_SIZE - 1 ) & 0x7FFFFFF0 )];
        // fill with random data
        r.nextBytes( result );
        // write length
        for( int i = 0; i < 2; i++ ) {
            // Length is written low byte first in two bytes; texts of 65536 bytes or more keep
            // only the low 16 bits of their length.
            result[i] = (byte)( valueToEncrypt.length >> ( i * 8 ) );
        }
        // The text starts at index 2, after the length bytes, leaving random padding bytes at the
        // end of the block.
        System.arraycopy( valueToEncrypt, 0, result, 2, valueToEncrypt.length );

        // now encrypt:
        byte prev = 0;
        // Each byte is XORed with the previous plain byte and a key byte; t keeps the plain value
        // so decrypt can rebuild the same chain.
        for( int i = 0; i < result.length; i++ ) {
            byte t = result[i];
            result[i] = (byte)( result[i] ^ prev ^ key[i % 15] );
            prev = t;
        }

        // prefix, followed by the key and the encrypted data as hex
        return ENCODED_PREFIX + bytesToHex( key ) + bytesToHex( result );
    }

    /**
     * Helper method for report internal function. Takes a byte array and converts it into a hexa code string.
     *
     * @param buffer with bytes.
     * @return the hexa code in a string.
     */
    private static String bytesToHex( byte[] buffer ) {
        // Two hex characters per byte, high nibble first.
        StringBuffer stringBuffer = new StringBuffer( buffer.length * 2 );
        // Masking with 0x0F after the shift undoes sign extension, e.g. byte -1 gives (-1 >> 4) &
        // 0x0F = 15, written "F".
        for( int i = 0; i < buffer.length; i++ ) {
            // get the high 4 bits of the byte
            stringBuffer.append( HEX_DIGITS[( buffer[i] >> 4 ) & 0x0F] );
            // get the lowest 4 bits of the byte
            stringBuffer.append( HEX_DIGITS[buffer[i] & 0x0F] );
        }
        return stringBuffer.toString();
    }

    /**
     * Returns the UTF-8 byte-array representation of the string specified.
     * 
     * @param value The string to convert to bytes.
     * @return The UTF-8 byte-array version of the string or null if value is null.
     */
    private static byte[] getUtf8Bytes( String value ) {
        // The fallback uses the platform charset, which may differ from what decrypt assumes when
        // reading the bytes back.
        if( value == null ) {
            return null;
        }
        try {
            return value.getBytes( "UTF8" );
        } catch( UnsupportedEncodingException e ) {
            return value.getBytes();
        }
    }

    /**
     * Find a property within the given report property model.
     *
     * @param category to search within.
     * @param property to be found.
     * @return null if not found, otherwise the property.
     */
    public static Property<?> findProperty( Category category, ConfigProperty property ) {
        // No type filter is applied, so the first property with the matching key wins.
        return findPropertyIn( category.getProperties(), property, null );
    }

    /**
     * Find a property within the given report property model.
     *
     * @param category to search within.
     * @param property to be found, identified by its key.
     * @param propertyTypeName if not null, the class name of the found property must contain it
     * @return null if not found, otherwise the property.
     */
    public static Property<?> findProperty( Category category, ConfigProperty property, String propertyTypeName ) {
        List<Property<?>> properties = category.getProperties();
        return findPropertyIn( properties, property, propertyTypeName );
    }

    /**
     * Depth-first search returning the first match, parents before their children;
     * propertyTypeName matches any substring of the fully qualified class name.
     */
    private static Property<?> findPropertyIn( List<Property<?>> properties, ConfigProperty propertyToFind, String propertyTypeName ) {
        String key = propertyToFind.getKey();
        for( Property<?> property : properties ) {
            if( key.equals( property.getKey() ) && ( propertyTypeName == null || property.getClass().getName().contains( propertyTypeName ) ) ) {
                return property;
            }
            // Children are searched only when present, and the search continues with the next
            // sibling if the subtree has no match.
            List children = property.getChildren();
            if( children != null && !children.isEmpty() ) {
                Property<?> prop = findPropertyIn( property.getChildren(), propertyToFind, propertyTypeName );
                if( prop != null ) {
                    return prop;
                }
            }
        }
        return null;
    }
}
