/*
 * Holds RTF control words as byte arrays, ready to copy into an RTF output buffer, plus two
 * helpers for the RTF writer. endsWithParagraph inspects only the tail of the bytes already
 * written, to tell whether a paragraph mark ends them. writeHyperlink starts a HYPERLINK field
 * around a URL. The public byte arrays come from ReportHelper.getBytes. The two private markers
 * used by the tail scan come from String.getBytes.
 */
package com.inet.report.rtf;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;

/**
 * provides constants and methods for RTF control marks
 * 
 */
public class RtfUtil {
    static final boolean ENABLED = true;

    static final int MODE_0 = 0;

    static final int MODE_1 = 1;

    static final int MODE_2 = 2;

    /**
     * RTF default font control word; the font number is written right after it.
     */
    static final byte[] DEFF = ReportHelper.getBytes( "\\deff" );

    /**
     * Opens one font table entry, "{\f" followed by the font number; FONT_TABLE_CLOSE ends the
     * entry after the font name.
     */
    static final byte[] FONT_TABLE_OPEN = ReportHelper.getBytes( "{\\f" );

    static final byte[] FONT_TABLE_CLOSE = ReportHelper.getBytes( ";}" );

    /**
     * POS_X and POS_Y are frame position control words, each followed by a numeric value.
     */
    static final byte[] POS_X = ReportHelper.getBytes( "\\posx" );

    static final byte[] POS_Y = ReportHelper.getBytes( "\\posy" );

    /**
     * Opens a drawing object destination; the DP_ words below set its position, size and points,
     * each followed by a number.
     */
    static final byte[] DRAWING_OBJECT = ReportHelper.getBytes( "{\\*\\do" );

    static final byte[] DP_X = ReportHelper.getBytes( "\\dpx" );

    static final byte[] DP_Y = ReportHelper.getBytes( "\\dpy" );

    static final byte[] DP_X_SIZE = ReportHelper.getBytes( "\\dpxsize" );

    static final byte[] DP_Y_SIZE = ReportHelper.getBytes( "\\dpysize" );

    static final byte[] DP_PTX = ReportHelper.getBytes( "\\dpptx" );

    static final byte[] DP_PTY = ReportHelper.getBytes( "\\dppty" );

    /**
     * ABS_WIDTH and ABS_HEIGHT set the width and height of a frame, each followed by a number.
     */
    static final byte[] ABS_WIDTH = ReportHelper.getBytes( "\\absw" );

    static final byte[] ABS_HEIGHT = ReportHelper.getBytes( "\\absh" );

    private static final byte[] HYPERLINK_OPEN = ReportHelper.getBytes( "{\\field{\\*\\fldinst {" );

    private static final byte[] HYPERLINK_PREFIX = ReportHelper.getBytes( " HYPERLINK \"" );

    private static final byte[] HYPERLINK_MIDDLE = ReportHelper.getBytes( "\"}}\n{\\fldrslt {" );

    private static final byte[] HYPERLINK_END = ReportHelper.getBytes( " \\par}}}\n" );

    /**
     * PAR ends a paragraph; PARD resets the paragraph formatting to the defaults.
     */
    static final byte[] PAR = ReportHelper.getBytes( "\\par" );

    static final byte[] PARD = ReportHelper.getBytes( "\\pard" );

    /**
     * The markers endsWithParagraph compares against, byte for byte, without their last character.
     */
    private static byte[] PAR_BYTES = "\\par".getBytes();

    private static byte[] PAR_PARD_BYTES = "\\par\\pard".getBytes();

    /**
     * checks if the byte buffer ends with a single paragraph
     * 
     * @param byteArray the byte buffer
     * @return true if the last paragraph closed
     */
    static boolean endsWithParagraph( byte[] byteArray ) {
        final int len = byteArray.length;
        // Buffers of 15 bytes or fewer always give false. At most the last 14 bytes are scanned
        // backwards. Spaces, closing braces and the bytes '\n' and '\r' are skipped. A final 'r'
        // or 'd' is checked against its marker, and any other byte ends the scan with false.
        if( len > 15 ) {
            int pos = len - 1;
            for( int i = 0; i < 14; i++ ) {
                byte[] marker = null;
                // Example: a buffer ending in "\par}\n" skips '\n' at i = 0 and '}' at i = 1, then
                // meets 'r' at i = 2 and compares the three bytes before it with "\pa", giving
                // true. A buffer ending in "text." stops at '.' with false.
                switch( byteArray[pos - i] ) {
                    case '\n':
                    case '\r':
                    case ' ':
                    case '}':
                        // trailing characters which are skipped
                        break;
                    case 'd':
                        marker = PAR_PARD_BYTES;
                        break;
                    case 'r':
                        marker = PAR_BYTES;
                        break;
                    default:
                        return false;
                }
                if( marker != null ) {
                    // The byte at pos - i already matched the marker's last character, so only the
                    // preceding marker.length - 1 bytes are compared. A trailing 'd' must complete
                    // "\par\pard", so a lone "\pard" gives false. The start check matters near the
                    // front: len 16, i 13 and the 9-byte marker give start -6.
                    final int start = pos - i - marker.length + 1;
                    if( start < 0 ) {
                        return false;
                    }
                    for( int j = 0; j < marker.length - 1; j++ ) {
                        if( byteArray[start + j] != marker[j] ) {
                            return false;
                        }
                    }
                    // Only the first 'r' or 'd' found decides the result; the scan never looks
                    // past it.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the field instruction group with the URL between quotes, then opens the field result
     * group.
     */
    static void writeHyperlink( OutputBuffer out, String zUrl ) {
        // A null or empty URL writes nothing. Otherwise the field result group is left open, so
        // the caller writes the visible link text next and must close the groups.
        if( zUrl != null && zUrl.length() != 0 ) {
            out.write( HYPERLINK_OPEN );
            out.write( HYPERLINK_PREFIX );
            out.write( ReportHelper.getBytes( zUrl ) );
            out.write( HYPERLINK_MIDDLE );
        }
    }
}
