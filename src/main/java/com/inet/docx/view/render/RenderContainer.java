/*
 * Groups child render objects under a type name and paints them in ascending z-order, optionally
 * clipped to a shape. The list given to the constructor is kept by reference, so children added to
 * it later are picked up. Both renderPage and getRenderObjectList call sort first.
 */
package com.inet.docx.view.render;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RenderContainer extends RenderBaseObject {
    private final List<RenderBaseObject> renderObjectList;

    private final String containerType;
    /**
     * Child count at the last sort. It starts at 0, so the first use of a non-empty list sorts it.
     * A reordering that keeps the count the same is not re-sorted.
     */
    private int size = 0;

    private Shape clip = null;

    public RenderContainer( List<RenderBaseObject> renderObjectList, String type ) {
        this.renderObjectList = renderObjectList;
        this.containerType = type;
    }

    public void setClip( Shape clip ) {
        this.clip = clip;
    }

    public String getContainerType() {
        return this.containerType;
    }

    public List<RenderObject> getRenderObjectList() {
        sort();
        // Returns a copy, so callers can't reorder or change the container's own list.
        return new ArrayList<>( this.renderObjectList );
    }

    @Override
    public void renderPage( Graphics2D graphics, Rectangle2D imgBounds ) {
        sort();

        // The clip is applied to a copy of the context, so it doesn't leak into the caller's
        // graphics.
        Graphics2D sub = (Graphics2D)graphics.create();
        if( clip != null ) {
            sub.clip( clip );
        }

        for( RenderBaseObject renderObject : renderObjectList ) {
            renderObject.renderPage( sub, imgBounds );
        }
    }

    private void sort() {
        if( size != renderObjectList.size() ) {
            //sort renderObjectList; objects with a small ZOrder are rendered first
            renderObjectList.sort( Comparator.comparingLong( RenderObject::getzOrder ) );
            size = renderObjectList.size();
        }
    }
}
