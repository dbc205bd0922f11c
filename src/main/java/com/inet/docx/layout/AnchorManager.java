package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.view.AreaObjects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link AnchorManager} stores all {@link Drawing} elements layout to a page.
 * On drawing {@link Drawing} elements are stored here and attached to a new {@link RenderPage}.
 * On page finalizing all elements are attached to the page.
 *
 */
public class AnchorManager {
    
    /**
     * Insertion order is kept so drawings reach the page in the order they were added. Each
     * drawing is stored as its own value.
     */
    private Map<Drawing,Positionable> anchorViews = new LinkedHashMap<Drawing,Positionable>();

    /**
     * Add an anchored element to this manager
     * @param anchored
     * @return true if it was added, it it is a new element for this manager.
     */
    public boolean addAnchoredElement(Drawing anchored) {
        if (anchorViews.containsKey(anchored)){
            return false;
        }
        anchorViews.put(anchored, anchored);
        return true;
    }

    /**
     * Remove all anchor elements, that was marked to be paragraph specific.
     */
    public void removeParagraphSpecificAnchorElements() {
        // Removal is deferred to a second pass so the key set is not changed while it is iterated.
        List<Drawing> removeElements = new ArrayList<Drawing>();
        for (Drawing drawing : anchorViews.keySet()) {
            if (drawing.isAnchorParagraphSpecific()) {
                removeElements.add(drawing);
            }
        }
        for (Drawing drawing : removeElements) {
            anchorViews.remove(drawing);
        }
    }

    /**
     * Add all anchored elements to the given page properties.
     * Must be called in the page finalize process.
     * @param pageProperties
     */
    public void getElements(AreaObjects pageProperties) {
        // The manager keeps its entries after this call.
        anchorViews.keySet().forEach(pageProperties::addDrawing);
    }

    /**
     * Collect all elements of this {@link AnchorManager}
     * @param elements
     */
	public void collectElements(List<Positionable> elements) {
		elements.addAll(anchorViews.keySet());
	}

    /**
     * Check if there are elements in this anchor manager to be attached to the page.
     * Use this to surpress page attache in the page finalize process, if there is no
     * element to attache.
     * @return true, if there are elements within this anchor manager.
     */
    public boolean hasElements() {
        return !anchorViews.isEmpty();
    }

    /**
     * Make a copy of this {@link AnchorManager}
     * @return the copy
     */
    public AnchorManager copy() {
        AnchorManager copy = new AnchorManager();
        // The copy has its own map but shares the Drawing objects, so additions or removals in one
        // manager do not affect the other.
        anchorViews.forEach((d,p)->copy.anchorViews.put(d,p));
        return copy;
    }
}
