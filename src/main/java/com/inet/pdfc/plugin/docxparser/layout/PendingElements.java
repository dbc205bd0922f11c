package com.inet.pdfc.plugin.docxparser.layout;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Drawing;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.view.ElementVisitor;
import com.inet.pdfc.plugin.docxparser.view.PageLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for pending elements which currently haven't found place to apply.
 * Pending elements are visited so they can be applied to the content they
 * belong to.
 */
public class PendingElements {

    /**
     * Each element is stored as its own value, so the keys are the pending drawings and the value
     * is the same object seen as a PositionedElement.
     */
    private Map<Drawing, PositionedElement> elements;

    /**
     * 
     * @param currentPage
     *            the current {@link LayoutPage}
     */
    public PendingElements( PageLayout currentPage ) {
        // LinkedHashMap keeps the insertion order, so the first added element
        // is always the first one to be handled
        this.elements = new LinkedHashMap<>();
    }

    /**
     * Add new element to this container
     * 
     * @param element
     *            the newly create {@link DrawingElement}
     * @return <code>true</code> if the element was added to the set,
     *         <code>false</code> if this element is already present in the
     *         reference set
     */
    public boolean addElement( Drawing element ) {
        // Duplicates are rejected so applyTo never visits the same drawing twice.
        if (elements.containsKey(element)) {
            return false;
        }
        elements.put(element, element);
        return true;
    }

    /**
     * Removes the first text relative element from this container
     */
    public void removeFinished() {
        // Removal happens after the loop, so the key set is not changed while it is iterated.
        // Because of the break, at most one element is removed per call.
        List<Drawing> removables = new ArrayList<>();
        for (Drawing e: elements.keySet()) {
            if (e.isAnchoredToText()) {
                removables.add(e);
                // TODO remove the rest!?
                break;
            }
        }
        for (Drawing e: removables) {
            elements.remove(e);
        }
    }

    /**
     * Apply appropriate pending elements to be visible on the container of the
     * given visitor
     * 
     * @param visitor
     *            the visitor which should receive this elements
     */
    public void applyTo( ElementVisitor visitor ) {
        // Visits in insertion order, the earliest added drawing first.
        elements.keySet().forEach(visitor::visit);
    }

    /**
     * @return a new container with the same pending elements
     */
    public PendingElements copy() {
        PendingElements copy = new PendingElements( null );
        copy.elements.putAll( elements );
        return copy;
    }

    /**
     * Checks whether there are elements to be applied
     * 
     * @return <code>true</code> if so, <code>false</code> otherwise
     */
    public boolean hasElements() {
        return !elements.isEmpty();
    }
}
