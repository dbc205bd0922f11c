package com.inet.report.font;

/**
 * Chunk is an abstraction of text pieces and pictures.
 */
public abstract class Chunk2 {

    /**
     * Width of chunk in TWIPs
     */
    int width;

    /**
     * Type of Chunk
     */
    protected int chunkType;

    /**
     * First Chunk Type.
     */
    public static final int CHUNK_TYPE_1 = 1;

    /**
     * Second Chunk Type.
     */
    public static final int CHUNK_TYPE_2 = 2;

    /**
     * Third Chunk Type.
     */
    public static final int CHUNK_TYPE_3 = 3;

    /**
     * Fourth Chunk Type.
     */
    public static final int CHUNK_TYPE_4 = 4;

    /**
     * Fifth Chunk Type.
     */
    public static final int CHUNK_TYPE_5 = 5;

    /**
     * Sixth Chunk Type.
     */
    public static final int CHUNK_TYPE_6 = 6;

    /**
     * Determine if this Chunk is the first Chunk of a paragraph.<br>
     */
    private boolean first = false;

    /**
     * Set if the chunk is the first of an paragraph
     * 
     * @param first true if first
     */
    public void setFirst( boolean first ) {
        // Both paragraph flags start false and are set independently, so one chunk can be both
        // first and last of the same paragraph.
        this.first = first;
    }

    /**
     * Returns if the chunk is the first of an paragraph
     * 
     * @return true if first
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * Determine if this Chunk is the last Chunk of a paragraph.<br>
     * 
     */
    private boolean last = false;

    /**
     * Set if the chunk is the last chunk of given paragraph
     * 
     * @param last boolean to set
     */
    public void setLast( boolean last ) {
        this.last = last;
    }

    /**
     * Returns if the chunk is the last chunk of given paragraph
     * 
     * @return true if last
     */
    public boolean isLast() {
        return last;
    }

    /**
     * Set the width.
     * 
     * @param width the width to set
     */
    public void setWidth( int width ) {
        // Width in TWIPs, stored as given without any range check. The field is also visible
        // within the package.
        this.width = width;
    }

    /**
     * Get the width.
     * 
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Type of Chunk as int
     * 
     * @return the chunkType
     */
    public int getChunkType() {
        // Subclasses set this in their constructors, e.g. BulletChunk uses CHUNK_TYPE_3. It stays
        // 0 if a subclass never assigns it.
        return chunkType;
    }

    /**
     * Used for debugging
     */
    @Override
    public abstract String toString();

}
