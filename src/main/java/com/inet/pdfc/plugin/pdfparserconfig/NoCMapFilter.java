/*
 * A sort filter that changes nothing in the page content. It returns the same list it receives for
 * every page and for both documents, and it ignores the diff groups.
 */
package com.inet.pdfc.plugin.pdfparserconfig;

import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The filter NOCMAP. With it in the filter list of the profile the comparison reads the text of the PDF files without
 * the ToUnicode maps of the fonts; this filter passes the elements on unchanged.
 */
public class NoCMapFilter extends SortFilterBase
{
    /**
     * Create the filter.
     */
    public NoCMapFilter()
    {
        // Registers under the name held in the EXTENSION_NAME_CMAP constant of
        // PDFParserConfigPlugin.
        super( PDFParserConfigPlugin.EXTENSION_NAME_CMAP );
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
