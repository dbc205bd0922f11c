package com.inet.pdfc.plugin.docxparser.document.elements.style;

/**
 * A style of the document's style sheet that can inherit from a parent style.
 */
public interface StyleContainer
{
    /**
     * @return the style this style inherits from, or null
     */
    StyleContainer getParent();
}
