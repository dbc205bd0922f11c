package com.inet.report.layout.tree;

import com.inet.report.export.grid.layout.Element2;

/**
 * An {@link Element2} that represents the root element of a section.
 */
public class RootElement extends Element2
{

    /**
     * A root has no parent and reports every edge as 0.
     */
    public RootElement()
    {
        super( null, false, false );
    }

    @Override
    public int getLeft()
    {
        return 0;
    }

    @Override
    public int getTop()
    {
        return 0;
    }

    @Override
    public int getRight()
    {
        return 0;
    }

    @Override
    public int getBottom()
    {
        return 0;
    }

}
