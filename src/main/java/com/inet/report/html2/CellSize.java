package com.inet.report.html2;

/**
 * The size of a cell.
 */
public class CellSize {

    /** The width. */
    private int width;

    /** The height. */
    private int height;

    /** Additional measure; not part of the hash code if {@link Units#NOT_DEFINED}. */
    private int depth;

    /** Computed hash code. */
    private int hash;

    /** Optional text contained. */
    private String text;

    /**
     * Create a new instance.
     *
     * @param width int
     * @param height int
     * @param depth int
     */
    public CellSize( int width, int height, int depth ) {
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    /**
     * Test, if this instance contains the same content.
     *
     * @param obj Object
     * @return boolean
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( !( obj instanceof CellSize ) ) {
            return false;
        }
        CellSize o = (CellSize)obj;
        // text is not part of equality, so two sizes that differ only in their text are equal.
        return width == o.width && height == o.height && depth == o.depth;
    }

    @Override
    public int hashCode() {
        // Zero marks a hash that has not been computed yet. A hash that really is 0, such as width
        // 0 and height 0 with an undefined depth, is therefore recomputed on every call. Leaving
        // out an undefined depth still gives equal objects equal hashes, because equals requires
        // equal depth.
        if( hash == 0 ) {
            hash = width;
            hash = 31 * hash + height;
            if( depth != Units.NOT_DEFINED ) {
                hash = 31 * hash + depth;
            }
        }
        return hash;
    }

    /**
     * Get {@link #text}.
     *
     * @return String
     */
    public String getText() {
        return text;
    }

    /**
     * Set {@link #text}.
     *
     * @param text String
     */
    public void setText( String text ) {
        this.text = text;
    }

    /**
     * Get {@link #width}.
     *
     * @return int
     */
    int getWidth() {
        return width;
    }

    /**
     * Get {@link #height}.
     *
     * @return int
     */
    int getHeight() {
        return height;
    }

    /**
     * Get {@link #depth}.
     *
     * @return int
     */
    int getDepth() {
        return depth;
    }
}
