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

@InternalApi
public class ElementList implements Serializable {

    static final long serialVersionUID = 662323490023L;

    private int pageNumber;

    private ArrayList<DrawableElement> list = new ArrayList<DrawableElement>();

    private List<Clip> clips;

    public ElementList(int pageNumber) {
        super();
        this.pageNumber = pageNumber;
    }

    /**
     * @return the list of all elements
     */
    public List<DrawableElement> getList() {
        return list;
    }
    
    /**
     * An ArrayList argument becomes the backing list without a copy, so the caller's later changes
     * show up here. Any other list is copied. Passing the current list again does nothing and
     * keeps the cached clips.
     */
    public void setElements(List<DrawableElement> newElements) {
        if (newElements == list) {
            return;
        }
        if (newElements instanceof ArrayList) {
            list = (ArrayList<DrawableElement>)newElements;
        } else {
            list = new ArrayList<DrawableElement>(newElements.size());
            list.addAll(newElements);
        }
        // The cached clips were built from the old elements. Clearing them makes the next
        // getClips() rebuild them from the new list.
        clips = null;
    }
    
    /**
     * Returns a new list with the elements of all clips, in clip order.
     * 
     * @return a new ArrayList containing the elements of all clips
     */
    public ArrayList<DrawableElement> getListOfVisibleElements() {
        ArrayList<DrawableElement> result = new ArrayList<>();
        for (Clip clip : getClips()) {
            result.addAll(clip.getElements());
        }
        return result;
    }

    /**
     * @param elem the element to add, ignored if null
     */
    public void addDrawableElement(DrawableElement elem) {
        if (elem != null) {
            elem.setPageIndex(pageNumber);
            list.add(elem);
            clips = null;// reset the clip list
        }
    }
    
    /**
     * The clips are built lazily and cached until the element list changes. generateList() checks
     * the cache again under its lock.
     */
    List<Clip> getClips(){
        if(clips==null){
            clips = generateList();
        }
        return clips;
    }
    

    /**
     * Helper class, to be used inside generateList() function to register all
     * shapes and texts that are in the same clip-area.
     */
    private class ClipWrapper {

        private Rectangle2D outline;

        private List<DrawableElement> content = new ArrayList<DrawableElement>();

        private Map<Rectangle, DrawableElement> checkMap = new HashMap<Rectangle, DrawableElement>();

        public ClipWrapper(Rectangle2D outline) {
            this.outline = outline;
        }

        public void add(DrawableElement e) {
            Rectangle2D eBounds = e.getBounds();
            Rectangle eOutline = eBounds.getBounds();
            DrawableElement refElement = checkMap.get(eOutline);

            // An element is dropped only when an earlier one in this clip has the same integer
            // outline, the comparator reports it as the same, and the exact bounds match. For
            // text, a matching integer outline and comparator result are enough. Annotations are
            // always kept.
            boolean isNewElement = e.getType()==ElementType.Annotation || (refElement == null || !ElementComparator.NOLOG_COMPARATOR.isSame(refElement, e)
                    || (!eBounds.equals(refElement.getBounds()) && e.getType() != ElementType.Text));
            if (isNewElement) {
                content.add(e);
                checkMap.put(eOutline, e);
                if (e instanceof TextElement) {
                    ((TextElement)e).setClip(outline);
                }
            }
        }

        public Clip getClip() {
            if (content.size() > 0) {
                return new Clip(outline, content);
            }
            return null;
        }

    }

    /**
     * Generates list of clips for elements
     * 
     * @return generated list
     */
    private synchronized List<Clip> generateList() {
        // Another thread may have built the clips while this one waited for the lock.
        if (this.clips != null) {
            return this.clips;
        }

        // Generate list of areas that are clipped
        Map<Rectangle2D, ClipWrapper> clipList = new LinkedHashMap<Rectangle2D, ClipWrapper>();
        // Elements that come before any clip shape go to the wrapper under the null key, which
        // starts first in insertion order.
        ClipWrapper currentClip = new ClipWrapper(null);
        clipList.put(null, currentClip);

        for (DrawableElement el : list) {
            if (el instanceof ShapeElement && ((ShapeElement) el).getIsClip()) {
                // A clip shape without bounds maps to the null key and reuses the initial wrapper.
                // Clip shapes with the same rounded outline share one wrapper, so their later
                // elements join the earlier group.
                Rectangle outline = el.getBounds() != null ? el.getBounds().getBounds() : null;
                currentClip = clipList.get(outline);
                // create a new ClipWrapper if this were not already found
                if (currentClip == null) {
                    currentClip = new ClipWrapper((el).getBounds());
                    clipList.put(outline, currentClip);
                } else if (currentClip.content.size() == 0) {
                    // reinsert the empty ClipWrapper to move it to the end of the insertion order
                    Rectangle clipBounds = currentClip.outline != null ? currentClip.outline.getBounds() : null;
                    // LinkedHashMap keeps the original position when an existing key is put again,
                    // so the entry has to be removed first.
                    clipList.remove(clipBounds);
                    clipList.put(clipBounds, currentClip);
                }
            } else {
                // Clip shapes themselves never become content; they only switch the current group.
                currentClip.add(el);
            }
        }

        List<Clip> clips = new ArrayList<Clip>(clipList.size());
        for (ClipWrapper clip : clipList.values()) {
            Clip pdfClip = clip.getClip();
            // Wrappers that received no elements yield null and are left out.
            if (pdfClip != null) {
                clips.add(pdfClip);
            }
        }
        return clips;
    }
}
