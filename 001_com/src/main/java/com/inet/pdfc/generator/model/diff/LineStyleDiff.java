/*
 * Reports a line style change, mapping integer style codes to English words at construction so the
 * stored and compared values are strings.
 */
package com.inet.pdfc.generator.model.diff;

public class LineStyleDiff extends AttributeDifference<String>
{

    /**
     * @param oldValue old style
     * @param newValue new style
     */
    public LineStyleDiff( int oldValue, int newValue )
    {
        super( getStyleValue( oldValue ), getStyleValue( newValue ) );
    }

    /**
     * Only codes 0, 1, 3 and 4 have their own words; 2 and every other code map to "double".
     */
    private static String getStyleValue( int style )
    {
        switch( style )
        {
            case 0:
                return "invisible";
            case 1:
                return "single";
            case 3:
                return "dashed";
            case 4:
                return "dotted";
            default:
                return "double";
        }
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.lineStyle";
    }
}
