package com.inet.pdfc.plugin.docxparser.document;

import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.view.RenderConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the document elements of rendered .docx content together with its view settings.
 */
public class DocumentContent
{

    private RenderConfig view;

    private ArrayList<DocumentElement> elements = new ArrayList<DocumentElement>();

    /**
     * Create a DocumentContent object.
     * 
     * @param renderSettings {@link RenderConfig} of this document
     */
    public DocumentContent( RenderConfig renderSettings )
    {
        view = renderSettings;
    }

    /**
     * Get the unmodified view settings; DO NOT MODIFY.
     *
     * @return the view settings
     */
    public RenderConfig getView()
    {
        // Returns the original of the stored config, not the config object passed to the
        // constructor.
        return view.getOriginal();
    }

    /**
     * Get the list of document elements that will be laid out.
     */
    public List<DocumentElement> getElements()
    {
        // The internal list itself is returned, so callers fill this content by adding to it.
        return elements;
    }
}
