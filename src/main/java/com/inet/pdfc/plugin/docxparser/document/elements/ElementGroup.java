package com.inet.pdfc.plugin.docxparser.document.elements;

import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.utilities.DateFormatter;
import com.inet.pdfc.plugin.docxparser.view.RenderConfig;

import java.util.List;

/**
 * Defines a grouping of elements together with the height that is available to them.
 */
public class ElementGroup
{

    /**
     * Height available to the elements, fixed at construction from the config.
     */
    private int height;

    private boolean reversed;

    private List<DocumentElement> elements;

    private ElementGroup()
    {
        // Empty for copy constructor
    }

    /**
     * Create the ElementGroup.
     * 
     * @param elements the grouped elements
     * @param config to determine the height of the elements based on the apps page height
     * @param reversed selects which height of the config is used
     */
    public ElementGroup( List<DocumentElement> elements, RenderConfig config, boolean reversed )
    {
        this.elements = elements;
        this.reversed = reversed;
        // Reversed groups take the config's available height. Others take the page height minus
        // the vertical margins, e.g. page 1000 with margins 100 gives 900.
        if( reversed )
        {
            this.height = config.getAvailableHeight();
        }
        else
        {
            this.height = config.getPageHeight() - config.getVerticalMargins();
        }
    }

    /**
     * Returns the elements
     * 
     * @return the elements
     */
    public List<DocumentElement> getElements()
    {
        return elements;
    }

    /**
     * Checks if any recursive elements are not empty. Used to check if elements in a table cell should be created.
     *
     * @return true if all elements are empty paragraphs
     */
    public boolean isEmpty()
    {
        // A missing list counts as empty, and so does an empty list.
        if( this.elements == null )
        {
            return true;
        }
        for( DocumentElement element : this.elements )
        {
            if( element instanceof Paragraph )
            {
                if( !( (Paragraph) element ).isEmpty() )
                {
                    return false;
                }
            }
            else
            {
                // Any element that is not a paragraph makes the group non-empty, whatever its own
                // content.
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a copy of this object.
     *
     * @return the new copy
     */
    public ElementGroup copy()
    {
        ElementGroup copy = new ElementGroup();
        copy.reversed = this.reversed;
        copy.height = this.height;

        // A null element list stays null in the copy; otherwise the elements go through
        // DateFormatter.copyElements.
        if( this.elements != null )
        {
            copy.elements = DateFormatter.copyElements( this.elements );
        }

        return copy;
    }

    /**
     * Copies the ElementGroup.
     *
     * @return the ElementGroup copied.
     * @throws CloneNotSupportedException is not expected to be thrown
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}
