/*
 * Pairs a font name with a Windows charset so the charset id for a font can be looked up by exact
 * name. WinCharset holds an id and a display label per charset and indexes its constants by label;
 * getCharsetId reads the id straight from the constant.
 */
package com.inet.report.rtf;

import java.util.HashMap;

public class FontEntry {

    /** Windows charsets.
     */
    public static enum WinCharset {
        /** ANSI */
        ANSI(0, "ANSI"), 
            /** default high order Ansi */
            DEFAULT(-1, "Default"), 
            /** Symbol */
            SYMBOL(-1, "Symbol"), 
            /** invalid value */
            INVALID(-1, "Invalid"), 
            /** Mac */
            MAC(-1, "Mac"), 
        /**
         * Each id from 0 to 10 goes to exactly one constant; -1 marks charsets without an id here.
         */
        SHIFT_JIS(8, "Shift Jis"),
        HANGUL(-1, "Hangul"),
        JOHAB(-1, "Johab"),
        GB2312(9, "GB2312"),
        BIG5(10, "Big5"),
        GREEK(3, "Greek"),
        TURKISH(4, "Turkish"),
        VIETNAMESE(-1, "Vietnamese"),
        HEBREW(5, "Hebrew"),
        ARABIC(6, "Arabic"),
        ARABIC_TRAD(-1, "Arabic Traditional"),
        ARABIC_USER(-1, "Arabic user"),
        HEBREW_USER(-1, "Hebrew user"),
        BALTIC(7, "Baltic"),
        RUSSIAN(2, "Russian"),
        THAI(-1, "Thai"),
        EASTERN_EUROP(1, "Eastern European"),
        ;
        private int charsetId;
        private String label;
        /**
         * Filled by the static block, which runs after all constants exist, so values() is
         * complete; the labels are distinct, so no entry is overwritten.
         */
        private static HashMap<String, WinCharset> BY_NAME = new HashMap<>();
        static {
            for (WinCharset c : WinCharset.values()) {
                BY_NAME.put(c.getLabel(), c);
            }
        }
        /**
         * @param charsetId
         * @param label 
         */
        WinCharset(int charsetId, String label) {
            this.charsetId = charsetId;
            this.label = label;
        }
        
        String getLabel() {
            return label;
        }
    };
    
	private String name;
	private WinCharset charset;

    FontEntry(String name, WinCharset charset) {
        this.name = name;
        this.charset = charset;
    }

    public int getCharsetId() {
        return charset.charsetId;
    }
	
    /**
     * Exact, case-sensitive comparison; a null name never matches.
     */
    public boolean matchesName(String fontName) {
        if (fontName == null) return false;
        return fontName.equals(name);
    }
	
	
}
