package com.inet.report;

import com.inet.lib.collections.IntList;
import com.inet.lib.collections.ObjectList;
import com.inet.lib.collections.StringIntMap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This object represents the grid lines suppressing/formatting of a crosstab.
 */
public class GridLineFormat implements Serializable, Cloneable
{

    private static final long serialVersionUID = -4858857143100859556L;

    /**
     * The width of the lines.
     */
    public int width = 1;

    /**
     * The style of the lines.
     */
    public int style = 1;

    /**
     * The color of the lines.
     */
    public int color = 0;

    /**
     * CCML ID type Boolean. Select whether the "grid" lines are shown or not.
     */
    static final String GRID_LINE_STYLE_BOOL_KEY = "gridLineStyleBool";

    /**
     * CCML ID type Integer. The style setting for a cell.
     */
    static final String GRID_LINE_STYLE_INT_KEY = "gridLineStyleInt";

    /**
     * CCML ID type Integer. The grid line format.
     */
    static final String GRID_LINE_FORMAT_KEY = "gridLineFormat";

    /**
     * @see #GRID_LINE_STYLE_BOOL_KEY
     */
    static final int GRID_LINE_STYLE_BOOL_ID = 462;

    /**
     * @see #GRID_LINE_STYLE_INT_KEY
     */
    static final int GRID_LINE_STYLE_INT_ID = 463;

    /**
     * @see #GRID_LINE_FORMAT_KEY
     */
    static final int GRID_LINE_FORMAT_ID = 464;

    /**
     * A format counts as default only with style 1, width 20 and color 0. A bare new
     * GridLineFormat has width 1, so it is not default and writeXml writes it out.
     */
    static final int DEFAULT_STYLE = 1;

    static final int DEFAULT_WIDTH = 20;

    /**
     * For the header constants, INDEX_n equals n - 1, so INDEX_1 is 0 and INDEX_14 is 13.
     * INDEX_HEADER_END is 14, and INDEX_15 is 15.
     */
    static final int INDEX_0 = 0;

    /**
     * The index for the first row header.
     */
    public static final int INDEX_1 = INDEX_0 + 0;

    /**
     * The index for the first column header.
     */
    public static final int INDEX_2 = INDEX_0 + 1;

    /**
     * The index for the second row header.
     */
    public static final int INDEX_3 = INDEX_0 + 2;

    /**
     * The index for the second column header.
     */
    public static final int INDEX_4 = INDEX_0 + 3;

    /**
     * The index for the third row header.
     */
    public static final int INDEX_5 = INDEX_0 + 4;

    /**
     * The index for the third column header.
     */
    public static final int INDEX_6 = INDEX_0 + 5;

    /**
     * The index for the fourth row header.
     */
    public static final int INDEX_7 = INDEX_0 + 6;

    /**
     * The index for the fourth column header.
     */
    public static final int INDEX_8 = INDEX_0 + 7;
    
    /**
     * The index for the fifth row header.
     */
    public static final int INDEX_9 = INDEX_0 + 8;

    /**
     * The index for the fifth column header.
     */
    public static final int INDEX_10 = INDEX_0 + 9;
    
    /**
     * The index for the sixth row header.
     */
    public static final int INDEX_11 = INDEX_0 + 10;

    /**
     * The index for the sixth column header.
     */
    public static final int INDEX_12 = INDEX_0 + 11;
    
    /**
     * The index for the seventh row header.
     */
    public static final int INDEX_13 = INDEX_0 + 12;

    /**
     * The index for the seventh column header.
     */
    public static final int INDEX_14 = INDEX_0 + 13;

    /**
     * The index following the last header index.
     */
    public static final int INDEX_HEADER_END = INDEX_0 + 14;

    /**
     * The index for the crosstab cells.
     */
    public static final int INDEX_15 = INDEX_HEADER_END + 1;

    /**
     * Fills the list up to the needed length.
     * 
     * @param gridLineFormatList the list
     */
    static void fillDefaults( ArrayList<GridLineFormat> gridLineFormatList )
    {
        // Only an empty list is filled; a non-empty list is left as is, even when it is shorter.
        // The fill makes INDEX_15 + 1 = 16 entries, indices 0 to 15, which includes index 14, a
        // slot with no header constant.
        if( gridLineFormatList.size() == 0 )
        {
            for( int i = 0; i < INDEX_15 + 1; i++ )
            {
                GridLineFormat gridLineFormat = new GridLineFormat();
                gridLineFormat.style = DEFAULT_STYLE;
                gridLineFormat.color = 0;
                gridLineFormat.width = DEFAULT_WIDTH;
                gridLineFormatList.add( gridLineFormat );
            }
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // A shallow copy is enough because every field is an int.
        return super.clone();
    }

    /**
     * Returns if the given format is the default.
     * 
     * @param style the style
     * @param width the width
     * @param color the color
     * @return the default state
     */
    static boolean isDefault( int style, int width, int color )
    {
        if( style != DEFAULT_STYLE )
        {
            return false;
        }
        if( width != DEFAULT_WIDTH )
        {
            return false;
        }
        if( color != 0 )
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // hashCode and equals use the same three fields, so equal formats hash alike.
        result = prime * result + color;
        result = prime * result + style;
        result = prime * result + width;
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        GridLineFormat other = (GridLineFormat)obj;
        if( color != other.color )
            return false;
        if( style != other.style )
            return false;
        if( width != other.width )
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "GridLineFormat: width " + width + ", style " + style + ", color " + color;
    }

    /**
     * Reads a boolean or integer value. Used during the reading from a CCML.
     * 
     * @param propertyIndex the field
     * @param propertyValue the value
     * @param values the output
     */
    static void readBoolOrIntValue( int propertyIndex, String propertyValue, ObjectList values )
    {
        switch( propertyIndex )
        {
            case GridLineFormat.GRID_LINE_STYLE_BOOL_ID:
                // Boolean.valueOf yields false for null or any text other than "true". new Integer
                // throws NumberFormatException on non-numeric text. Other indices are ignored.
                values.addElement( Boolean.valueOf( propertyValue ) );
                break;
            case GridLineFormat.GRID_LINE_STYLE_INT_ID:
                values.addElement( new Integer( propertyValue ) );
                break;
            default:
                // ignore
        }
    }

    /**
     * Reads a integer value. Used during the reading from a CCML.
     * 
     * @param propertyIndex the field
     * @param propertyValue the value
     * @param values the output
     */
    static void readIntValue( int propertyIndex, String propertyValue, IntList values )
    {
        switch( propertyIndex )
        {
            case GridLineFormat.GRID_LINE_FORMAT_ID:
                // Integer.parseInt throws NumberFormatException on non-numeric text. Other indices
                // are ignored.
                values.addElement( Integer.parseInt( propertyValue ) );
                break;
            default:
                // ignore
        }
    }

    /**
     * Register all keys
     * 
     * @param keys the keys
     */
    static void registerKeys( StringIntMap keys )
    {
        keys.put( GridLineFormat.GRID_LINE_STYLE_BOOL_KEY, GridLineFormat.GRID_LINE_STYLE_BOOL_ID );
        keys.put( GridLineFormat.GRID_LINE_STYLE_INT_KEY, GridLineFormat.GRID_LINE_STYLE_INT_ID );
        keys.put( GridLineFormat.GRID_LINE_FORMAT_KEY, GridLineFormat.GRID_LINE_FORMAT_ID );
    }
    
    /**
     * Writes the list.
     * 
     * @param out the output buffer
     * @param indent the indent level
     * @param gridLineFormatList the list
     */
    static void writeXml( StringBuilder out, int indent, ArrayList<GridLineFormat> gridLineFormatList )
    {
        String in = ReportHelper.getIndent( indent );
        for( int i = 0; i < gridLineFormatList.size(); i++ )
        {
            GridLineFormat format = gridLineFormatList.get( i );
            // Default entries are skipped, so the written id is the list index and not a running
            // count. The id is what ties an entry back to its position in the list.
            if( !isDefault( format.style, format.width, format.color ) )
            {
                // Attribute names are the enum names in lower case, so LineWidth is written as
                // linewidth.
                out.append( in + "<" + "GridLineStyle" + " " );
                // Id
                out.append( AbstractSection.AttributeName.Id.name().toLowerCase() + "=" + "\""
                            + ReportXmlWriter.intToString( i ) + "\"" + " " );
                // Style
                out.append( AbstractSection.AttributeName.Style.name().toLowerCase() + "=" + "\""
                            + ReportXmlWriter.intToString( format.style ) + "\"" + " " );
                // Width
                out.append( AbstractSection.AttributeName.LineWidth.name().toLowerCase() + "=" + "\""
                            + ReportXmlWriter.intToString( format.width ) + "\"" + " " );
                // Color
                out.append( AbstractSection.AttributeName.Color.name().toLowerCase() + "=" + "\""
                            + ReportXmlWriter.intToString( format.color ) + "\"" );
                out.append( "/>" + "\n" );
            }
        }
    }

}
