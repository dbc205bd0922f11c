package com.inet.report.font;

/**
 * Each ChunkLocation contains a chunk and the corresponding x and y location on the canvas.
 * 
 */
public class ChunkLocation {

    /**
     * All four values are set only by the constructor and never change afterwards, since the class
     * offers no setters.
     */
    private BulletChunk chunk;

    private int x;

    private int y;

    private int index;

    /**
     * Create new instance
     * 
     * @param chunk the associated chunk
     * @param x the x location
     * @param y the y location
     * @param index chunk index
     */
    public ChunkLocation( BulletChunk chunk, int x, int y, int index ) {
        this.chunk = chunk;
        this.x = x;
        this.y = y;
        this.index = index;
    }

    /**
     * @return the chunk
     */
    public BulletChunk getChunk() {
        return chunk;
    }

    /**
     * @return index of chunk
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the x
     */
    public int getX() {
        return x;
    }

    /**
     * @return the y
     */
    public int getY() {
        return y;
    }
}
