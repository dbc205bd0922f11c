package com.inet.report.config.font2;

import com.inet.report.config.font.FontNameProvider;
import com.inet.report.config.font.loader.FontNames;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Provides one Method to create FontMetrics by name, style and bold information.
 * 
 * This is the way to go to get the correct FontMetrics2 used for character calculations,
 * retrieve widths etc.
 * If subsets are not maintained the factory will return a simple FontMetrics2 object,
 * otherwise for a marked font instance a TrueTypeSubsetWriter will be returned (shared via the given map
 * if one is given).
 * 
 * It returns a FontMetrics2 for an Fontname/bold/italic combination maybe just by using system fonts
 */
public class FontMetricsFactory {

    /**
     * Gets FontMetrics by name, style and bold information. If Font is not found this method returns null
     * 
     * For hints how to use the resulting FontMetrics2 look at the class description.
     * 
     * @param name could be a system name or a unique name
     * @param style java.awt.Font style
     * @param fullNames the full names for this font, may be null
     * @param maintainSubsets true if a TrueTypeSubsetWriter should be returned for a marked font instance
     * @param trueTypeActiveSubsets the shared subset writers per font instance, may be null
     * @return a correct FontMetrics2, maybe null if font not found
     */
    public static final FontMetrics2 createMetrics ( String name, int style, FontNameProvider fullNames, boolean maintainSubsets, @Nullable Map<ConfiguredFont, TrueTypeSubsetWriter> trueTypeActiveSubsets ) {
    	
        // lookup combined font key, i.e. name includes style information 
    	style &= Font.BOLD | Font.ITALIC;
    	// The search order matches FontRegistry.findFontWithFallback: requested style, then plain,
    	// then bold and italic for bold italic.
    	FontFactory font = FontRegistry.findFont( name, style);

    	if( font == null && style != 0 ) {
    		// bad luck, could not retrieve font with that name and bold/italic style.
    		font = FontRegistry.findFont( name, Font.PLAIN);
    		if( font == null && style == (Font.BOLD | Font.ITALIC)) {
    	    	font = FontRegistry.findFont( name, Font.BOLD);
    	    	if( font == null )
    	    		font = FontRegistry.findFont( name, Font.ITALIC);
    	    }
    	}

    	// FontPool is tried only if the registry finds nothing. It is searched first with the name
    	// as given, then the name with the masked style, then the plain key.
    	if( font == null ) {
    		font = FontPool.findByKey( name);
    		if( font == null ) {
    			String key = FontNames.getFontKey( name, style);
    	        font = FontPool.findByKey( key);
    		}
    		if( font == null ) {
    			String key = FontNames.getFontKey( name, Font.PLAIN);
    	        font = FontPool.findByKey( key);
    		}
    	}
    	if( font != null ) {
	        ConfiguredFont instance = font.createFont( fullNames);
	        // A subset writer is returned only when subsets are maintained and the instance is
	        // marked. Otherwise each call gets a new FontMetrics2.
	        if (maintainSubsets && instance.isMarked()) {
	        	TrueTypeSubsetWriter ttt = null;
	        	// Without a shared map every call creates its own writer, so glyph usage is not
	        	// collected across calls.
	        	if( trueTypeActiveSubsets != null ) {
	        		ttt = trueTypeActiveSubsets.get( instance);
	        	}
	        	if( ttt == null ) {
	        		ttt = new TrueTypeSubsetWriter( instance);
	        		if( trueTypeActiveSubsets != null ) {
	        			// The writer is stored so that later calls for the same instance reuse it.
	        			trueTypeActiveSubsets.put( instance, ttt);
	        		}
	        	}
	        	return ttt;
	        }
	        return new FontMetrics2( instance);
	    }
    	return null;
    }
}
