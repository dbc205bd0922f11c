package com.inet.report.html2;

/**
 * A position in the document with an offset and an end.
 */
public class Position2 {

    /**
     * The offset this applies to.
     */
    private int offset;

    /** The end. */
    private int end;

    /**
     * Creates a new instance.
     *
     * @param offset int
     * @param end int
     */
    Position2( int offset, int end ) {
        // Both values are stored as given, and nothing checks that end is at or after offset.
        // Neither value can change after construction.
        this.offset = offset;
        this.end = end;
    }

    /**
     * Get {@link #offset}
     *
     * @return int
     */
    int getOffset() {
        return offset;
    }

    /**
     * Get {@link #end}
     *
     * @return int
     */
    int getEnd() {
        return end;
    }
}
