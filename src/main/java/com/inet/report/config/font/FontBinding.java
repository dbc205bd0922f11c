package com.inet.report.config.font;

import com.inet.report.config.font2.TrueTypeSubsetWriter;

/**
 * Ties together the descriptor that stores additional meta information about the font and the TrueType font.
 *
 */
public class FontBinding
{

    /**
     * Both fields are set only in the constructor and never reassigned; null is not rejected.
     */
    private FontDescriptor descriptor;

    private TrueTypeSubsetWriter font;

    /**
     * Create a font binding with the given descriptor and font
     * 
     * @param descriptor The full meta info
     * @param font The actual font
     */
    public FontBinding( FontDescriptor descriptor, TrueTypeSubsetWriter font )
    {
        this.descriptor = descriptor;
        this.font = font;
    }

    /**
     * Gets the full meta info about this font
     * 
     * @return The font descriptor
     */
    public FontDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Gets the font backed up by this binding
     * 
     * @return The font
     */
    public TrueTypeSubsetWriter getFont()
    {
        return font;
    }

}
