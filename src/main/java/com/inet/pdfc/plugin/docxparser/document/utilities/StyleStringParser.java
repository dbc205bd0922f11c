package com.inet.pdfc.plugin.docxparser.document.utilities;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Parser for mso styles. <br>
 *
 */
public class StyleStringParser {
    /**
     * Split an array of style declarations (key:value) into an map
     * 
     * @param array
     *            String array
     * @param separator
     *            char acts as separator
     * @return Map of style declarations
     */
    public static Map<String, String> parseStyleDeclarations( final String[] array, final char separator ) {
        // Declarations without the separator are dropped, and a repeated key keeps its last value.
        final Map<String, String> properties = new HashMap<>();
        for( String styledeclaration : array ) {
            int pos = styledeclaration.indexOf( separator );
            if( pos > -1 ) {
                String key = styledeclaration.substring( 0, pos );
                // "mso-" will be ignored, only the rest will be saved
                if( key.startsWith( "mso-" ) ) {
                    // An "mso-" key and its plain form share one entry, and the later declaration
                    // wins.
                    key = key.substring( 4 );
                }
                // Only the first separator splits, so "a:b:c" gives key "a" and value "b:c". Key
                // and value are not trimmed.
                String value = styledeclaration.substring( pos + 1 );
                properties.put( key, value );
            }
        }
        return properties;
    }

    /**
     * Parse a String representation of a length. A plain number is returned as is, a number with a
     * unit (pt, in, mm) is converted to twips.
     * 
     * @param value
     *            String of format number + length type (e.g. 1.3mm)
     * @return the plain number or the length in twips set by conversion factors, 0 if not supported
     */
    public static double parseLength( String value ) {
        if( value == null || value.isEmpty() ) {
            return 0;
        }
        // This accepts an optional sign and an optional fraction. Exponents, a trailing dot or
        // surrounding blanks do not match and fall through to the unit check.
        if( value.matches( "[+-]?([0-9]*[.])?[0-9]+" ) ) {
            return Double.parseDouble( value );
        }
        if( value.matches( ";" ) ) {
            return parseLength( value.split( ";" )[0] );
        }
        value = value.toLowerCase();
        // getUnitFactors fills the map on first use, so it must run before unitFactors is read
        // directly. The first unit that is a suffix wins. For example, "1.5pt" gives 1.5 × 20 = 30
        // twips.
        for( String unit : DocxConversionUtils.getUnitFactors().keySet() ) {
            if( value.endsWith( unit ) ) {
                double factor = DocxConversionUtils.unitFactors.get( unit );
                // The number part is parsed recursively after the unit is cut off. For example,
                // "2IN" is lowercased to "2in" and gives 2 × 1440 = 2880 twips.
                double result = parseLength( value.replace( unit, "" ) );
                return result * factor;
            }
        }
        // An unknown unit is logged and yields 0, the same as empty input.
        DocXParserPlugin.LOGGER.error( "Not supported unit. The value is " + value );
        return 0.0;
    }
}
