package com.inet.report.font;

import com.inet.report.biff.OutputBuffer;

/**
 * Interface for objects that have a font.
 */
public interface FontHolder
{

    /**
     * @return the font
     */
    public OutputBuffer getFont();

}
