package com.inet.report.rtf;

import java.util.ArrayList;
import java.util.List;

/**
 * Helps to bind fonts and character set
 */
public class FontCharsetRegistry {
	/** used if no font was found 
	 */
	public static final int NOT_FOUND = -1;

	/** List of fonts with dedicated charsets form correct usage 
	 */
    private static List<FontEntry> fonts = new ArrayList<>();

    static {	    
        FontEntry f;

        // Registered fonts are searched in insertion order.
        f = new FontEntry("DFKai-SB", FontEntry.WinCharset.BIG5);
        fonts.add(f);

	    
	}

	
	/** find correct charset for the provided font
	 * @param f font to be used
	 * @return the charsetId (fcharset RTF tag)
	 */
	public static int charsetFor(String f) {
	    // The first entry whose name matches wins.
	    for (FontEntry e:fonts) {
	    	if (e.matchesName(f)) {
	    		return e.getCharsetId();
	    	}
	    }
	    // Null and unregistered names both give NOT_FOUND.
	    return NOT_FOUND;
	}
	
}
