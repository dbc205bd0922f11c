package com.inet.pdfc.generator.filter.convert;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.HasBounds;
import com.inet.pdfc.model.TextElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A group of text elements.
 */
public class TextGroup implements HasBounds
{
    
    /**
     * Never empty, because the constructor always adds the first element.
     */
    private List<DrawableElement> elements = new ArrayList<>();
    
    /**
     * Create a group with one element.
     * 
     * @param e the first element
     */
    public TextGroup( TextElement e )
    {
        elements.add( e );
    }
    
    /**
     * Add an element to the group.
     * 
     * @param te the element
     */
    public void add( TextElement te )
    {
        elements.add( te );
    }
    
    @Override
    public Rectangle2D getBounds()
    {
        // Only the first element's bounds are returned, not the union of all members.
        return elements.get( 0 ).getBounds();
    }
    
    /**
     * Get all the elements of the group.
     * 
     * @return the elements
     */
    @Nonnull
    public List<DrawableElement> getElements()
    {
        // The live list is returned, so changes by the caller change the group.
        return elements;
    }
    
}
