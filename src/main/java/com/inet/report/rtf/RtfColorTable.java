package com.inet.report.rtf;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;

import java.util.ArrayList;

/**
 * A color table for RTF export. Writes color information to a given OutputBuffer. Stores and numerates all added colors.
 * Numeration starts from 0
 *
 */
public class RtfColorTable {

    static final byte[] cellPatternTag = ReportHelper.getBytes( "\\cbpat" );
    private static final byte[] colorTableTag = ReportHelper.getBytes( "{\\colortbl" );
    private static final byte[] redTag = ReportHelper.getBytes( "\\red" );
    private static final byte[] greenTag = ReportHelper.getBytes( "\\green" );
    private static final byte[] blueTag = ReportHelper.getBytes( "\\blue" );

    /**
     * Marker for "no color", used both as a toRtfColor result and as a color table entry.
     */
    public static final int NO_COLOR = -1;

    /**
     * Constant for special color parts (red, green, blue)
     */
    static final int RED_MASK = 0x00FF0000;
    static final int GREEN_MASK = 0x0000FF00;
    static final int BLUE_MASK = 0x000000FF;

    static final int BLACK = 0x00000000;

    private OutputBuffer output;

    private ArrayList<Integer> colors = null;

    /**
     * Constructs a nuew RtfColorTable with the given buffer to which the new colors are written.
     *
     * @param buffer the buffer for color definitions
     * @param colors the list which stores the added colors
     */
    RtfColorTable( OutputBuffer buffer, ArrayList<Integer> colors ) {
        output = buffer;
        // The table starts with an empty entry (";"). NO_COLOR is added to the list for it, so
        // list positions match the written table indices.
        output.write( colorTableTag );
        output.write( ';' );
        this.colors = colors;
        colors.add( new Integer( NO_COLOR ) );
    }

    /**
     * Convert a java color to a rtf color. The alpha channel is blended against white. `-1 if there is no color.
     *
     * @param col
     * @return the rgb color or <code>NO_COLOR</code>
     */
    public static int toRtfColor( int col ) {
        int rgb = 0x00;
        int alpha = ColorUtils.getAlpha( col );
        // Alpha 0 means transparent, so no color.
        if( alpha == 0 ) {
            rgb = NO_COLOR;
        } else if( alpha != 0xFF ) {
            //take alpha into account and lighten the color
            rgb = ColorUtils.blendPacked( -1, col );
        } else {
            // Opaque colors drop the alpha byte, so 0xFF336699 becomes 0x336699.
            rgb = (col & 0x00FFFFFF);
        }
        return rgb;

    }

    /**
     * Finds a color in the color table or adds it to it. If it was not present, its nasessary color infromation is
     * written to the associated buffer. The searched color is represented as Integer. Note that each color is
     * terminated by a ';'.
     *
     * @param color the searched color.
     * @param update if <code>false</code> and the color is <code>NO_COLOR</code>, -1 is returned. Otherwise
     *            <code>NO_COLOR</code> is handled as black.
     * @return the color number
     */
    int findOrAddColor( int color, boolean update ) {
        // NO_COLOR is returned as is when update is false. Otherwise it is treated as black.
        if( color == NO_COLOR ) {
            if( !update ) {
                // no color and no update allowed, return default value.
                return NO_COLOR;
            }
            color = 0;
        }

        Integer searchedColor = new Integer( color );
        // Integer equality compares values, so each color is written only once. Repeated lookups
        // return the first index.
        int index = colors.indexOf( searchedColor );
        if( index == -1 ) {
            int red = (color & RED_MASK) >> 16;
            int green = (color & GREEN_MASK) >> 8;
            int blue = (color & BLUE_MASK);
            output.write( redTag );
            output.writeIntAsString( blue );
            output.write( greenTag );
            output.writeIntAsString( green );
            output.write( blueTag );
            output.writeIntAsString( red );
            output.write( ';' );
            // The new index is the list position, which is also the position of the entry just
            // written.
            index = colors.size();
            colors.add( searchedColor );
        }
        return index;
    }

    /**
     * Returns the color index for an java color value. If the given color is not known yet, it will be added to the
     * list.
     *
     * @param rgb the color
     * @return index the index of the color
     */
    public int getColorIndex( int rgb ) {
        // Always adds missing colors. NO_COLOR is mapped to black, so a real index is always
        // returned.
        return findOrAddColor( rgb, true );
    }
}
