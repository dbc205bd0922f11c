// Stand-in for the platform's class com.inet.search.utils.UmlautsUtils (the maker's platform is not served by any registry).
package com.inet.search.utils;

/**
 * Replaces the German umlauts for comparisons.
 */
public class UmlautsUtils {

    /**
     * @param text the text
     * @return the text with ä, ö, ü, ß and their upper case forms written as ae, oe, ue, ss
     */
    public static String replaceUmlauts( String text ) {
        return text.replace( "ä", "ae" ).replace( "ö", "oe" ).replace( "ü", "ue" ).replace( "Ä", "Ae" ).replace( "Ö", "Oe" ).replace( "Ü", "Ue" ).replace( "ß", "ss" );
    }
}
