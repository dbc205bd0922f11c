/*
 * Keeps two lookup tables from RTF control words to integer codes, which the synchronized init
 * fills on demand and getKeywordIndex and getCode read. Until init has run both tables are empty,
 * so every lookup gives -1. A word may sit in both tables, as "f" does: one table answers which
 * group a word opens, the other which formatting code it carries. Callers pass the bare word,
 * without backslash or numeric parameter.
 */
package com.inet.report.font;

import java.util.HashMap;

/**
 * The RTF control words the rich text parser knows, with their internal codes.
 * The group table gives the group type that a destination word opens (see RtfGroupState.GROUP_TYPE_*),
 * the code table gives the code of a formatting word as RtfGroupState and RtfParser read it.
 */
final class RtfKeywords {

    /**
     * Maps a destination word to the group type it opens; many words share type 0.
     */
    private static final HashMap<String, Integer> GROUPS = new HashMap<>();

    /**
     * Maps a formatting word to its code; distinct words may share a code, as pnlvlbody and
     * pnlvlblt both give 213.
     */
    private static final HashMap<String, Integer> CODES = new HashMap<>();

    private RtfKeywords() {
    }

    /**
     * Fills the tables once.
     */
    static synchronized void init() {
        // A non-empty GROUPS marks both tables as filled, so later calls return at once;
        // synchronized keeps two first calls from filling the maps at the same time.
        if( !GROUPS.isEmpty() ) {
            return;
        }
        // destinations whose content is not printed
        for( String w : new String[] { "info", "stylesheet", "header", "headerl", "headerr", "headerf", "footer",
                        "footerl", "footerr", "footerf", "footnote", "fldinst", "generator", "themedata",
                        "colorschememapping", "latentstyles", "datastore", "xmlnstbl", "rsidtbl", "mmathPr",
                        "pgdsctbl", "filetbl", "revtbl", "userprops", "docvar", "bkmkstart", "bkmkend", "object",
                        "pnseclvl", "listpicture", "wgrffmtfilter", "xmlopen", "xmlclose", "fchars", "lchars" } ) {
            // Every word of this array gets the same group type 0.
            GROUPS.put( w, 0 );
        }
        // Each remaining destination gets its own type number, and the numbers are not
        // consecutive.
        GROUPS.put( "rtf", 1 );
        GROUPS.put( "fonttbl", 4 );
        GROUPS.put( "f", 5 );
        GROUPS.put( "colortbl", 6 );
        GROUPS.put( "nonshppict", 10 );
        GROUPS.put( "listtable", 13 );
        GROUPS.put( "list", 14 );
        GROUPS.put( "listlevel", 15 );
        GROUPS.put( "leveltext", 16 );
        GROUPS.put( "levelnumbers", 17 );
        GROUPS.put( "listtext", 20 );
        GROUPS.put( "pntext", 22 );
        GROUPS.put( "listoverridetable", 24 );
        GROUPS.put( "listoverride", 25 );
        GROUPS.put( "shp", 55 );
        GROUPS.put( "shpinst", 56 );
        GROUPS.put( "shprslt", 57 );
        GROUPS.put( "shptxt", 58 );
        GROUPS.put( "pict", 60 );
        GROUPS.put( "shppict", 61 );
        GROUPS.put( "blipuid", 62 );
        GROUPS.put( "sp", 64 );
        GROUPS.put( "sv", 65 );

        // Flat array of pairs: an even index holds the word and the next index its Integer code,
        // so the array length must stay even for the loop below.
        Object[] codes = { "li", 3, "lin", 33, "fi", 5, "ql", 20, "qc", 21, "qr", 22, "qj", 23, "par", 30, "pard", 31,
                        "line", 32, "tx", 34, "levelnfc", 36, "levelnfcn", 37, "tab", 40, "red", 51, "green", 52,
                        "blue", 53, "deff", 100, "fcharset", 110, "f", 114, "fs", 115, "cf", 116, "b", 117, "i", 118,
                        "ul", 119, "ulnone", 120, "strike", 122, "plain", 125, "ls", 201, "listid", 202, "ilvl", 212,
                        "pnlvlbody", 213, "pnlvlblt", 213, "u", 300, "uc", 301, "ansicpg", 302, "picw", 411,
                        "pich", 412, "picwgoal", 413, "pichgoal", 414, "picscalex", 415, "picscaley", 416 };
        // Steps by two over the pairs; for example indexes 0 and 1 map "li" to 3.
        for( int i = 0; i < codes.length; i += 2 ) {
            CODES.put( (String)codes[i], (Integer)codes[i + 1] );
        }
    }

    /**
     * @param word the control word without backslash and parameter
     * @return the group type the word opens, or -1 if it opens none
     */
    static int getKeywordIndex( String word ) {
        // A missing word gives -1 rather than null, because 0 is a valid group type and cannot
        // mark a miss.
        Integer index = GROUPS.get( word );
        return index == null ? -1 : index;
    }

    /**
     * @param word the control word without backslash and parameter
     * @return the code of the word, or -1 for an unknown word
     */
    static int getCode( String word ) {
        // Unknown words give -1, which no entry of the code table uses.
        Integer code = CODES.get( word );
        return code == null ? -1 : code;
    }
}
