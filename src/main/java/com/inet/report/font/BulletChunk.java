package com.inet.report.font;

/**
 * Bullet list container.
 */
public class BulletChunk extends Chunk2 {

    /**
     * The default width of a bullet in TWIPs.
     */
    public static final int DEFAULT_WIDTH = 20 * 18; // 0.25"

    /**
     * The symbol code of the bullet.
     */
    private int value;

    /**
     * The width of the bullet
     */
    private int bulletWidth = DEFAULT_WIDTH;

    /**
     * The required bullet size of a bullet.
     */
    private int bulletSize;

    /**
     * The font of the bullet or null if it is unspecified.
     */
    private FontKey font;

    /**
     * Level
     */
    private int level;

    /**
     * Value
     * 
     * @return value
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Font
     * 
     * @return font
     */
    public FontKey getFont() {
        return this.font;
    }

    /**
     * Bullet size
     * 
     * @return bullet size
     */
    public int getBulletSize() {
        return this.bulletSize;
    }

    /**
     * Level
     * 
     * @return level
     */
    public int getLevel() {
        return this.level;
    }

    /**
     * Bullet width
     * 
     * @return the bulletWidth
     */
    public int getBulletWidth() {
        return bulletWidth;
    }

    /**
     * Create bullet chunk.
     * 
     * @param value the char value of the bullet symbol
     * @param level the level of the bullet
     * @param indentation not used
     * @param bulletFont the font of the bullet or null for unspecified
     */
    public BulletChunk( int value, int level, int indentation, FontKey bulletFont ) {
        // bulletWidth already holds DEFAULT_WIDTH here, because field initialisers run before the
        // constructor body. The indentation argument is ignored.
        chunkType = CHUNK_TYPE_3;
        this.value = value;
        setWidth( bulletWidth );
        this.level = level;
        this.font = bulletFont;
        if( bulletFont != null ) {
            // Five ninths of the font ascent, e.g. an ascent of 180 TWIPs gives 100. Without a
            // font the size is fixed at 75.
            bulletSize = (int)(bulletFont.getFont().getAscent() * 5f / 9f);
        } else {
            bulletSize = 75;
        }
    }

    /**
     * Used for debugging
     */
    @Override
    public String toString() {
        return "BulletChunk, #" + value;
    }
}
