package com.inet.pdfc.generator.continuous.structure;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TagElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Class for display the tags of a pdf document.
 */
@InternalApi
public class StructureElement extends DrawableElementXY
{
    private final List<DrawableElement> children;

    private Rectangle2D bounds;

    private ElementType type;

    private TagElement tagElement;

    /**
     * An element for structural information from the pdf document based on the tags of the pdf Document.
     * 
     * @param type the structural type
     * @param bounds the bounds, may be null
     * @param children the child elements, may be null
     * @param pageIndex the page index
     * @param id the element id
     */
    public StructureElement( ElementType type, Rectangle2D bounds, List<DrawableElement> children, int pageIndex, ElementID id )
    {
        super( pageIndex, id );
        this.type = type;
        this.bounds = bounds;
        // A null list becomes an empty one, so children is never null. A list that is passed in is
        // kept as the child list itself, so later changes by the caller show up here.
        this.children = children != null ? children : new ArrayList<>();
        // With null bounds, getBounds returns null and X and Y keep the values the superclass
        // gives them.
        if( bounds != null )
        {
            setX( bounds.getMinX() );
            setY( bounds.getY() );
        }
    }

    /**
     * An element for structural information without an own element id.
     *
     * @param type the structural type
     * @param bounds the bounds, may be null
     * @param children the child elements, may be null
     * @param pageIndex the page index
     */
    public StructureElement( ElementType type, Rectangle2D bounds, List<DrawableElement> children, int pageIndex )
    {
        this( type, bounds, children, pageIndex, ElementID.DUMMY );
    }

    /**
     * An element for structural information with the tag of the pdf document it comes from.
     *
     * @param type the structural type
     * @param bounds the bounds, may be null
     * @param children the child elements, may be null
     * @param pageIndex the page index
     * @param id the element id
     * @param tagElement the tag, may be null
     */
    public StructureElement( ElementType type, Rectangle2D bounds, List<DrawableElement> children, int pageIndex, ElementID id, TagElement tagElement )
    {
        this( type, bounds, children, pageIndex, id );
        this.tagElement = tagElement;
    }

    /**
     * @return the tag of the pdf document this element comes from, null if unknown
     */
    public TagElement getTagElement()
    {
        return tagElement;
    }

    @Override
    public Rectangle2D getBounds()
    {
        return bounds;
    }

    /**
     * Update the bounds after the sizes of some children have changed.
     * 
     * @param b the new bounds
     */
    public void setBounds( Rectangle2D b )
    {
        // b must not be null. The field is replaced before getX is called, so a null argument
        // leaves bounds null and then throws.
        bounds = b;
        setX( b.getX() );
        setY( b.getY() );
    }

    /**
     * Get all child elements or child-structures.
     * 
     * @return a list of elements
     */
    public List<DrawableElement> getChildren()
    {
        return children;
    }

    /**
     * Convert an hierarchical list of structures into a flat list. This destroys the relevant information about
     * hierarchy and should only be used if the caller is really sure what results are expected from the rest of the
     * code.
     * 
     * @param target the target list
     */
    public void serialize( List<DrawableElement> target )
    {
        // Depth first in child order. Nested structures add only their leaf elements, never
        // themselves.
        for( DrawableElement element : children )
        {
            if( element instanceof StructureElement )
            {
                ( (StructureElement)element ).serialize( target );
            }
            else
            {
                target.add( element );
            }
        }
    }

    /**
     * Check if this is just a flat list of drawable elements.
     * 
     * @param list the list to check
     * @return true if the list contains any structures
     */
    public static boolean hasStructures( List<DrawableElement> list )
    {
        for( DrawableElement el : list )
        {
            // Both checks are needed: an element whose type is structural but is not a
            // StructureElement counts as flat.
            if( el.getType().isStructuralType() && el instanceof StructureElement )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Unpack any StructuralElement from a list into a newly generated flat list
     * 
     * @param list the original list to check
     * @return a newly created list with no StructuralElement.
     */
    public static List<DrawableElement> unpack( List<DrawableElement> list )
    {
        List<DrawableElement> result = new ArrayList<>( list.size() * 2 );
        // The wrapper exists only to reuse serialize. Its type, page index and id never reach the
        // result. The capacity of twice the input size is only a sizing guess.
        new StructureElement( ElementType.Page, null, list, 0, ElementID.DUMMY ).serialize( result );
        return result;
    }


    /**
     * Calls the action for each element of the list and, in a structure element, for each of its children, depth
     * first.
     *
     * @param list the elements
     * @param action the action
     */
    public static void foreach( List<DrawableElement> list, Consumer<DrawableElement> action )
    {
        for( DrawableElement element : list )
        {
            action.accept( element );
            if( element instanceof StructureElement )
            {
                foreach( ( (StructureElement)element ).getChildren(), action );
            }
        }
    }

    @Override
    public String toString()
    {
        return getType() + ": " + children.size() + " children";
    }

    @Override
    public String getLabel()
    {
        return Msg.getMsg( "ElementType." + getType() );
    }

    @Override
    public int getCompareHash()
    {
        // Every structure element returns the same constant, so this hash never tells two
        // structures apart.
        return 7;
    }

    @Override
    public ElementType getType()
    {
        return type;
    }

}
