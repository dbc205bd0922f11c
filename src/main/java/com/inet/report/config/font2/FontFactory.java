package com.inet.report.config.font2;

import com.inet.report.config.font.FontDescriptor;
import com.inet.report.config.font.FontNameProvider;

/**
 * A factory to create Font instances.
 * @see FontDescriptor
 */
public class FontFactory {

	/** font names */
    private String[] fontNames;
    
    /** font style */
    private int style;
    
    /** description */
    private FontDescriptor nameInfo;

    // ttf data
    /** font file */
    private TrueTypeParser fontFile;
    /** index of the font in the font file */
    private int fontIndex;
    
    /** Font table cmap . Maps UNICODE to glyphs. */
    private int[] glyphMap;
    
    /** ascent */
    private int ascent; 
    
    /** descent */
    private int descent = -1;

    /** embedded */
    private boolean embedded;

	/**
	 * These are the names for which getStyle() is used as the key style during registration.
	 * matchesAlias compares them by exact, case-sensitive equality.
	 */
	private String[] aliases;
	
	/** cache for the font */
    private ConfiguredFont fontInstance;

	/** the glyph table */
	private TrueTypeFont glyphTable;

    /**
     * Returns the info about the font family
     * @return the info about the font family
     */
    FontDescriptor getNameInfo() {
        return nameInfo;
    }    
    
    /**
     * Create a new factory
     * 
     * @param fontFamily if known, can be null
     * @param style font style
     * @param fontNames font names
     * @param fontFile font file
     * @param offset index of the font in the font file
     * @param aliases aliases for the style
     * 
     * @see Font#PLAIN
     * @see Font#BOLD
     * @see Font#ITALIC
     */
    FontFactory( FontDescriptor fontFamily, int style, String[] fontNames, TrueTypeParser fontFile, int offset, String[] aliases) {
    	// The arrays are stored as given, not copied.
    	this.nameInfo = fontFamily;
        this.style = style;
        this.fontNames = fontNames;
        this.fontFile = fontFile;
        this.fontIndex = offset;
        this.aliases = aliases;
    }

    /**
     * Returns the font instance. A new instance is created if there is none yet or if full names are given.
     * 
     * @param fullNames the full font names, can be null
     * @return a font instance
     */
    public ConfiguredFont createFont( FontNameProvider fullNames) {
    	// The cached instance is reused only when no full names are given. Non-null full names
    	// always build a new instance and replace the cache.
    	if( fontInstance == null || fullNames != null ) {
    		// The glyph table is built once and shared by every instance. It uses the first font
    		// name, so the names array must not be empty.
    		if( glyphTable == null)
    			glyphTable = new TrueTypeFont( fontFile, fontIndex, getFontNames()[0]);
    		fontInstance = new ConfiguredFont( fontFile, glyphTable,  style, fullNames, getFontNames());
    		// Activation follows the factory's own embedded field or, if a family descriptor
    		// is known, its embedded flag.
    		if( isEmbedded() || ( getNameInfo() != null && getNameInfo().isEmbedded() ) ) {
    			fontInstance.markActive();
    		}
    		fontInstance.fontIndex = fontIndex;
    	}
        return fontInstance;
    }

    /**
     * Marks the font as only bundled for use with a single report.
     */
    void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }
    
    boolean isEmbedded() {
        return embedded;
    }

	boolean matchesAlias(String name) {
		if (aliases != null && name != null) {
			for (int i = 0; i < aliases.length; i++) {
				if (name.equals(aliases[i])) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Returns the font names.
     *
     * @return the font names
     */
    String[] getFontNames() {
        return fontNames;
    }

	void setAscent(int ascent) {
		this.ascent = ascent;
	}

	void setDescent(int descent) {
		this.descent = descent;
	}

	/**
	 * The style of this font.
	 */
	int getStyle() {
		return style;
	}

	void setGlyphMap(int[] glyphMap) {
		this.glyphMap = glyphMap;
	}
}
