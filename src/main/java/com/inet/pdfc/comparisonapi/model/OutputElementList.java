/*
 * List of output elements that is itself an output element, so a list can be returned wherever one
 * element can; toHTML builds a whole table with one row per element.
 */
package com.inet.pdfc.comparisonapi.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of output elements, sent as JSON array or as HTML table.
 *
 * @param <T> the type of the elements
 */
public class OutputElementList<T extends OutputElement> extends ArrayList<T> implements OutputElement
{
    /**
     * Create an empty list
     */
    public OutputElementList()
    {
        super();
    }

    /**
     * @param elements the elements of the list
     */
    public OutputElementList( Collection<? extends T> elements )
    {
        super( elements );
    }

    @Override
    public String htmlHead()
    {
        // The head row comes from the first element only, so all elements need its columns; an
        // empty list gives an empty head, and toHTML then yields <table><tr></tr></table>.
        return isEmpty() ? "" : get( 0 ).htmlHead();
    }

    @Override
    public String toHTML()
    {
        StringBuilder html = new StringBuilder( "<table><tr>" ).append( htmlHead() ).append( "</tr>" );
        for( T element : this )
        {
            html.append( "<tr>" ).append( element.toHTML() ).append( "</tr>" );
        }
        return html.append( "</table>" ).toString();
    }
}
