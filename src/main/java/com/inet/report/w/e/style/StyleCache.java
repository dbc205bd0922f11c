package com.inet.report.w.e.style;

import com.inet.report.biff.OutputBuffer;

/**
 * Base class for an cache which creates and manages CSS-styles.
 */
public abstract class StyleCache
{
    private int size;

    final int getSize()
    {
        return size;
    }

    final void addSize(int sz)
    {
        size += sz;
    }

    public abstract void clear();

    public abstract void writeTo(OutputBuffer out);
}
