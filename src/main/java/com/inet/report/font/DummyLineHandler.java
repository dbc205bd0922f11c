/*
 * Accepts every line without keeping it, so a line breaker using it never pauses.
 */
package com.inet.report.font;

/**
 * A line handler that accepts every line and keeps nothing.
 */
public class DummyLineHandler extends LineHandler {

    @Override
    public boolean processLine( TextLine line ) {
        return true;
    }
}
