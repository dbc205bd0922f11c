package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of elements.
 */
@InternalApi
public class ElementList implements Serializable {

    private int pageNumber;

    private ArrayList<DrawableElement> elements = new ArrayList<DrawableElement>();

    /**
     * Built lazily from elements by getClips; null means not built yet. Every change to elements
     * must reset it to null. Being transient, it is rebuilt after deserialization.
     */
    private transient List<Clip> clips;

    /**
     * CReate a new ElementList.
     * @param pageNumber the page number of the page of the list.
     */
    public ElementList( int pageNumber ) {
        this.pageNumber = pageNumber;
    }

    /**
     * Get the entire list of elements.
     * @return {@link List}
     */
    public List<DrawableElement> getList() {
        return elements;
    }

    /**
     * Set the list of elements.
     * @param newElements the new list
     */
    public void setElements( List<DrawableElement> newElements ) {
        if( newElements == elements ) {
            return;
        }
        if( newElements instanceof ArrayList ) {
            // An ArrayList is kept as is, not copied, so later changes through the caller's
            // reference bypass the clips reset below.
            this.elements = (ArrayList<DrawableElement>)newElements;
        } else {
            this.elements = new ArrayList<DrawableElement>( newElements.size() );
            this.elements.addAll( newElements );
        }
        clips = null;
    }

    /**
     * Get a list of elements that are visible on the page. All element that are in {@link #getClips()} flat mapped
     * @return {@link ArrayList}
     * @see #getClips()
     */
    public ArrayList<DrawableElement> getListOfVisibleElements() {
        ArrayList<DrawableElement> list = new ArrayList<DrawableElement>();
        for( Clip clip : getClips() ) {
            list.addAll( clip.getElements() );
        }
        return list;
    }

    /**
     * Add a drawable element to this list.
     * @param elem {@link DrawableElement}
     */
    public void addDrawableElement( DrawableElement elem ) {
        if( elem != null ) {
            // The element's page index is overwritten with this list's page number.
            elem.setPageIndex( pageNumber );
            elements.add( elem );
            clips = null;
        }
    }

    /**
     * Get the clips for this element list. The clips are internal to this class.
     * @return {@link List}
     * @see Clip
     */
    List<Clip> getClips() {
        if( clips == null ) {
            clips = buildClips();
        }
        return clips;
    }

    /**
     * The builder of a clip.
     */
    private class ClipBuilder {

        private Rectangle2D clipBounds;

        private List<DrawableElement> elements = new ArrayList<DrawableElement>();

        private Map<Rectangle, DrawableElement> elementsByBounds = new HashMap<Rectangle, DrawableElement>();

        public ClipBuilder( Rectangle2D clipBounds ) {
            this.clipBounds = clipBounds;
        }

        /**
         * Add a element to the inner build-stack.
         * @param e {@link DrawableElement} to add
         */
        public void add( DrawableElement e ) {
            Rectangle2D bounds = e.getBounds();
            Rectangle key = bounds != null ? bounds.getBounds() : null;
            DrawableElement t = elementsByBounds.get( key );
            // Some elements are always kept: annotations, elements without bounds, and the first
            // element at a given integer bounds key. A later element is dropped when the
            // comparator finds it the same as the last kept one at that key. For non-text elements
            // the exact bounds must also match; text needs only the integer bounds to agree.
            boolean isnew = e.getType() == ElementType.Annotation || t == null || bounds == null || !ElementComparator.NOLOG_COMPARATOR.isSame( t, e )
                || !bounds.equals( t.getBounds() ) && e.getType() != ElementType.Text;
            if( isnew ) {
                elements.add( e );
                // The newest kept element becomes the partner for later comparisons at this key.
                elementsByBounds.put( key, e );
                if( e instanceof TextElement ) {
                    ( (TextElement)e ).setClip( clipBounds );
                }
            }
        }

        /**
         * Build the new clip from elements that are added.
         * @return a new clip or <code>null</code> if no elements where add to the builder.
         */
        public Clip build() {
            if( elements.size() > 0 ) {
                return new Clip( clipBounds, elements );
            }
            return null;
        }
    }

    /**
     * Build the clips from the elements.
     * @return list of clips that are in the element list.
     */
    private synchronized List<Clip> buildClips() {
        // Checked again under the lock because getClips is not synchronized, so two threads can
        // both see null and get here.
        if( clips != null ) {
            return clips;
        }

        Map<Rectangle, ClipBuilder> clipBuilders = new LinkedHashMap<Rectangle, ClipBuilder>();

        // The null key collects elements drawn before the first clip shape.
        ClipBuilder last = new ClipBuilder( null );
        clipBuilders.put( null, last );
        for( DrawableElement e : elements ) {
            if( e instanceof ShapeElement && ( (ShapeElement)e ).getIsClip() ) {
                Rectangle2D bounds = e.getBounds();
                // Rectangle2D.getBounds rounds outward to whole numbers. Clips whose bounds fall
                // in the same integer rectangle therefore share one builder, which keeps the
                // bounds of the first.
                Rectangle key = bounds != null ? bounds.getBounds() : null;
                last = clipBuilders.get( key );
                if( last == null ) {
                    last = new ClipBuilder( e.getBounds() );
                    clipBuilders.put( key, last );
                } else if( last.elements.size() == 0 ) {
                    // A reused clip with no content yet is moved to the end of the insertion
                    // order, so clip order follows when content first arrives.
                    clipBuilders.remove( last.clipBounds != null ? last.clipBounds.getBounds() : null );
                    clipBuilders.put( last.clipBounds != null ? last.clipBounds.getBounds() : null, last );
                }
            } else {
                last.add( e );
            }
        }

        List<Clip> clipList = new ArrayList<Clip>( clipBuilders.size() );
        for( ClipBuilder builder : clipBuilders.values() ) {
            Clip clip = builder.build();
            // Builders without elements produce no clip, and that includes the initial null-clip
            // one.
            if( clip != null ) {
                clipList.add( clip );
            }
        }
        return clipList;
    }

}
