/*
 * Decides whether two words already matched between the documents differ in look, and how.
 * compareElements hands off to compareWords, which in the strict continuous mode first tests the
 * word positions and then lets compareStyles test font name, font style, relative size and color,
 * each only if the profile selects it. The profile is read once in the constructor into the style
 * list and the two tolerances. splitMatchedWords is a separate step that cuts a word written in
 * several styles into single-style parts, whose pairs can each be passed to compareWords.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.FontColorDiff;
import com.inet.pdfc.generator.model.diff.FontFamilyDiff;
import com.inet.pdfc.generator.model.diff.FontSizeDiff;
import com.inet.pdfc.generator.model.diff.FontStyleDiff;
import com.inet.pdfc.generator.model.diff.TextLocationDiff;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.model.text.WordElement.StyledSection;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Compares the styles of two matched words: font, size, color and font style, as the profile selects, and in the
 * strict mode also their location.
 */
@InternalApi
public class TextWordComparator extends BasePostComparator<WordElement> implements Serializable
{
    /** the smallest location tolerance, so that equal locations match with a tolerance of 0 */
    private static final double MIN_TOLERANCE = 0.000005;

    /**
     * The style aspects to compare, read from the profile; an aspect not in this list is never
     * reported.
     */
    private final List<TextStyleType> styles;

    /**
     * Largest relative font size difference still treated as equal, tested against |size1 - size2|
     * divided by the larger size.
     */
    private final double sizeTolerance;

    /** -1 if the location is not compared */
    private double locationTolerance = -1;

    private final IProfile config;

    /**
     * Created lazily in compareStyles on the first color comparison; being transient it is null
     * again after deserialization and is then rebuilt from config, which is why config is kept.
     */
    private transient PaintComparator paintComparator;

    /**
     * Create a comparator.
     * @param config the profile of the comparison
     */
    public TextWordComparator( IProfile config )
    {
        this.config = config;
        styles = EnumParser.getConfiguredValues( config, PDFCProperty.COMPARE_TEXT_STYLES, TextStyleType.class );
        sizeTolerance = config.getDouble( PDFCProperty.TOLERANCE_TEXT_SIZE );
        // The location is only compared in the strict continuous mode; in any other mode
        // locationTolerance stays -1 and compareWords skips the position test.
        if( "STRICT".equalsIgnoreCase( config.getString( PDFCProperty.CONTINUOUS_COMPARE ) ) )
        {
            locationTolerance = config.getDouble( PDFCProperty.TOLERANCE_TEXT_LOCATION );
            // A negative profile value keeps the location test off, while 0 up to MIN_TOLERANCE is
            // raised to MIN_TOLERANCE; since compareWords reports a move when the offset is >= the
            // tolerance, a tolerance of exactly 0 would flag even identical positions.
            if( locationTolerance >= 0 && locationTolerance < MIN_TOLERANCE )
            {
                locationTolerance = MIN_TOLERANCE;
            }
        }
    }

    @Override
    public PostCompareResult compareElements( WordElement element1, WordElement element2, boolean breakOnFirstChange )
    {
        return compareWords( element1, element2, breakOnFirstChange );
    }

    /**
     * Splits two matched words that are written in parts with different styles into pairs of parts with one style
     * each, so that the styles of the parts are compared.
     * @param first the word of the first document
     * @param second the word of the second document
     * @return the pairs of parts, or null if the words are not split
     */
    public List<Pair<DrawableElement>> splitMatchedWords( WordElement first, WordElement second )
    {
        // A word without style sections has one style throughout, so if neither word has sections
        // there is nothing to split.
        if( !first.hasStyleSections() && !second.hasStyleSections() )
        {
            return null;
        }
        String word = first.getCompareWord();
        // parts can only be paired if both words have the same characters, as shown and as compared
        if( !word.equals( second.getCompareWord() ) || !word.equals( first.getLabel() ) || !word.equals( second.getLabel() ) )
        {
            return null;
        }
        // The part boundaries are the union of both words' section ends, sorted and without
        // duplicates, so every part has one style in each word; e.g. ends 3 and 6 in the first
        // word and 6 in the second give the boundaries {3, 6}.
        TreeSet<Integer> offsets = new TreeSet<>();
        for( StyledSection section : first.getStyleSections() )
        {
            offsets.add( Integer.valueOf( section.getEndOffset() ) );
        }
        for( StyledSection section : second.getStyleSections() )
        {
            offsets.add( Integer.valueOf( section.getEndOffset() ) );
        }
        // An end offset of 0 would give an empty first part.
        offsets.remove( Integer.valueOf( 0 ) );
        // A single boundary means both words keep one style over the whole range, so splitting
        // would give just one pair.
        if( offsets.size() < 2 )
        {
            return null;
        }
        List<Pair<DrawableElement>> parts = new ArrayList<>();
        int start = 0;
        // Each part runs from the previous boundary to the next, starting at 0; with boundaries
        // {3, 6} the parts are characters 0 to 3 and 3 to 6 of both words.
        for( Integer end : offsets )
        {
            WordElement part1 = first.subText( start, end.intValue() );
            WordElement part2 = second.subText( start, end.intValue() );
            // The part takes the style of its first character, which holds for the whole part
            // since no section ends inside it.
            part1.setStyle( styleAt( first, start ) );
            part2.setStyle( styleAt( second, start ) );
            parts.add( new Pair<>( part1, part2 ) );
            start = end.intValue();
        }
        return parts;
    }

    /**
     * The style of the character of the word at the offset.
     */
    private static TextStyle styleAt( WordElement word, int offset )
    {
        // The first section in stored order that ends after the offset holds the character; an
        // offset beyond all sections falls back to the word's own style.
        for( StyledSection section : word.getStyleSections() )
        {
            if( offset < section.getEndOffset() )
            {
                return section.getStyle();
            }
        }
        return word.getStyle();
    }

    /**
     * Compares two matched words.
     * @param first the word of the first document
     * @param second the word of the second document
     * @param breakOnFirstChange true to stop at the first difference
     * @return the differences or null if the words are equal
     */
    public PostCompareResult compareWords( WordElement first, WordElement second, boolean breakOnFirstChange )
    {
        List<AttributeDifference<?>> diffs = null;
        DiffGroup.GroupType type = DiffGroup.GroupType.Modified;
        if( locationTolerance >= 0 )
        {
            Rectangle2D bounds1 = LocationUtils.getNormedBounds( first.getBounds() );
            Rectangle2D bounds2 = LocationUtils.getNormedBounds( second.getBounds() );
            // Only the top left corners of the normalized bounds are compared; with a tolerance of
            // 0.5, x values 10 and 10.5 differ by 0.5, which is not below the tolerance, so the
            // word counts as moved.
            if( Math.abs( bounds1.getMinX() - bounds2.getMinX() ) >= locationTolerance
                || Math.abs( bounds1.getMinY() - bounds2.getMinY() ) >= locationTolerance )
            {
                // a moved word is a replacement
                type = DiffGroup.GroupType.Replaced;
                diffs = addDiff( diffs, new TextLocationDiff( first.getBounds(), second.getBounds() ) );
                if( breakOnFirstChange )
                {
                    return new PostCompareResult( diffs, type );
                }
            }
        }
        // Style differences go into the same list, and a moved word keeps the type Replaced even
        // if its style changed too.
        diffs = compareStyles( first.getStyle(), second.getStyle(), diffs, breakOnFirstChange );
        // null tells the caller that the words are equal in every compared aspect.
        return diffs != null ? new PostCompareResult( diffs, type ) : null;
    }

    /**
     * Compares the styles that the profile selects.
     */
    private List<AttributeDifference<?>> compareStyles( TextStyle style1, TextStyle style2, List<AttributeDifference<?>> diffs, boolean breakOnFirstChange )
    {
        // A font difference is only reported if both the family name and the font name differ; the
        // diff carries the family names.
        if( styles.contains( TextStyleType.FONT ) && !style1.getFont().getFamilyName().equals( style2.getFont().getFamilyName() )
            && !style1.getFont().getFontName().equals( style2.getFont().getFontName() ) )
        {
            diffs = addDiff( diffs, new FontFamilyDiff( style1.getFont().getFamilyName(), style2.getFont().getFamilyName() ) );
            if( breakOnFirstChange )
            {
                return diffs;
            }
        }
        // bold and italic come from the font, underline and the like from the text style
        int fontStyle1 = style1.getStyle() | style1.getFont().getStyle();
        int fontStyle2 = style2.getStyle() | style2.getFont().getStyle();
        if( styles.contains( TextStyleType.STYLES ) && fontStyle1 != fontStyle2 )
        {
            diffs = addDiff( diffs, new FontStyleDiff( fontStyle1, fontStyle2 ) );
            if( breakOnFirstChange )
            {
                return diffs;
            }
        }
        if( styles.contains( TextStyleType.SIZE ) )
        {
            // relative difference, e.g. 10 and 11 give 1/11
            double max = Math.max( style1.getFontSize(), style2.getFontSize() );
            // The max > 0 test avoids a division by zero when both sizes are 0, which counts as
            // equal. With sizes 10 and 11 the ratio is 1/11, about 0.091, so a tolerance of 0.1
            // accepts it and 0.05 reports it.
            if( max > 0 && Math.abs( style1.getFontSize() - style2.getFontSize() ) / max > sizeTolerance )
            {
                diffs = addDiff( diffs, new FontSizeDiff( style1.getFontSize(), style2.getFontSize() ) );
                if( breakOnFirstChange )
                {
                    return diffs;
                }
            }
        }
        if( styles.contains( TextStyleType.COLOR ) )
        {
            if( paintComparator == null )
            {
                paintComparator = new PaintComparator( config );
            }
            // At most one color difference is reported: the stroke paints are only compared when
            // the fill paints are equal. No break check follows since color is the last aspect.
            if( !paintComparator.isEqual( style1.getFillPaint(), style2.getFillPaint() ) )
            {
                diffs = addDiff( diffs, new FontColorDiff( style1.getFillPaint(), style2.getFillPaint() ) );
            }
            else if( !paintComparator.isEqual( style1.getStrokePaint(), style2.getStrokePaint() ) )
            {
                diffs = addDiff( diffs, new FontColorDiff( style1.getStrokePaint(), style2.getStrokePaint() ) );
            }
        }
        return diffs;
    }
}
