package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;
import com.inet.report.ReportElement;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.graphics.Adornment2;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Helper methods for the layout packages. This class operates on arrays with
 * all kind of data.
 */
public class GridArrays
{
    /**
     * Gets the border width, the triple width for double lines and 0 for a
     * <code>null</code> value.
     *
     * @param border the line to get the width from
     * @return the total width in pixel
     */
    static int getBorderWidth( GridLineFormat border )
    {
        // A null border counts as width 0. Style 2 counts as three times its width, so width 2
        // gives 6.
        if( border != null )
        {
            int width = border.width;
            if( border.style == 2 )
            {
                width *= 3;
            }
            return width;
        }
        return 0;
    }

    /**
     * Sums the elements in the source array and put the results in the
     * destination array. Each destination element is the sum of a sub array
     * from source.
     * <p>
     * The dimension of both arrays must be an integral. If the source array has
     * a dimension of n elements and the destination array a dimension of m
     * elements, <code>n = a * m</code> must be true.
     *
     * @param src the source array
     * @param dest the destination array
     */
    static void collapseSums( int[] src, int[] dest )
    {
        if( src == null || dest == null )
        {
            throw new IllegalArgumentException( "src or dest array is null" );
        }
        int srcLength = src.length;
        int destLength = dest.length;
        // dest must not be empty, since the remainder by zero throws ArithmeticException. Example:
        // src {1,2,3,4,5,6} with a dest of length 2 gives mult 3 and dest {6,15}.
        if( srcLength % destLength != 0 )
        {
            //grid structure must be the same, src a multiple of dest
            throw new IllegalArgumentException( "src or dest array has the wrong dimension!" );
        }
        int mult = srcLength / destLength;
        for( int i = 0; i < destLength; i++ )
        {
            int sum = 0;
            for( int j = 0; j < mult; j++ )
            {
                sum += src[i * mult + j];
            }
            dest[i] = sum;
        }
    }

    /**
     * Compares each value of the shorter array with the first value of the
     * matching group in the longer array and saves the maximum in both arrays.
     * <p>
     * The dimension of both arrays must be an integral. If one array has a
     * dimension of n elements and the other array a dimension of m elements,
     * <code>n = a * m</code> must be true.
     *
     * @param src1 one array that also get the maximum elements
     * @param dest2 the other array that also get the maximum elements
     */
    static void mergeMaxFirst( int[] src1, int[] dest2 )
    {
        if( src1 == null || dest2 == null )
        {
            throw new IllegalArgumentException( "First or second array is null" );
        }
        int srcLength;
        int destLength;
        int[] src;
        int[] dest;
        // The longer array is always treated as src, so argument order does not matter. Equal
        // lengths give mult 1 and an element-wise maximum.
        if( src1.length >= dest2.length )
        {
            src = src1;
            srcLength = src1.length;
            dest = dest2;
            destLength = dest2.length;
        }
        else
        {
            src = dest2;
            srcLength = src.length;
            dest = src1;
            destLength = dest.length;
        }
        if( srcLength % destLength != 0 )
        {
            //grid structure must be the same, src a multiple of dest
            throw new IllegalArgumentException( "First or second array has the wrong dimension!" );
        }
        int mult = srcLength / destLength;
        // Example: {3,1,4,1} and {2,5} give mult 2. Index 0 compares 3 with 2 and index 2 compares
        // 4 with 5, so the results are {3,1,5,1} and {3,5}. Values other than the first of each
        // group are left unchanged.
        for( int i = 0; i < destLength; i++ )
        {
            int maxi = Math.max( dest[i], src[i * mult] );
            dest[i] = maxi;
            src[i * mult] = maxi;
        }
    }

    /**
     * Compares each value of the shorter array with the last value of the
     * matching group in the longer array and saves the maximum in both arrays.
     *
     * @param src1 one array that also get the maximum elements
     * @param dest2 the other array that also get the maximum elements
     */
    static void mergeMaxLast( int[] src1, int[] dest2 )
    {
        if( src1 == null || dest2 == null )
        {
            throw new IllegalArgumentException( "First or second array is null" );
        }
        int srcLength;
        int destLength;
        int[] src;
        int[] dest;
        if( src1.length >= dest2.length )
        {
            src = src1;
            srcLength = src1.length;
            dest = dest2;
            destLength = dest2.length;
        }
        else
        {
            src = dest2;
            srcLength = src.length;
            dest = src1;
            destLength = dest.length;
        }
        if( srcLength % destLength != 0 )
        {
            //grid structure must be the same, src a multiple of dest
            throw new IllegalArgumentException( "First or second array has the wrong dimension!" );
        }
        int mult = srcLength / destLength;
        // Uses the last entry of each group, index (i + 1) * mult - 1. For example, with mult 2
        // and i = 1 that is index 3.
        for( int i = 0; i < destLength; i++ )
        {
            int maxi = Math.max( dest[i], src[( i + 1 ) * mult - 1] );
            dest[i] = maxi;
            src[( i + 1 ) * mult - 1] = maxi;
        }
    }

    /**
     * Compares the values of the two arrays and splits the highest value array
     * (through dividing) for each element if highest values is greater than
     * total of second array.
     *
     * @param src1 one array that also get the maximum elements
     * @param dest2 the other array that also get the maximum elements
     */
    static void distributeExcess( int[] src1, int[] dest2 )
    {
        if( src1 == null || dest2 == null )
        {
            throw new IllegalArgumentException( "First or second array is null" );
        }
        int srcLength;
        int destLength;
        int[] src;
        int[] dest;
        if( src1.length >= dest2.length )
        {
            src = src1;
            srcLength = src1.length;
            dest = dest2;
            destLength = dest2.length;
        }
        else
        {
            src = dest2;
            srcLength = src.length;
            dest = src1;
            destLength = dest.length;
        }
        if( srcLength % destLength != 0 )
        {
            //grid structure must be the same, src a multiple of dest
            throw new IllegalArgumentException( "First or second array has the wrong dimension!" );
        }
        int mult = srcLength / destLength;

        // When a dest value is larger than its group sum, the difference is spread evenly over the
        // group and the remainder goes to the last entry. Example: dest {10} and src {2,3,0} give
        // diff 5, portion 1 and remaining 2, so src becomes {3,4,3}, which sums to 10. Otherwise
        // dest takes the group sum.
        for( int i = 0; i < destLength; i++ )
        {
            int d = dest[i];
            int sum = 0;
            for( int j = 0; j < mult; j++ )
            {
                sum += src[i * mult + j];
            }
            if( d > sum )
            {
                //find the difference
                int diff = d - sum;
                //find the base unit portion
                int portion = diff / mult;
                //find out any leftover amount due to remainder
                int remaining = diff - ( portion * mult );
                //distribute
                for( int kk = 0; kk < mult; kk++ )
                {
                    src[i * mult + kk] += portion;
                    //add the leftovers at the last
                    if( kk == mult - 1 )
                    {
                        src[i * mult + kk] += remaining;
                    }
                }
            }
            else
            {
                //if it is greater than the d in dest, update d
                dest[i] = sum;
            }
        }
    }

    /**
     * Sum a range of element in the array.
     *
     * @param ar the array to sum the elements from
     * @param s the start index, 0 or great
     * @param e the end index exclusive (&lt;), &lt;= the length of the array
     * @return the sum of the sub arry
     */
    public static int sumRange( int[] ar, int s, int e )
    {
        // A null or empty array returns 0 whatever s and e are. Otherwise e must not exceed the
        // length.
        if( ar == null || ar.length == 0 )
        {
            return 0;
        }
        int sum = 0;
        for( int i = s; i < e; i++ )
        {
            sum += ar[i];
        }
        return sum;
    }

    /**
     * Finds the end index for specific width and specific max width (if we go
     * split through the beginning index ({@code s} to evaluated element).
     *
     * @param ar array with width
     * @param s start index from where to split
     * @param maxW the nex max width available
     * @param lIndent subtracted from the first element if it is at index 0
     * @param oIndent subtracted from the first element if it is not at index 0
     * @param rIndent subtracted from the last element of the array
     * @param col1 added to the first element
     * @param col2 added to the sum when comparing with the max width
     * @return the end index of the split part of the array
     */
    static int findSplitIndex( int[] ar, int s, int maxW, int lIndent, int oIndent, int rIndent, int col1, int col2 )
    {
        // Returns the index of the first element whose addition makes sum + col2 exceed maxW, or
        // the array length if all fit. Returns 0 for a null array or when s is at or past the end.
        // Example: {50,40,30} from 0 with maxW 100 and no indents sums 50, 90, 120 and returns 2.
        // If the first element alone is too wide, s is returned.
        int sum = 0;
        if( ar == null || s >= ar.length )
        {
            return 0;
        }
        int i = s;
        int length = ar.length;
        for( ; i < length; i++ )
        {
            int width = ar[i];
            if( i == s )
            {
                if( i == 0 )
                {
                    width -= lIndent;
                }
                else
                {
                    width -= oIndent;
                }
                width += col1;
            }
            if( i == length - 1 )
            {
                width -= rIndent;
            }
            sum += width;
            if( sum + col2 > maxW )
            {
                break;
            }
        }
        return i;
    }

    /**
     * Copies a range of the array and adds the padding at its first and last
     * element.
     *
     * @param ar the array to copy from
     * @param s start index
     * @param e end index
     * @param lPadding added to the first element if the start index is greater than 0
     * @param lIndent subtracted from the first element if the start index is greater than 0
     * @param rPadding added to the last element
     * @return the copied part
     */
    static int[] sliceWithPadding( int[] ar, int s, int e, int lPadding, int lIndent, int rPadding )
    {
        int[] front = null;
        if( ar == null )
        {
            return null;
        }
        // Arrays.copyOfRange copies, so the padding changes never touch ar. e must be greater than
        // s, because the last index written is e - s - 1.
        front = Arrays.copyOfRange( ar, s, e );

        // The first element is adjusted only for a slice that does not start at index 0. The last
        // element always gets rPadding.
        if( s > 0 )
        {
            //front part
            front[0] -= lIndent;
            front[0] += lPadding;
        }
        //end part
        front[e - s - 1] += rPadding;
        return front;
    }

    static int[] concat( int[] front, int[] end )
    {
        // If one array is null, the other array itself is returned rather than a copy.
        if( front == null && end == null )
        {
            return null;
        }
        if( front == null )
        {
            return end;
        }
        if( end == null )
        {
            return front;
        }
        int f = front.length;
        int e = end.length;
        int[] result = new int[f + e];
        for( int x = 0; x < f; x++ )
        {
            result[x] = front[x];
        }
        for( int x = 0; x < e; x++ )
        {
            result[x + f] = end[x];
        }
        return result;
    }

    static void printDescriptionSection( PrintStream str, CrosstabHeaderSection section, int col, int row, Adornment2 adom )
    {
        CrosstabHeaderCell cell = section.getHeaderCell( 0, 0 );
        str.println( "DescriptionSection[col:" + col + "|row:" + row + "|colSpan:" + cell.getColumnSpan() + "|rowSpan:" + cell.getRowSpan() + "]" );
        str.println( "\t" + describeAdornment( adom ) );
    }

    static void printLabel( PrintStream str, LabelElement label, int col, int row, ReportElement fieldSection, Adornment2 adom )
    {
        Object value = getCellValue( fieldSection );
        str.println( "Label[" + "value:" + value + "|col:" + col + "|row:" + row + "|colSpan:" + label.getColumnSpan() + "|rowSpan:" + label.getRowSpan() + "]" );
        str.println( "\t" + describeAdornment( adom ) );
    }

    static void printCell( PrintStream str, CrosstabElementCell cell, int col, int row, ReportElement fieldSection, Adornment2 adom )
    {
        Object value = getCellValue( fieldSection );
        str.println( "Cell[value:" + value + "|col:" + col + "|row:" + row + "]" );
        str.println( "\t" + describeAdornment( adom ) );
    }

    /**
     * Reads the field named "value" on the section by reflection. Any exception is logged and null
     * is returned.
     */
    static Object getCellValue( ReportElement fieldSection )
    {
        Object value = null;
        try
        {
            ReportField sectionInfo = fieldSection.getSection();
            if( sectionInfo == null )
            {
                return null;
            }
            Field valueField = sectionInfo.getClass().getDeclaredField( "value" );
            if( valueField == null )
            {
                return null;
            }
            valueField.setAccessible( true );
            value = valueField.get( sectionInfo );
        }
        catch( Exception e )
        {
            ReportHelper.printStackTrace( e );
        }
        return value;
    }

    static String describeAdornment( Adornment2 adom )
    {
        boolean showStyle = true;
        boolean showLineWidth = true;
        boolean showBorderColor = true;

        StringBuilder sb = new StringBuilder();
        sb.append( "CellAdornment[backColor:" + adom.getBackground() + "]" );
        if( showStyle )
        {
            sb.append( "Style[top:" + adom.getTopStyle() + "|left:" + adom.getLeftStyle() + "|bottom:" + adom.getBottomStyle() + "|right:" + adom.getRightStyle() + "]" );
        }
        if( showLineWidth )
        {
            sb.append( "LineWidth[top:" + adom.getTopLineWidth() + "|left:" + adom.getLeftLineWidth() + "|bottom:" + adom.getBottomLineWidth() + "|right:" + adom.getRightLineWidth() + "]" );
        }
        if( showBorderColor )
        {
            sb.append( "BorderColor[top:" + adom.getTopBorderColor() + "|left:" + adom.getLeftBorderColor() + "|bottom:" + adom.getBottomBorderColor() + "|right:" + adom.getRightBorderColor() + "]" );
        }
        return sb.toString();
    }
}
