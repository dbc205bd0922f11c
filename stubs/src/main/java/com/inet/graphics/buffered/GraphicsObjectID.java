// Stand-in for the platform's class com.inet.graphics.buffered.GraphicsObjectID (the maker's platform is not served by any registry).
package com.inet.graphics.buffered;

/**
 * Identifies one graphics object of a recording: the first {@link BufferedGraphics2D} or one created from it.
 */
public final class GraphicsObjectID {

    private final int id;

    /**
     * @param id the number of the graphics object
     */
    public GraphicsObjectID( int id ) {
        this.id = id;
    }

    /**
     * @return the number of the graphics object
     */
    public int getID() {
        return id;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GraphicsObjectID && ((GraphicsObjectID)obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Graphics#" + id;
    }
}
