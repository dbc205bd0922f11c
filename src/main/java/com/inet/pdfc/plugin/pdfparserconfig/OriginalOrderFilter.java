/*
 * A sort filter that leaves every page's elements as it receives them. It returns the same list
 * instance without reordering, for either document and whatever the diff groups are.
 */
package com.inet.pdfc.plugin.pdfparserconfig;

import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The filter ORIGINALORDER. The PDF parser reads the filter list of the profile and then keeps the text in the order of
 * the file, in paragraphs or in the structure of the file; this filter keeps that order and changes nothing.
 */
public class OriginalOrderFilter extends SortFilterBase
{
    /**
     * Create the filter.
     */
    public OriginalOrderFilter()
    {
        // Uses EXTENSION_NAME of PDFParserConfigPlugin as its name, a different constant from the
        // one NoCMapFilter uses.
        super( PDFParserConfigPlugin.EXTENSION_NAME );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> elements, boolean first, @Nullable List<CompareDiffGroup> diffGroups )
    {
        return elements;
    }
}
