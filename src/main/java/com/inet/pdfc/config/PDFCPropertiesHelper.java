/*
 * Reads and writes list profile values. getListValues splits a stored string on commas or
 * semicolons, and toListValue joins entries with commas. Both pass each entry through
 * normalizeListEntry and drop later entries that match an earlier one ignoring case. When the
 * property has valid values, an entry is kept only if it matches one of them ignoring case, and it
 * is stored in that valid value's spelling. Otherwise the trimmed text is kept, except for
 * Enum-typed properties.
 */
package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

@InternalApi
public class PDFCPropertiesHelper {

    public static @Nonnull List<String> getListValues( PDFCProperty<?> property, String profileValue ) {
        List<String> result = new ArrayList<>();
        if( profileValue == null || profileValue.isBlank() ) {
            return result;
        }
        // The regex consumes whitespace only around separators, so " a ; B,c " yields " a", "B"
        // and "c "; normalizeListEntry trims the outer spaces.
        for( String entry : profileValue.split( "\\s*[,;]\\s*" ) ) {
            String normalizedEntry = normalizeListEntry( property, entry );
            if( normalizedEntry != null && !containsIgnoreCase( result, normalizedEntry ) ) {
                result.add( normalizedEntry );
            }
        }
        return result;
    }

    public static @Nonnull String toListValue( PDFCProperty<?> property, Collection<String> values ) {
        if( values == null || values.isEmpty() ) {
            return "";
        }
        List<String> result = new ArrayList<>();
        for( String value : values ) {
            String normalizedEntry = normalizeListEntry( property, value );
            if( normalizedEntry != null && !containsIgnoreCase( result, normalizedEntry ) ) {
                result.add( normalizedEntry );
            }
        }
        // No spaces are added, so ["x", "y"] becomes "x,y".
        return String.join( ",", result );
    }

    public static boolean isValidListEntry( PDFCProperty<?> property, String value ) {
        return normalizeListEntry( property, value ) != null;
    }

    private static String normalizeListEntry( PDFCProperty<?> property, String entry ) {
        if( entry == null ) {
            return null;
        }
        String trimmedEntry = entry.trim();
        if( trimmedEntry.isEmpty() ) {
            return null;
        }
        Object[] validValues = property.getValidValues();
        if( validValues != null ) {
            for( Object validValue : validValues ) {
                if( validValue != null && validValue.toString().equalsIgnoreCase( trimmedEntry ) ) {
                    return validValue.toString();
                }
            }
            return null;
        }
        // An Enum-typed property with no valid values accepts no entry at all.
        if( property.getType() == Enum.class ) {
            return null;
        }
        return trimmedEntry;
    }

    private static boolean containsIgnoreCase( Collection<String> values, String value ) {
        for( String current : values ) {
            if( current.equalsIgnoreCase( value ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws IllegalArgumentException for null or for a property not marked as a list.
     */
    static void requireListProperty( PDFCProperty<?> property ) {
        if( property == null || !property.isListProperty() ) {
            throw new IllegalArgumentException( "The property must be a list property." );
        }
    }

}
