package com.inet.report.font;

/**
 * A blank font: every character and every metric is 0. It measures text where only the content counts.
 */
public class TextStyle extends BaseFont2 {

    /**
     * Creates the blank font.
     */
    public TextStyle() {
        super( "", 0, 0 );
    }

    @Override
    public int measureComplex( String text ) {
        return 0;
    }

    @Override
    public int charWidth( char ch ) {
        return 0;
    }

    @Override
    public int getAscent() {
        return 0;
    }

    @Override
    public int getDescent() {
        return 0;
    }

    @Override
    public int getLeading() {
        return 0;
    }
}
