/*
 * Maps integer character codes from 0x20 to 0xFE to hexadecimal code point strings, and wraps a
 * found entry in an HTML hexadecimal numeric character reference. The static initializer fills the
 * table once, and getEntity only reads it afterwards. Any code with no entry yields null, so
 * callers choose their own output for such codes.
 */
package com.inet.report.html2;

import java.util.HashMap;

/*
 * Contains codes to map textWingding to unicode.
 */
public class HtmlEntities {

    /**
     * Keyed by the code as a boxed Integer. Each value is bare hexadecimal digits without the &#x
     * prefix or the semicolon, which getEntity adds. The map is private and only the initializer
     * writes to it, so every lookup sees the same contents.
     */
    private static final HashMap<Integer, String> entityMap;
    static {
        // Java runs this initializer once, during class initialization, and that finishes before
        // any thread can call getEntity, so concurrent reads need no locking.
        entityMap = new HashMap<Integer, String>();
        // Keys ascend but skip some codes, for example 0x27 and 0x2B; a lookup of a skipped code
        // returns null.
        entityMap.put( Integer.valueOf( 0x20 ), "0020" );
        entityMap.put( Integer.valueOf( 0x21 ), "270F" );
        entityMap.put( Integer.valueOf( 0x22 ), "2702" );
        entityMap.put( Integer.valueOf( 0x23 ), "2701" );
        // Some values have five hex digits instead of four. The reference built from them still
        // names a single character, since a hexadecimal numeric reference in HTML accepts any code
        // point and needs no surrogate pair.
        entityMap.put( Integer.valueOf( 0x24 ), "1F453" );
        entityMap.put( Integer.valueOf( 0x25 ), "1F514" );
        entityMap.put( Integer.valueOf( 0x26 ), "1F4D6" );
        entityMap.put( Integer.valueOf( 0x28 ), "260E" );
        entityMap.put( Integer.valueOf( 0x29 ), "2706" );
        entityMap.put( Integer.valueOf( 0x2A ), "2709" );
        entityMap.put( Integer.valueOf( 0x2C ), "1F4EA" );
        entityMap.put( Integer.valueOf( 0x2D ), "1F4EB" );
        entityMap.put( Integer.valueOf( 0x2E ), "1F4EC" );
        entityMap.put( Integer.valueOf( 0x2F ), "1F4ED" );
        entityMap.put( Integer.valueOf( 0x30 ), "1F4C1" );
        entityMap.put( Integer.valueOf( 0x31 ), "1F4C2" );
        entityMap.put( Integer.valueOf( 0x32 ), "1F4C4" );
        entityMap.put( Integer.valueOf( 0x36 ), "231B" );
        entityMap.put( Integer.valueOf( 0x37 ), "2328" );
        entityMap.put( Integer.valueOf( 0x3A ), "1F4BB" );
        entityMap.put( Integer.valueOf( 0x3C ), "1F4BE" );
        entityMap.put( Integer.valueOf( 0x3E ), "2707" );
        entityMap.put( Integer.valueOf( 0x3F ), "270D" );
        entityMap.put( Integer.valueOf( 0x41 ), "270C" );
        entityMap.put( Integer.valueOf( 0x42 ), "1F44C" );
        entityMap.put( Integer.valueOf( 0x43 ), "1F44D" );
        entityMap.put( Integer.valueOf( 0x44 ), "1F44E" );
        entityMap.put( Integer.valueOf( 0x45 ), "261C" );
        entityMap.put( Integer.valueOf( 0x46 ), "261E" );
        entityMap.put( Integer.valueOf( 0x47 ), "261D" );
        entityMap.put( Integer.valueOf( 0x48 ), "261F" );
        entityMap.put( Integer.valueOf( 0x49 ), "270B" );
        entityMap.put( Integer.valueOf( 0x4A ), "263A" );
        entityMap.put( Integer.valueOf( 0x4B ), "1F610" );
        entityMap.put( Integer.valueOf( 0x4C ), "2639" );
        entityMap.put( Integer.valueOf( 0x4D ), "1F4A3" );
        entityMap.put( Integer.valueOf( 0x4E ), "2620" );
        entityMap.put( Integer.valueOf( 0x4F ), "2690" );
        entityMap.put( Integer.valueOf( 0x50 ), "1F6A9" );
        entityMap.put( Integer.valueOf( 0x51 ), "2708" );
        entityMap.put( Integer.valueOf( 0x52 ), "263C" );
        entityMap.put( Integer.valueOf( 0x53 ), "1F4A7" );
        entityMap.put( Integer.valueOf( 0x54 ), "2744" );
        entityMap.put( Integer.valueOf( 0x56 ), "271E" );
        entityMap.put( Integer.valueOf( 0x58 ), "2720" );
        entityMap.put( Integer.valueOf( 0x59 ), "2721" );
        entityMap.put( Integer.valueOf( 0x5A ), "262A" );
        entityMap.put( Integer.valueOf( 0x5B ), "262F" );
        entityMap.put( Integer.valueOf( 0x5C ), "0950" );
        entityMap.put( Integer.valueOf( 0x5D ), "2638" );
        entityMap.put( Integer.valueOf( 0x5E ), "2648" );
        entityMap.put( Integer.valueOf( 0x5F ), "2649" );
        entityMap.put( Integer.valueOf( 0x60 ), "264A" );
        entityMap.put( Integer.valueOf( 0x61 ), "264B" );
        entityMap.put( Integer.valueOf( 0x62 ), "264C" );
        entityMap.put( Integer.valueOf( 0x63 ), "264D" );
        entityMap.put( Integer.valueOf( 0x64 ), "264E" );
        entityMap.put( Integer.valueOf( 0x65 ), "264F" );
        entityMap.put( Integer.valueOf( 0x66 ), "2650" );
        entityMap.put( Integer.valueOf( 0x67 ), "2651" );
        entityMap.put( Integer.valueOf( 0x68 ), "2652" );
        entityMap.put( Integer.valueOf( 0x69 ), "2653" );
        // 0x6A and 0x6B map to the same value, so both codes produce identical output and a
        // reverse lookup from value to code would not be unique.
        entityMap.put( Integer.valueOf( 0x6A ), "0026" );
        entityMap.put( Integer.valueOf( 0x6B ), "0026" );
        entityMap.put( Integer.valueOf( 0x6C ), "25CF" );
        entityMap.put( Integer.valueOf( 0x6D ), "274D" );
        entityMap.put( Integer.valueOf( 0x6E ), "25A0" );
        entityMap.put( Integer.valueOf( 0x6F ), "25A1" );
        entityMap.put( Integer.valueOf( 0x71 ), "2751" );
        entityMap.put( Integer.valueOf( 0x72 ), "2752" );
        entityMap.put( Integer.valueOf( 0x73 ), "2B27" );
        entityMap.put( Integer.valueOf( 0x74 ), "29EB" );
        entityMap.put( Integer.valueOf( 0x75 ), "25C6" );
        entityMap.put( Integer.valueOf( 0x76 ), "2756" );
        entityMap.put( Integer.valueOf( 0x77 ), "2B25" );
        entityMap.put( Integer.valueOf( 0x78 ), "2327" );
        entityMap.put( Integer.valueOf( 0x79 ), "2353" );
        entityMap.put( Integer.valueOf( 0x7A ), "2318" );
        entityMap.put( Integer.valueOf( 0x7B ), "2740" );
        entityMap.put( Integer.valueOf( 0x7C ), "273F" );
        entityMap.put( Integer.valueOf( 0x7D ), "275D" );
        entityMap.put( Integer.valueOf( 0x7E ), "275E" );
        entityMap.put( Integer.valueOf( 0x7F ), "25AF" );
        entityMap.put( Integer.valueOf( 0x80 ), "24EA" );
        entityMap.put( Integer.valueOf( 0x81 ), "2460" );
        entityMap.put( Integer.valueOf( 0x82 ), "2461" );
        entityMap.put( Integer.valueOf( 0x83 ), "2462" );
        entityMap.put( Integer.valueOf( 0x84 ), "2463" );
        entityMap.put( Integer.valueOf( 0x85 ), "2464" );
        entityMap.put( Integer.valueOf( 0x86 ), "2465" );
        entityMap.put( Integer.valueOf( 0x87 ), "2466" );
        entityMap.put( Integer.valueOf( 0x88 ), "2467" );
        entityMap.put( Integer.valueOf( 0x89 ), "2468" );
        entityMap.put( Integer.valueOf( 0x8A ), "2469" );
        entityMap.put( Integer.valueOf( 0x8B ), "24FF" );
        entityMap.put( Integer.valueOf( 0x8C ), "2776" );
        entityMap.put( Integer.valueOf( 0x8D ), "2777" );
        entityMap.put( Integer.valueOf( 0x8E ), "2778" );
        entityMap.put( Integer.valueOf( 0x8F ), "2779" );
        entityMap.put( Integer.valueOf( 0x90 ), "277A" );
        entityMap.put( Integer.valueOf( 0x91 ), "277B" );
        entityMap.put( Integer.valueOf( 0x92 ), "277C" );
        entityMap.put( Integer.valueOf( 0x93 ), "277D" );
        entityMap.put( Integer.valueOf( 0x94 ), "277E" );
        entityMap.put( Integer.valueOf( 0x95 ), "277F" );
        // There are no entries for 0x96 to 0x9D, so those codes yield null.
        entityMap.put( Integer.valueOf( 0x9E ), "00B7" );
        entityMap.put( Integer.valueOf( 0x9F ), "2022" );
        entityMap.put( Integer.valueOf( 0xA0 ), "25AA" );
        entityMap.put( Integer.valueOf( 0xA1 ), "25CB" );
        entityMap.put( Integer.valueOf( 0xA2 ), "2B55" );
        entityMap.put( Integer.valueOf( 0xA4 ), "25C9" );
        entityMap.put( Integer.valueOf( 0xA5 ), "25CE" );
        // Same value as 0xA0, so these two codes produce identical output.
        entityMap.put( Integer.valueOf( 0xA7 ), "25AA" );
        entityMap.put( Integer.valueOf( 0xA8 ), "25FB" );
        entityMap.put( Integer.valueOf( 0xAA ), "2726" );
        entityMap.put( Integer.valueOf( 0xAB ), "2605" );
        entityMap.put( Integer.valueOf( 0xAC ), "2736" );
        entityMap.put( Integer.valueOf( 0xAD ), "2734" );
        entityMap.put( Integer.valueOf( 0xAE ), "2739" );
        entityMap.put( Integer.valueOf( 0xAF ), "2735" );
        entityMap.put( Integer.valueOf( 0xB1 ), "2316" );
        entityMap.put( Integer.valueOf( 0xB2 ), "27E1" );
        entityMap.put( Integer.valueOf( 0xB3 ), "2311" );
        entityMap.put( Integer.valueOf( 0xB5 ), "272A" );
        entityMap.put( Integer.valueOf( 0xB6 ), "2730" );
        entityMap.put( Integer.valueOf( 0xB7 ), "1F550" );
        entityMap.put( Integer.valueOf( 0xB8 ), "1F551" );
        entityMap.put( Integer.valueOf( 0xB9 ), "1F552" );
        entityMap.put( Integer.valueOf( 0xBA ), "1F553" );
        entityMap.put( Integer.valueOf( 0xBB ), "1F554" );
        entityMap.put( Integer.valueOf( 0xBC ), "1F555" );
        entityMap.put( Integer.valueOf( 0xBD ), "1F556" );
        entityMap.put( Integer.valueOf( 0xBE ), "1F557" );
        entityMap.put( Integer.valueOf( 0xBF ), "1F558" );
        entityMap.put( Integer.valueOf( 0xC0 ), "1F559" );
        entityMap.put( Integer.valueOf( 0xC1 ), "1F55A" );
        entityMap.put( Integer.valueOf( 0xC2 ), "1F55B" );
        // Codes 0xC3 to 0xD4 have no entry and yield null.
        entityMap.put( Integer.valueOf( 0xD5 ), "232B" );
        entityMap.put( Integer.valueOf( 0xD6 ), "2326" );
        entityMap.put( Integer.valueOf( 0xD8 ), "27A2" );
        entityMap.put( Integer.valueOf( 0xDC ), "27B2" );
        // Only this key falls between 0xDC and the run that starts at 0xEF, so codes 0xDD to 0xE7
        // and 0xE9 to 0xEE return null.
        entityMap.put( Integer.valueOf( 0xE8 ), "2794" );
        entityMap.put( Integer.valueOf( 0xEF ), "21E6" );
        entityMap.put( Integer.valueOf( 0xF0 ), "21E8" );
        entityMap.put( Integer.valueOf( 0xF1 ), "21E7" );
        entityMap.put( Integer.valueOf( 0xF2 ), "21E9" );
        entityMap.put( Integer.valueOf( 0xF3 ), "2B04" );
        entityMap.put( Integer.valueOf( 0xF4 ), "21F3" );
        entityMap.put( Integer.valueOf( 0xF5 ), "2B00" );
        entityMap.put( Integer.valueOf( 0xF6 ), "2B01" );
        entityMap.put( Integer.valueOf( 0xF7 ), "2B03" );
        entityMap.put( Integer.valueOf( 0xF8 ), "2B02" );
        entityMap.put( Integer.valueOf( 0xF9 ), "25AD" );
        entityMap.put( Integer.valueOf( 0xFA ), "25AB" );
        entityMap.put( Integer.valueOf( 0xFB ), "2717" );
        entityMap.put( Integer.valueOf( 0xFC ), "2713" );
        entityMap.put( Integer.valueOf( 0xFD ), "2612" );
        // HashMap.put replaces any earlier value for the same key, so each key in this block has
        // to stay unique; a repeated key would silently keep only the last value written.
        entityMap.put( Integer.valueOf( 0xFE ), "2611" );
    }

    /**
     * Returns html entity string.
     *
     * @param entityNumber decimal number of wingding
     * @return null if not supported in html output
     */
    public static String getEntity( Integer entityNumber ) {
        // Lookup is by Integer value, so any boxed Integer with the same value matches. A null
        // argument finds no entry and also returns null. For example, 0x21 returns the text
        // &#x270F; including the trailing semicolon.
        String res = entityMap.get( entityNumber );
        if( res != null ) {
            // The left operand is already a String, so the char ';' is appended as a character and
            // not added as its numeric value. For 0x24 the result is &#x1F453; with all five
            // digits kept.
            return "&#x" + res + ';'; //$NON-NLS-1$
        }
        // Null is the only signal of a missing mapping, and no fallback text is produced here, so
        // callers decide what to write instead.
        return null;
    }
}
