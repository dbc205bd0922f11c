/*
 * Stands in for a report field during replacement: it keeps a name and a depth, returns an empty
 * child array of the requested size, has no value, and throws if asked to write itself out.
 */
package com.inet.report;

import java.io.PrintWriter;

/**
 * This is a placeholder node for replacement
 */
final class PlaceholderNode extends ReportField
{

    private static final long serialVersionUID = 2684324604360145871L;

    byte depth;

    @Override
    ReportField[] getChildren( int i )
    {
        return new ReportField[i];
    }

    @Override
    public void setName( String name )
    {
        this.name = name;
    }


    @Override
    protected void writeContent( PrintWriter printwriter, int i )
    {
        throw new IllegalArgumentException( "Internal error, please report." );
    }

    @Override
    Object getValue() throws ReportException2
    {
        return null;
    }
}
