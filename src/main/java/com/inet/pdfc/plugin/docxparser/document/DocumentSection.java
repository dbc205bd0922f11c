/*
 * Groups document elements under one set of page properties. getView hands out copies of those
 * properties, while getElements returns the live list, so callers fill the section through it.
 */
package com.inet.pdfc.plugin.docxparser.document;

import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;

import java.util.ArrayList;
import java.util.List;

public class DocumentSection {
    
    private PageProperties view;
    
    private ArrayList<DocumentElement> elements = new ArrayList<DocumentElement>();
    
    public DocumentSection(PageProperties view) {
        this.view = view;
    }
    
    /**
     * Callers get the result of view.copy(), never the stored PageProperties reference itself.
     */
    public PageProperties getView() {
        return view.copy();
    }
    
    /**
     * Utility to retrieve the full list of {@link Element} elements.
     * @return the list of elements
     */
    public List<DocumentElement> getElements() {
        // No copy is made, so adding to the returned list changes this section.
        return elements;
    }
    

}
