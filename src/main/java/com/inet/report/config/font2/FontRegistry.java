package com.inet.report.config.font2;

import com.inet.report.ReportHelper;
import com.inet.report.config.font.FontDescriptor;
import com.inet.report.config.font.loader.FontAliases;
import com.inet.report.config.font.loader.FontNames;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry for font factories.
 */
public class FontRegistry {
   
    /**
     * Map of all the fontnames/font factories.
     */
    private static Map<String, FontFactory> fontMap;
    
    /**
     * Registers the fonts in the file
     * 
     * @param fontFile the file of the font if any
     * @param serialIndex the serial index for debug messages 
     * @param isExtensionFont if true then the font family is also registered in the font family registry, otherwise it is only registered here.  
     * @return the new serial index for debug messages
     */
    public static int registerFonts( String fontFile, int serialIndex, boolean isExtensionFont) {
        // Any exception, including one from a map put before init() was called, skips the
        // remaining factories of this file. The serial index counted so far is still returned.
        try {
        	FontFactory[] factories = TrueTypeParser.loadFonts( fontFile);
        	if (factories == null) {
        	    if (ReportHelper.isDebug()) ReportHelper.debug( "can't read the font from '" + fontFile + "'");
        	    // An unreadable file leaves the serial index unchanged.
        	    return serialIndex;
        	}
            for (int i=0; i<factories.length; i++) {
                String[] fontNames = factories[i].getFontNames();
                if (fontNames == null || fontNames.length == 0) {
                    // something is broken in the font file
                    ReportHelper.info("font names not found in file '" + fontFile + "'");
                } else {
                    // register the alias names
                    if (ReportHelper.isDebug()) ReportHelper.debug( "installed font [" + serialIndex + "]:");
                    // The index advances once per factory that has names, not once per name.
                    serialIndex++;
                    for( int j=0; j<fontNames.length; j++) {
                        if ( fontNames[j] == null || fontNames[j].length() == 0 ) {
                            continue;
                        }
                        if (ReportHelper.isDebug()) ReportHelper.debug( "font name: " + fontNames[j]);
                        // A name gets the factory's style only if it is one of the factory's style
                        // aliases. Any other name is keyed as plain (style 0).
                        int style = factories[i].matchesAlias( fontNames[j]) ? factories[i].getStyle() : 0;
                        String key = FontNames.getFontKey( fontNames[j], style);
                        FontAliases.putAlias( key, fontFile);
                        // Keys are shared across files. A later font with the same key replaces
                        // the earlier factory, and the alias then points at the later file.
                        fontMap.put( key, factories[i]);
                    }
                    FontDescriptor family = factories[i].getNameInfo();
                    if (family.getName() == null) {
                        ReportHelper.warn("font family name not found");
                    } else {
	                    // The family name is always keyed with the factory's own style, unlike the
	                    // per-name keys above.
	                    String key = FontNames.getFontKey( family.getName(), factories[i].getStyle());
	                    FontAliases.putAlias( key, fontFile);
	                    fontMap.put( key, factories[i]);
	                    // also use the original name in the key
	                    if( family.hasLocalizedName() ) {
		                    key = FontNames.getFontKey( family.toString(), factories[i].getStyle());
		                    FontAliases.putAlias( key, fontFile);
		                    fontMap.put( key, factories[i]);
	                    }
	                    family.setFontPath( fontFile);
	                    if (factories[i].isEmbedded()) {
	                    	family.markBundled();
	                    }
                        // Only extension fonts reach the family registry. Other fonts can be found
                        // only through this map.
                        if( isExtensionFont ) {
	                    	com.inet.report.config.font.loader.FontRegistry.register( family);
                        }                    
                    }
                }
            }            
        } catch (Exception e) {
            ReportHelper.error( "Error by creating font factories from path: " + fontFile);
            ReportHelper.printStackTrace( e);
        }
       return serialIndex;
    }
    
    /**
     * Registers the font referenced by <code>realname</code> under the given <code>alias</code>
     * The fontFactory itself is shared.
     * 
     * @param realName the real font name
     * @param alias the font alias to use
     */
    public static void aliasFont( String realName, String alias) {
        // Both names are used as map keys exactly as given, without FontNames.getFontKey. An
        // unknown realName maps the alias to null, so a later lookup of the alias returns null.
        FontFactory factory = fontMap.get( realName);
        fontMap.put( alias, factory);
    }

    /** Returns true if the font factories are already initialized.
     * 
     * @return true if the font factories are already initialized.
     */
    public static boolean isInitialized() {
        // This is true after init() even if nothing has been registered yet.
        return fontMap != null;
    }

    /** Checks if the fontfamily and fontstyle is found.
     * 
     * @param fontFamily the fontfamily, may be null
     * @param fontStyle the fontstyle
     * @return the font factory or null if the font is not found or the font list is not initialized
     */
    final static FontFactory findFont( String fontFamily, int fontStyle) {
        if ( fontFamily == null) {
            if (ReportHelper.isDebug()) ReportHelper.debug("font name not defined");
            return null;
        }
        if( isInitialized() ) {
            String key = FontNames.getFontKey( fontFamily, fontStyle);
            return fontMap.get(key);
        } else {
            if (ReportHelper.isDebug()) ReportHelper.debug("font factories list is not initiated");                
        }
        return null;
    }

    /**
     * Initializes the map of font factories.
     */
    public static void init() {
        // This replaces the map, so every earlier registration and alias is dropped. It must run
        // before registerFonts or aliasFont.
        fontMap = new HashMap<String, FontFactory>();
    }
    
    /**
     * Returns a font factory for a given font name and any style.
     * If there is no exact match this method will check for the same name
     * with other styles (bold/italic).
     * 
     * Order of search:
     *   requested style
     *   plain
     *   for bold italic only: bold, then italic
     * 
     * @param fontName the font name
     * @param style use just first two bits
     * @return the font factory or null if not found
     */
    public static FontFactory findFontWithFallback( String fontName, int style) {
    	
    	// Only the bold and italic bits are kept. Example: style 3 (bold italic) is tried as 3,
    	// then 0, then 1, then 2; style 1 is tried as 1, then 0.
    	style &= Font.BOLD | Font.ITALIC;
    	FontFactory font = findFont( fontName, style);
    	// A plain request that finds nothing gets no fallback.
    	if( font == null && style != 0 ) {
    		font = FontRegistry.findFont( fontName, Font.PLAIN);
    		if( font == null && style == (Font.BOLD | Font.ITALIC)) {
    	    	font = findFont( fontName, Font.BOLD);
    	    	if( font == null )
    	    		font = findFont( fontName, Font.ITALIC);
    	    }
    	}
    	return font;
    }
}
