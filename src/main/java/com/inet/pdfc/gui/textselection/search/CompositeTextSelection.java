/*
 * Combines several selectable text parts into one selection, joining their texts in the order they
 * were added and merging their areas and bounds. Position, height, whitespace width, page and side
 * all come from the first part, and a new scale is passed on to every part. The constructor always
 * adds one part, so the list is never empty and index 0 is always valid.
 */
package com.inet.pdfc.gui.textselection.search;

import com.inet.pdfc.gui.textselection.SelectableTextInfo;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A text info consisting of several parts
 */
public class CompositeTextSelection extends SelectableTextInfo
{

    private List<SelectableTextInfo> selections = new ArrayList<SelectableTextInfo>();

    private String text = "";

    /**
     * Creates a new {@link CompositeTextSelection} with one part.
     * 
     * @param selection the first part
     */
    public CompositeTextSelection( SelectableTextInfo selection )
    {
        this.append( selection, false );
    }

    /**
     * Adds another part to this selection
     * 
     * @param selection the part to add
     * @param setSpace if the text of this part shall be separated by a whitespace to the previous text
     */
    public void append( SelectableTextInfo selection, boolean setSpace )
    {
        this.selections.add( selection );
        // Each part's text is appended to the running string, with an optional single space before
        // it; for example "foo" followed by append of "bar" with setSpace true gives "foo bar".
        text += (setSpace ? " " : "") + selection.getText();
    }

    @Override
    public List<Rectangle2D> getAreas()
    {
        if( selections.size() == 1 )
        {
            // With only one part, that part's own list is returned directly instead of being
            // copied into a new one.
            return selections.get( 0 ).getAreas();
        }
        List<Rectangle2D> list = new ArrayList<Rectangle2D>();
        for( SelectableTextInfo ti : selections )
        {
            list.addAll( ti.getAreas() );
        }
        return list;
    }

    @Override
    public Rectangle2D getBounds()
    {
        if( selections.size() == 1 )
        {
            return selections.get( 0 ).getBounds();
        }
        // getBounds2D gives a copy, so the union below grows this copy and leaves the first part's
        // bounds unchanged.
        Rectangle2D rect = selections.get( 0 ).getBounds().getBounds2D();
        for( int i = 1; i < selections.size(); i++ )
        {
            // The union is written back into rect, so after the loop rect covers every part.
            Rectangle2D.union( rect, selections.get( i ).getBounds().getBounds2D(), rect );
        }
        return rect;
    }

    @Override
    public double getX()
    {
        // The composite's position is the position of its first part.
        return selections.get( 0 ).getX();
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public double getY()
    {
        return selections.get( 0 ).getY();
    }

    @Override
    public double getHeight()
    {
        return selections.get( 0 ).getHeight();
    }

    @Override
    public int getWhiteSpaceWidth()
    {
        return selections.get( 0 ).getWhiteSpaceWidth();
    }

    @Override
    public int getPageIndex()
    {
        return selections.get( 0 ).getPageIndex();
    }

    @Override
    public boolean isLeft()
    {
        return selections.get( 0 ).isLeft();
    }

    @Override
    public void setScale( double scale )
    {
        for( SelectableTextInfo ti : selections )
        {
            ti.setScale( scale );
        }
    }

    public String getLabel()
    {
        return getText();
    }
}
