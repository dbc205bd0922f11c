package com.inet.pdfc.generator.model.text;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.HasAdditionalBounds;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.Visitable;
import com.inet.pdfc.model.Visitor;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A group of characters
 */
@InternalApi
public class WordElement extends DrawableElement implements HasAdditionalBounds, Visitable
{

    /**
     * The word, it can be modified to allow special modes in comparison.
     */
    private String compareWord;

    /**
     * The original word, it is not changed during comparison. It normally equals the <code>compareWord</code>, as
     * only the compare word is changed during comparison.<br>
     * This text is displayed to the user.
     */
    private String word;

    /**
     * A Width from for every char in the word
     */
    private double[] charWidths;

    /**
     * Origin of the text baseline. It is set from the bounds at construction and is not updated by
     * setX, setY or setBounds. getEndPoint measures rotated text from here.
     */
    private Point2D startPoint;

    /**
     * The bounds of the whole word
     */
    private Rectangle2D.Double bounds;

    /**
     * Additional info objects used to display gaps within this text element.
     */
    private List<AdditionalBoundsInfo> additionalBounds = null;

    /**
     * The style of the complete element
     */
    private TextStyle style;

    /**
     * The styles of the sections, this is only used after a compare change.
     */
    private List<StyledSectionInternal> styleSectionsInternal = null;

    /**
     * Creates a new {@link WordElement}
     * @param word The text to use
     * @param bounds The bounds of the complete text element
     * @param pageNo The page that contains this element
     * @param style The style of the complete element
     * @param elementID the optional {@link ElementID}
     */
    public WordElement( String word, Rectangle2D.Double bounds, int pageNo, TextStyle style, ElementID elementID )
    {
        super( pageNo, elementID );
        this.word = word;
        compareWord = word;
        this.bounds = bounds;
        this.style = style;
        // With a non-negative height the start point is the lower edge of the bounds. A negative
        // height, as subText produces, clamps to zero, so the point stays at bounds.getY().
        this.startPoint = new Point2D.Double( bounds.getX(), bounds.getY() + Math.max( 0.0, bounds.getHeight() ) );
    }

    /**
     * Returns the X of the text element bounds.
     * @return the MinX
     */
    @Override
    public double getX()
    {
        return bounds.getMinX();
    }

    /**
     * Returns the Y of the text element bounds.
     * @return the MinY
     */
    @Override
    public double getY()
    {
        return bounds.getMinY();
    }

    @Override
    public void setX( double x )
    {
        // The delta is taken against the old bounds, so it must be computed before bounds is
        // replaced. Gap boxes move by the same amount and stay aligned with the text.
        if( additionalBounds != null )
        {
            double deltaX = x - bounds.getX();
            for( AdditionalBoundsInfo info : additionalBounds )
            {
                info.move( deltaX, 0 );
            }
        }
        bounds = new Rectangle2D.Double( x, bounds.getMinY(), bounds.getWidth(), bounds.getHeight() );
    }

    @Override
    public void setY( double y )
    {
        // Same ordering as in setX, on the y axis.
        if( additionalBounds != null )
        {
            double deltaY = y - bounds.getY();
            for( AdditionalBoundsInfo info : additionalBounds )
            {
                info.move( 0, deltaY );
            }
        }
        bounds = new Rectangle2D.Double( bounds.getMinX(), y, bounds.getWidth(), bounds.getHeight() );
    }

    public String getCompareWord()
    {
        return compareWord;
    }

    /**
     * Set the word as displayed and used for compare hash and compare routines.
     * @param word the new word
     * @param withinCompareHandlers if set then only the compare word is changed. All other calls signal a
     *            model change rather than a compare impact alone.
     */
    public void setWord( String word, boolean withinCompareHandlers )
    {
        // Sections are shifted using the old compare word, so this must run before compareWord is
        // overwritten below.
        if( styleSectionsInternal != null )
        {
            if( withinCompareHandlers )
            {
                updateSectionOffsets( this.compareWord, word );
            }
            else
            {
                // Outside compare handlers the offsets can no longer be mapped. The sections are
                // dropped and the whole word falls back to the element style.
                PDFCCore.LOGGER_COMPARE.warn( "Compare word change after filter-stage is not supported for word '" + word + "' on page "
                    + ( getPageIndex() + 1 ) );
                styleSectionsInternal = null;
            }
        }
        compareWord = word;
        // Compare-stage changes leave the displayed word untouched. Only a model change updates
        // both.
        if( withinCompareHandlers )
            return;
        this.word = word;
    }

    /**
     * Shifts the start offsets of the style sections according to the character changes from the old to the new
     * compare word.
     * @param oldWord the previous compare word
     * @param newWord the new compare word
     */
    private void updateSectionOffsets( String oldWord, String newWord )
    {
        // This is an identity check only. An equal string held in a different instance still goes
        // through the diff.
        if( newWord == oldWord )
            return;

        com.inet.pdfc.generator.comparator.CharDiff charDiff = new com.inet.pdfc.generator.comparator.CharDiff();
        List<com.inet.pdfc.generator.comparator.CharDiff.Change> changes = charDiff.diff( oldWord, newWord );
        // No change list means the offsets stay as they are.
        if( changes == null )
            return;

        // The list is never empty when non-null, because append creates it together with its first
        // section. So the first next() cannot fail.
        Iterator<StyledSectionInternal> sectionIterator = styleSectionsInternal.iterator();
        StyledSectionInternal section = sectionIterator.next();

        // Changes and sections are each walked once, so both must be in ascending offset order.
        for( com.inet.pdfc.generator.comparator.CharDiff.Change change : changes )
        {
            // This is the end of the changed range in the old word. Every remaining section
            // starting at or before it is shifted by this change.
            int endInsert = change.getOldStart() + change.getOldLength();

            // prefixInserts is the shift for sections at or before the change start, i.e. the net
            // growth from earlier changes. infixInserts is the shift for sections inside the
            // change, measured at its end. Example: old range 2..4 becoming new range 3..6 gives
            // prefix 1 and infix 2.
            int prefixInserts = change.getNewStart() - change.getOldStart();
            int infixInserts = change.getNewStart() + change.getNewLength()
                - ( change.getOldStart() + change.getOldLength() );
            while( endInsert >= section.startOffsetCompare )
            {
                // section starts at or before the start of the change
                if( section.startOffsetCompare <= change.getOldStart() )
                {
                    section.startOffsetCompare += prefixInserts;
                    assert section.startOffsetCompare >= 0 : "Start offset of a section must be positive";
                }
                else
                {
                    section.startOffsetCompare += infixInserts;
                    assert section.startOffsetCompare >= 0 : "Start offset of a section must be positive";
                }

                // All sections are shifted, so later changes have nothing left to move.
                if( !sectionIterator.hasNext() )
                    return;
                section = sectionIterator.next();
            }
        }

        // Sections after the last changed range are shifted by the total length difference.
        int trailingShift = newWord.length() - oldWord.length();
        section.startOffsetCompare += trailingShift;
        while( sectionIterator.hasNext() )
        {
            sectionIterator.next().startOffsetCompare += trailingShift;
        }
    }

    /**
     * Gets the bounds of the whole WordElement. If the text element has parts outside of the baseline bounds then the
     * bounds
     * will enclose all parts.
     * @return the bounds
     * @see AdditionalBoundsInfo
     */
    @Override
    public Rectangle2D.Double getBounds()
    {
        return bounds;
    }

    /**
     * Sets new bounds to the whole WordElement.
     * @param bounds the new bounds
     */
    public void setBounds( Rectangle2D.Double bounds )
    {
        this.bounds = bounds;
        // Gap boxes cannot follow arbitrary new bounds, so they are discarded and
        // hasAdditionalBounds becomes false.
        this.additionalBounds = null; // or move by delta?
    }

    @Override
    public void setAdditionalBounds( AdditionalBoundsInfo... additionalBounds )
    {
        // Null and empty input are both stored as null, so this setter never leaves an empty list
        // behind.
        if( additionalBounds == null || additionalBounds.length <= 0 )
        {
            this.additionalBounds = null;
        }
        else
        {
            this.additionalBounds = CollectionUtils.toList( additionalBounds );
        }
    }

    /**
     * Gets additional bounds information objects.
     * @return A List of the additional bounds, or <code>null</code> if no additional bounds are present.
     */
    @Override
    public List<AdditionalBoundsInfo> getAdditionalBounds()
    {
        return additionalBounds;
    }

    @Override
    public void createReplacementElements( List<PagedElement> listToAddTo )
    {
        if( additionalBounds == null || additionalBounds.isEmpty() )
            return; // nothing we can do here
        // The first replacement takes a descendant of this ID and each further one the next ID, in
        // the order of the gap boxes.
        ElementID nextID = getElementID().getDescendant();
        for( AdditionalBoundsInfo additionalBound : getAdditionalBounds() )
        {
            // Replacements carry no text. An empty word needs a zero-length width array to pass
            // the length check in setCharWidths.
            WordElement additionalInfo = new WordElement( "", additionalBound.getBounds(), getPageIndex(), getStyle(), nextID );
            additionalInfo.setCharWidths( new double[0] );
            listToAddTo.add( additionalInfo );
            nextID = nextID.getNext();
        }
    }

    @Override
    public boolean hasAdditionalBounds()
    {
        return additionalBounds != null && !additionalBounds.isEmpty();
    }

    public String getDescription()
    {
        return "'" + word + "'";
    }

    public Point2D getStartPoint()
    {
        // This is taken from the current bounds, unlike the startPoint field, so it follows setX,
        // setY and setBounds.
        return new Point2D.Double( bounds.getX(), LocationUtils.getMaxY( bounds ) );
    }

    public Point2D getEndPoint()
    {
        // Rotated text runs from startPoint along the summed char widths, so charWidths must be
        // set by then.
        if( style.getRotation() != 0 )
        {
            double wordWidth = 0;
            for( double charWidth : charWidths )
            {
                wordWidth += charWidth;
            }
            return computeEndPosition( startPoint.getX(), startPoint.getY(), wordWidth, style.getRotation() );
        }
        return new Point2D.Double( bounds.getMaxX(), LocationUtils.getMaxY( bounds ) );
    }

    public TextStyle getStyle()
    {
        return style;
    }

    /**
     * Sets the style of the complete element.
     * @param style the new style
     */
    public void setStyle( @Nonnull TextStyle style )
    {
        this.style = style;
    }

    @Override
    public String toString()
    {
        return word;
    }

    /**
     * rotation is the tangent of the baseline angle. Positive infinity moves the end to smaller y,
     * negative infinity to larger y. Because atan stays within -90..90 degrees, x2 is never less
     * than x1. Example: rotation 1 and width 10 give x2 = x1 + 7.07 and y2 = y1 - 7.07.
     */
    public static Point2D computeEndPosition( double x1, double y1, double textWidth,
                                              double rotation )
    {
        double x2;
        double y2;
        if( rotation == Double.POSITIVE_INFINITY )
        {
            x2 = x1;
            y2 = y1 - textWidth;
        }
        else if( rotation == Double.NEGATIVE_INFINITY )
        {
            x2 = x1;
            y2 = y1 + textWidth;
        }
        else
        {
            // the rotation is the tangent of the angle
            double radRotation = Math.atan( rotation );
            x2 = x1 + textWidth * Math.cos( radRotation );
            y2 = y1 - textWidth * Math.sin( radRotation );
        }

        return new Point2D.Double( x2, y2 );
    }

    @Override
    public int getCompareHash()
    {
        // The hash follows the compare word, so compare-stage rewrites change matching while the
        // displayed word stays.
        return compareWord.hashCode();
    }

    @Override
    public double getRotation()
    {
        return style.getRotation();
    }

    @Override
    public ElementType getType()
    {
        return ElementType.TextWord;
    }

    @Override
    public Paint getStrokePaint()
    {
        return style.getStrokePaint();
    }

    @Override
    public Paint getFillPaint()
    {
        return style.getFillPaint();
    }

    /**
     * Gets the width of every char in this element.
     * @return an array that has the length of the word. Every Element corresponds to the width of the char in word.
     */
    public double[] getCharWidths()
    {
        return charWidths;
    }

    /**
     * Set every width of the current chars.
     * @param charWidths Every Element corresponds to a char in the <code>word</code> field content.
     */
    public void setCharWidths( double[] charWidths )
    {
        // The length is checked against the displayed word, not compareWord, which may differ in
        // length.
        if( charWidths.length != word.length() )
            throw new IllegalArgumentException( "CharWidth length does not match: " + word + Arrays.toString( charWidths ) );
        this.charWidths = charWidths;
    }

    /**
     * Set the start position of this text.
     */
    public void setStartPointX( Point2D startPoint )
    {
        this.startPoint = startPoint;
    }

    /**
     * Read the start position of this text. It is used as origin for rotated text.
     */
    public Point2D getStartPointX()
    {
        return startPoint;
    }

    @Override
    public String getLabel()
    {
        return word;
    }

    /**
     * Substring the complete word element that can contain a lot of text to a single part. It does adjust bounds and char
     * widths.
     * @param beginIndex
     * @param endIndex
     */
    public WordElement subText( int beginIndex, int endIndex )
    {
        String newLabel = getLabel().substring( beginIndex, endIndex );
        double[] subCharWidths = new double[endIndex - beginIndex];
        System.arraycopy( getCharWidths(), beginIndex, subCharWidths, 0, endIndex - beginIndex );
        double width = Arrays.stream( subCharWidths ).sum();

        // This is the distance from the element start to the cut. For example, widths {2,3,4} and
        // beginIndex 2 give 5.
        double xShift = beginIndex > 0 ? Arrays.stream( getCharWidths(), 0, beginIndex ).sum() : 0;
        Rectangle2D.Double subElementBounds;
        if( getStyle().getRotation() == 0 )
        {
            // The box extends from getY by the text height, given as a negative height.
            subElementBounds = new Rectangle2D.Double( getX() + xShift, getY(), width, -getStyle().getTextHeight() );
        }
        else
        {
            // Order matters: move to the element origin, rotate, then shift, so xShift is applied
            // along the rotated baseline.
            AffineTransform transform = new AffineTransform();
            transform.translate( getX(), getY() );
            transform.rotate( getStyle().getRotation() );
            transform.translate( xShift, 0 );
            Rectangle2D rotatedSubElementBounds = transform.createTransformedShape(
                                                                                    new Rectangle2D.Double( 0, 0, width, -getStyle().getTextHeight() ) )
                                                           .getBounds2D();
            subElementBounds = new Rectangle2D.Double(
                                                       rotatedSubElementBounds.getX(), rotatedSubElementBounds.getY(), rotatedSubElementBounds.getWidth(),
                                                       rotatedSubElementBounds.getHeight() );
        }
        WordElement newWordElement = new WordElement( newLabel, subElementBounds, getPageIndex(), style, getElementID().getDescendant() );

        newWordElement.setCharWidths( subCharWidths );
        // compareWord may differ in length from word. Its part is cut at the same indices with the
        // end clamped. If beginIndex lies past its end, the new compare word stays equal to the
        // label. Example: word "hello", compare word "hel", subText(2, 5) gives compare word "l".
        // Style sections are not copied.
        if( compareWord != null && beginIndex < compareWord.length() )
        {
            newWordElement.setWord( compareWord.substring( beginIndex, Math.min( endIndex, compareWord.length() ) ), true );
        }

        return newWordElement;
    }

    /**
     * Appends 'word' to 'this'. The text, bounds, char widths and style sections of this element are changed.
     * @param word the element to append
     */
    public void append( WordElement word )
    {
        // The gap (or overlap, if negative) between the two elements is split evenly over the two
        // touching chars, so the widths also cover the space between. Example: this ends at x 20
        // and word starts at 21, so each side gets 0.5. Gaps up to 0.01 are ignored. The width
        // array of the appended element is changed too.
        if( getCharWidths().length > 0 && word.getCharWidths().length > 0 )
        {
            double gap = word.getBounds().getX() - getBounds().getX() - getBounds().getWidth();
            if( Math.abs( gap ) > 0.01 )
            {
                getCharWidths()[getCharWidths().length - 1] += gap / 2;
                word.getCharWidths()[0] += gap / 2;
            }
        }
        // The style in effect at the end of the current text decides whether a new section is
        // needed.
        TextStyle endStyle = styleSectionsInternal == null ? this.style
                                                           : styleSectionsInternal.get( styleSectionsInternal.size() - 1 ).style;
        if( !endStyle.equalsWithColors( word.style ) )
        {
            // The new section starts at the compare word length before concatenation, so this must
            // run before the text is joined below.
            if( styleSectionsInternal == null )
                styleSectionsInternal = new ArrayList<>();
            // start new section at the current end
            styleSectionsInternal.add( new StyledSectionInternal( word.style, compareWord.length() ) );
        }

        // When word and compareWord are one instance in both elements, the result is kept as one
        // instance, so this same test holds on the next append.
        if( compareWord == this.word && word.compareWord == word.word )
        {
            // compare word and word are the same instance in both elements, keep them shared
            this.word = this.word.concat( word.word );
            compareWord = this.word;
        }
        else
        {
            this.compareWord = compareWord.concat( word.compareWord );
            this.word = this.word.concat( word.word );
        }
        // This also discards any additional bounds.
        setBounds( LocationUtils.union( getBounds(), word.getBounds() ) );

        // The array is built after the text was joined, since setCharWidths checks against the new
        // word length.
        double[] newCharWidths = new double[getCharWidths().length + word.getCharWidths().length];
        System.arraycopy( getCharWidths(), 0, newCharWidths, 0, getCharWidths().length );
        System.arraycopy( word.getCharWidths(), 0, newCharWidths, getCharWidths().length, word.getCharWidths().length );
        setCharWidths( newCharWidths );
    }

    public boolean hasStyleSections()
    {
        return styleSectionsInternal != null;
    }

    /**
     * Turns the stored start offsets into end offsets, where each stored start closes the previous
     * style. Example: base style A, stored (B,3) and (C,7), and compare word length 10 give (A,3),
     * (B,7), (C,10). With no sections and an empty compare word the list is empty.
     */
    public List<StyledSection> getStyleSections()
    {
        List<StyledSection> result = new ArrayList<>();

        int index = 0;
        TextStyle nextStyle = style;
        if( styleSectionsInternal != null )
        {
            for( StyledSectionInternal section : styleSectionsInternal )
            {
                result.add( new StyledSection( nextStyle, section.startOffsetCompare ) );
                index = section.startOffsetCompare;
                nextStyle = section.style;
            }
        }
        // The last style is added only if it covers at least one char.
        if( index < compareWord.length() )
        {
            result.add( new StyledSection( nextStyle, compareWord.length() ) );
        }

        return result;
    }

    @JsonData
    private static class StyledSectionInternal implements Serializable
    {
        public StyledSectionInternal( TextStyle style2, int startOffsetCompare2 )
        {
            style = style2;
            startOffsetCompare = startOffsetCompare2;
        }

        /**
         * Offset in the compare word where this style begins. updateSectionOffsets keeps it in
         * step with compare word edits.
         */
        private int startOffsetCompare;

        private TextStyle style;

    }

    @JsonData
    @InternalApi
    public static class StyledSection implements Serializable
    {
        public StyledSection( TextStyle style2, int endOffsetCompare2 )
        {
            style = style2;
            endOffsetCompare = endOffsetCompare2;
        }

        /**
         * Exclusive end offset in the compare word. The section starts where the previous one
         * ends, or at 0.
         */
        private int endOffsetCompare;

        public TextStyle getStyle()
        {
            return style;
        }

        public int getEndOffset()
        {
            return endOffsetCompare;
        }

        private TextStyle style;

    }

    @Override
    public void accept( Visitor v )
    {
        v.visit( this );
    }
}
