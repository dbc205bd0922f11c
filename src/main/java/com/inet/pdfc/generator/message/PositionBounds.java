package com.inet.pdfc.generator.message;

/**
 * Helper Chunk holding the minimum start and end positions of the comparison in both files.
 */
public class PositionBounds implements Chunk {

    /**
     * -1 means no data for that file. Every value that is set is 0 or greater.
     */
    private int minStartFirst = -1;
    private int minStartSecond = -1;
    private int minEndFirst = -1;
    private int minEndSecond = -1;

    /**
     * Create a new (incomplete) PositionBounds.
     *
     * @param start the first position
     * @param first true if the start position is from the first pdf file
     */
    public PositionBounds(int start, boolean first) {
        // Start and end of the one file are set to the same value; the other file stays -1.
        if (first) {
            minStartFirst = start;
            minEndFirst = start;
        } else {
            minStartSecond = start;
            minEndSecond = start;
        }
    }

    /**
     * Merge a second PositionBounds to this. This changes the state of this PositionBounds.
     *
     * @param other the other PositionBounds to merge with
     */
    public void mergeFrom(PositionBounds other) {
        // -1 marks a missing value and must not win the minimum
        if (other.minStartFirst >= 0) {
            // Example: this 5 and other 3 give 3. This -1 and other 7 give 7. Other -1 leaves this
            // unchanged. The end values also keep the minimum, not the maximum.
            minStartFirst = minStartFirst < 0 ? other.minStartFirst : Math.min(minStartFirst, other.minStartFirst);
        }
        if (other.minStartSecond >= 0) {
            minStartSecond = minStartSecond < 0 ? other.minStartSecond : Math.min(minStartSecond, other.minStartSecond);
        }
        if (other.minEndFirst >= 0) {
            minEndFirst = minEndFirst < 0 ? other.minEndFirst : Math.min(minEndFirst, other.minEndFirst);
        }
        if (other.minEndSecond >= 0) {
            minEndSecond = minEndSecond < 0 ? other.minEndSecond : Math.min(minEndSecond, other.minEndSecond);
        }
    }

    /**
     * Get the minimum start position of the specified file or -1 if no data exist.
     *
     * @param first true if the min start position of the first file is required
     * @return start position or -1
     */
    public int getStart(boolean first) {
        return first ? minStartFirst : minStartSecond;
    }

    /**
     * Get the minimum end position of the specified file or -1 if no data exist.
     *
     * @param first true if the min end position of the first file is required
     * @return end position or -1
     */
    public int getEnd(boolean first) {
        return first ? minEndFirst : minEndSecond;
    }

}
