package com.inet.report.config.font;

/**
 * Return the char width by the char.
 */
public interface CharWidthProvider {

    /**
     * Calculate the width for the given char
     * 
     * @param c The char
     * @return The width for this char
     */
    public int getCharWidth(char c);

}
