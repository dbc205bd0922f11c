/*
 * Implements RenderContext by storing the document, page properties, page numbers and scope given
 * at construction, and hands out element ids one after another. The parent-based constructor
 * copies the three page numbers from another context and otherwise behaves like the full
 * constructor. Ids form a chain that starts at the descendant of the id passed in and advances by
 * getNext on each nextElementId call. Each page-number getter returns its stored base plus
 * counter.
 */
package com.inet.pdfc.plugin.docxparser.view;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;

/**
 * Default implementation of the rendering context.
 */
public class DefaultRenderContext implements RenderContext {

    private DocumentContext documentProperties;
    private PageProperties defaultPageProperties;
    private int counter;
    private int inSectionPageNumber;
    private int displayPageNumber;
    private int totalPageNumber;
    private RenderScope scope;

    /**
     * Id to return on the next nextElementId call; it is advanced after every call.
     */
    private ElementID nextId;

    /**
     * Create a new context using a parent context.
     *
     * @param documentProperties the document
     * @param defaultPageProperties the page properties
     * @param parent the parent rendering context, this is just a different way
     *            to provide the same information
     * @param scope the current scope.
     */
    public DefaultRenderContext( DocumentContext documentProperties, PageProperties defaultPageProperties, RenderContext parent, RenderScope scope, ElementID id ) {
        // Reads the parent's numbers through its getters, so any offset the parent adds is
        // included in the new base values.
        this( documentProperties, defaultPageProperties, parent.getInSectionPageNumber(), parent.getDisplayPageNumber(), parent.getTotalPageNumber(), scope, id );
    }

    /**
     * Create a new context.
     *
     * @param documentProperties document properties
     * @param defaultPageProperties page properties
     * @param inSectionPageNumber page number in the section
     * @param displayPageNumber current page number
     * @param totalPageNumber total page number in the document
     * @param scope the document scope
     */
    public DefaultRenderContext( DocumentContext documentProperties, PageProperties defaultPageProperties, int inSectionPageNumber, int displayPageNumber, int totalPageNumber, RenderScope scope, ElementID id ) {
        this.documentProperties = documentProperties;
        this.defaultPageProperties = defaultPageProperties;
        this.inSectionPageNumber = inSectionPageNumber;
        this.displayPageNumber = displayPageNumber;
        this.totalPageNumber = totalPageNumber;
        this.scope = scope;
        // Starts at the descendant rather than at id itself, so every id this context produces
        // sits below the given id.
        this.nextId = id.getDescendant();
    }

    @Override
    public ElementID nextElementId() {
        // Returns the current id, then moves to its successor. Two calls therefore give the
        // descendant and then that descendant's next id, and no id is handed out twice by one
        // context.
        ElementID next = nextId;
        nextId = nextId.getNext();
        return next;
    }
    
    @Override
    public DocumentContext getDocument() {
        return documentProperties;
    }

    @Override
    public PageProperties getPageProperties() {
        return defaultPageProperties;
    }

    @Override
    public int getDisplayPageNumber() {
        // The same counter offset is added in all three page-number getters, so they always shift
        // together.
        return displayPageNumber + counter;
    }

    @Override
    public int getInSectionPageNumber() {
        return inSectionPageNumber + counter;
    }

    @Override
    public int getTotalPageNumber() {
        return totalPageNumber + counter;
    }

    @Override
    public String toString() {
        return "DefaultRenderContext{" +
                "documentProperties=" + documentProperties +
                ", defaultPageProperties=" + defaultPageProperties +
                ", counter=" + counter +
                ", inSectionPageNumber=" + inSectionPageNumber +
                ", displayPageNumber=" + displayPageNumber +
                ", totalPageNumber=" + totalPageNumber +
                '}';
    }

    @Override
    public RenderScope getScope() {
        return scope;
    }
}
