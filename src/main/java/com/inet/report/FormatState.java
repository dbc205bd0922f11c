/*
 * Serializable holder for the formatting state of one field: four border widths, a font list, a
 * shading container, a wrap flag, an attribute buffer and the text value, plus a parent link
 * through which states can chain. Apart from plain accessors, the only logic is fitToLength, which
 * pads or cuts the value to a fixed width. FLAGS collects seven bit constants in descending order.
 */
package com.inet.report;

import com.inet.lib.collections.ObjectList;
import com.inet.report.biff.OutputBuffer;

import java.io.Serializable;

class FormatState implements Serializable {
    /**
     * Fixed so serialized states stay readable as long as the class changes only in compatible
     * ways.
     */
    private static final long serialVersionUID = -4262697539209835711L;
    static final int FLAG_32768 = 0x8000;
    static final int FLAG_16384 = 0x4000;
    static final int FLAG_8192 = 0x2000;
    static final int FLAG_2048 = 0x0800;
    static final int FLAG_512 = 0x0200;
    static final int FLAG_256 = 0x0100;
    static final int FLAG_128 = 0x0080;

    /**
     * Ordered from 0x8000 down to 0x0080; 0x1000 and 0x0400 are not among them.
     */
    static final int[] FLAGS = new int[] {
        FLAG_32768, FLAG_16384, FLAG_8192, FLAG_2048, FLAG_512, 
        FLAG_256, FLAG_128 };

    /**
     * Enclosing state; setParent stores it as given, with no cycle check.
     */
    private FormatState parent;
    private OutputBuffer attributes;
    private int leftBorder;
    private int rightBorder;
    private String value;
    private int topBorder;
    private int bottomBorder;
    private ObjectList font;
    private ReportContainer shading;
    private boolean wrapped;

    void setParent( FormatState parent ) {
        this.parent = parent;
    }

    FormatState getParent() {
        return parent;
    }

    void setAttributes( OutputBuffer attributes ) {
        this.attributes = attributes;
    }

    OutputBuffer getAttributes() {
        return attributes;
    }

    void setLeftBorder( int leftBorder ) {
        this.leftBorder = leftBorder;
    }

    int getLeftBorder() {
        return leftBorder;
    }

    void setRightBorder( int rightBorder ) {
        this.rightBorder = rightBorder;
    }

    int getRightBorder() {
        return rightBorder;
    }

    void setValue( String value ) {
        this.value = value;
    }

    String getValue() {
        return value;
    }

    void setTopBorder( int topBorder ) {
        this.topBorder = topBorder;
    }

    int getTopBorder() {
        return topBorder;
    }

    void setBottomBorder( int bottomBorder ) {
        this.bottomBorder = bottomBorder;
    }

    int getBottomBorder() {
        return bottomBorder;
    }

    void setFont( ObjectList font ) {
        this.font = font;
    }

    ObjectList getFont() {
        return font;
    }

    void setShading( ReportContainer shading ) {
        this.shading = shading;
    }

    ReportContainer getShading() {
        return shading;
    }

    void setWrapped( boolean wrapped ) {
        this.wrapped = wrapped;
    }

    boolean isWrapped() {
        return wrapped;
    }

    /**
     * Truncate or pad field value to given length.
     * @param fieldLen Length to use.
     */
    void fitToLength( int fieldLen ) {
        // A null value counts as length 0.
        int len = ( value != null ) ? value.length() : 0;
        // Padding case, e.g. "ab" with fieldLen 5 gives "ab" plus three spaces; a null value with
        // fieldLen 3 becomes three spaces.
        if( fieldLen > len ) {
            StringBuilder buf;
            if( value != null ) {
                buf = new StringBuilder( value );
            } else {
                buf = new StringBuilder();
            }
            for( int i=0; i<(fieldLen-len); i++ ) {
                buf.append( ' ' );
            }
            value = buf.toString();
        } else if( fieldLen < len ) {
            // Truncation case, e.g. "abcdef" with fieldLen 4 gives "abcd"; a negative fieldLen
            // makes substring throw, and equal lengths, or null with 0, leave the value unchanged.
            value = value.substring( 0, fieldLen );
        }
    }    
}
