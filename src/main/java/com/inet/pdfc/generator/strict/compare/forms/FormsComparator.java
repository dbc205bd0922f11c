package com.inet.pdfc.generator.strict.compare.forms;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.forms.LineElement;
import com.inet.pdfc.generator.postcompare.ElementComparator;
import com.inet.pdfc.generator.strict.compare.ModuleComparator;
import com.inet.pdfc.util.ElementSorter;
import com.sun.pdfview.PDFPage;

import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Compares and generates DiffGroups for the drawable elements of the handled types in 2 pages. Elements that match based on the
 * given {@link FormMatcher} and show no difference in the post compare are considered the same. Matching elements with differences
 * produce a diff, all other elements are added as removed or added.
 */
public class FormsComparator<T extends DrawableElement> implements ModuleComparator
{

    /**
     * All double equality comparisons are using this epsilon.
     */
    public static final double DOUBLE_EQUALITY_TOLERANCE = 0.05;

    /**
     * Only visible page elements of these types take part in the comparison.
     */
    private Set<ElementType> elementTypes;

    private FormMatcher<T> matcher;

    private ElementComparator<T> postCompare;

    /**
     * Create new comparator with given matcher and post compare handler. Elements will be filtered by the types of the matcher's compare type.
     * 
     * @param postCompare
     *            the post compare comparator
     * @param matcher
     *            matcher for the elements
     */
    public FormsComparator( ElementComparator<T> postCompare, FormMatcher<T> matcher )
    {
        this.postCompare = postCompare;
        this.matcher = matcher;

        // The types are derived from the matcher's compare type.
        this.elementTypes = CompareType.getElementTypesForCompareTypes( Arrays.asList( matcher.getCompareType() ) );
    }

    /**
     * Create new comparator with given matcher and post compare handler. Elements will be filtered by given types.
     * 
     * @param postCompare
     *            the post compare comparator
     * @param matcher
     *            matcher for the elements
     * @param elementTypes
     *            the list of element types to be processed
     */
    public FormsComparator( ElementComparator<T> postCompare, FormMatcher<T> matcher, ElementType... elementTypes )
    {
        this.postCompare = postCompare;
        this.matcher = matcher;

        this.elementTypes = new HashSet<ElementType>();
        this.elementTypes.addAll( Arrays.asList( elementTypes ) );
    }

    /**
     * @param page
     *            the page to get elements from
     * @return a list of all elements of the correct types in the given page
     */
    @SuppressWarnings("unchecked")
    private LinkedList<T> getElementsOfTypes( PDFPage page )
    { // This is absolutely dirty generic hackery.
        LinkedList<T> elements = new LinkedList<T>();
        for( DrawableElement e : page.getAttachedList().getListOfVisibleElements() )
        {
            if( elementTypes.contains( e.getType() ) )
            {
                elements.add( (T)e );
            }
        }
        return elements;
    }

    @Override
    public List<DiffGroupImpl> compare( PDFPage left, PDFPage right, int leftPageOffset, int rightPageOffset )
    {
        List<DiffGroupImpl> result = new ArrayList<DiffGroupImpl>();
        LinkedList<T> leftElements = getElementsOfTypes( left );
        LinkedList<T> rightElements = getElementsOfTypes( right );
        // Both lists are sorted in reading order, because the passes below take the first fitting
        // candidate. That order decides which of several matches is paired.
        Collections.sort( leftElements, ElementSorter.READING_ORDER );
        Collections.sort( rightElements, ElementSorter.READING_ORDER );

        // Remove all identical elements at the beginning
        Iterator<T> i = leftElements.iterator();
        // Pass 1: each left element is paired with the first right element that matches with no
        // post-compare difference. Both are dropped and no group is produced.
        while( i.hasNext() )
        {
            T e1 = i.next();
            Iterator<T> i2 = rightElements.iterator();
            while( i2.hasNext() )
            {
                T e2 = i2.next();
                if( isMatch( e1, e2 ) )
                {
                    i.remove();
                    i2.remove();
                    break;
                }
            }
        }

        // All left over elements are removed or modified, get them all and calculate a diff
        i = leftElements.iterator();
        // Pass 2: a remaining left element is paired with the first matching right element for
        // which the post-compare reports a difference. Both are dropped and one modification group
        // is added.
        eAdd1: while( i.hasNext() )
        {
            T e1 = i.next();
            Iterator<T> i2 = rightElements.iterator();
            while( i2.hasNext() )
            {
                T e2 = i2.next();
                if( matcher.matches( e1, e2 ) )
                {
                    ElementComparator.ComparisonResult diffResult = postCompare.compare( e1, e2, false );
                    if( diffResult != null )
                    {
                        result.add( diffResult.toDiffPage( leftPageOffset, rightPageOffset, e1, e2 ) );
                        i.remove();
                        i2.remove();
                        continue eAdd1;
                    }
                }
            }
            // No modified partner was found, so the left element is reported as removed.
            addUnmatched( e1, leftPageOffset, rightPageOffset, false, result );
        }

        // The same with the right page
        eAdd2: for( T e1 : rightElements )
        {
            Iterator<T> i2 = leftElements.iterator();
            while( i2.hasNext() )
            {
                T e2 = i2.next();
                // The arguments are swapped so the matcher and post compare always get the left
                // element first, as in the passes above.
                if( matcher.matches( e2, e1 ) )
                {
                    ElementComparator.ComparisonResult diffResult = postCompare.compare( e2, e1, false );
                    if( diffResult != null )
                    {
                        result.add( diffResult.toDiffPage( leftPageOffset, rightPageOffset, e2, e1 ) );
                        i2.remove();
                        continue eAdd2;
                    }
                }
            }
            // No modified partner was found, so the right element is reported as added.
            addUnmatched( e1, leftPageOffset, rightPageOffset, true, result );
        }
        return result;
    }

    /**
     * @param leftElement
     * @param rightElement
     * @return true if the elements match and the post compare finds no difference
     */
    private boolean isMatch( T leftElement, T rightElement )
    {
        if( !matcher.matches( leftElement, rightElement ) )
        {
            return false;
        }
        if( postCompare.compare( leftElement, rightElement, true ) != null )
        {
            return false;
        }
        return true;
    }

    protected void addUnmatched( DrawableElement element, int leftPageOffset, int rightPageOffset, boolean isAdd, List<DiffGroupImpl> result )
    {
        // Underlines are never reported as added or removed on their own.
        if( element.getType() == ElementType.LineHorizontal && ( (LineElement)element ).isUnderline() )
        {
            return;
        }
        List leftElements = new ArrayList();
        List rightElements = new ArrayList();
        DiffGroupImpl diffPage = new DiffGroupImpl( leftElements, rightElements, null, null, null, null, DiffGroup.GroupType.AddedOrRemoved );
        Rectangle bounds = element.getBounds().getBounds();
        // Both sides share the element's y and height with x set to 0. The other side's copy is
        // shifted by that page's offset to mark the matching spot.
        bounds.x = 0;
        Rectangle boundsOther = bounds.getBounds();
        boundsOther.x = 0;
        if( isAdd )
        {
            rightElements.add( element );
            bounds.y += rightPageOffset;
            boundsOther.y += leftPageOffset;
            diffPage.setBounds( boundsOther, true );
            diffPage.setBounds( bounds, false );
        }
        else
        {
            leftElements.add( element );
            bounds.y += leftPageOffset;
            boundsOther.y += rightPageOffset;
            diffPage.setBounds( boundsOther, false );
            diffPage.setBounds( bounds, true );
        }
        result.add( diffPage );
    }

    /**
     * Check if 2 double values are considered equal by using tolerance
     * {@link FormsComparator#DOUBLE_EQUALITY_TOLERANCE}.
     * 
     * @param d
     *            double 1
     * @param b
     *            double 2
     * @return true if values are equal within tolerance, false otherwise
     */
    public static boolean equalsWithin( double d, double b )
    {
        // For example, 1.0 and 1.04 are equal, while 1.0 and 1.1 are not.
        return Math.abs( d - b ) <= DOUBLE_EQUALITY_TOLERANCE;
    }
}
