/*
 * Declares integer getters for a font's ascent, descent, cap height, flags, vertical stem width
 * and the four bounding box edges.
 */
package com.inet.report.config.font;

/**
 * Extended interface for FontDescriptor
 * 
 */
public interface FontDescriptor2
{

    public int getAscent();

    public int getDescent();

    public int getCapHeight();

    public int getFlags();

    // bounding box values

    public int getBBoxLeft();

    public int getBBoxBottom();

    public int getBBoxRight();

    public int getBBoxTop();

    public int getStemV();

}
