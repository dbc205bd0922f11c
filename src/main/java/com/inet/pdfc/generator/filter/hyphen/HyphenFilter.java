/*
 * Joins a word that ends in a hyphen at the end of a line with the word that starts the next line,
 * for each page passed to sortOrFilterPage. Each pair of adjacent WordElements is tested with
 * isHyphenated. On a match the first word is rewritten in place to the joined text, the second
 * word's bounds are stored as an additional area that starts after the kept letters, and the
 * second word is left out of the result. The profile plays no part.
 */
package com.inet.pdfc.generator.filter.hyphen;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.PostCompareMerger;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the parts of words that are hyphenated at the end of a line, so that "exam-" and "ple" on the next line are
 * compared as "example". The second part becomes an additional area of the first.
 */
@InternalApi
public class HyphenFilter extends SortFilterBase
{
    /**
     * Create the filter.
     */
    public HyphenFilter()
    {
        super( "HYPHEN" );
    }

    @Override
    public ISortFilter setProfile( IProfile profile )
    {
        // There is no setting to read, so the same instance is returned.
        return this;
    }

    @Override
    public void reInit( IProfile profile )
    {
        // nothing to set up
    }

    @Override
    public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> elements, boolean first, List<CompareDiffGroup> diffGroups )
    {
        List<DrawableElement> result = new ArrayList<>( elements.size() );
        for( int i = 0; i < elements.size(); i++ )
        {
            DrawableElement element = elements.get( i );
            // Only elements that are next to each other in the list are checked, so a hyphenated
            // word followed by a non-word element stays as it is.
            if( i + 1 < elements.size() && element instanceof WordElement && elements.get( i + 1 ) instanceof WordElement )
            {
                WordElement word = (WordElement)element;
                WordElement next = (WordElement)elements.get( i + 1 );
                if( isHyphenated( word, next ) )
                {
                    String text = word.getCompareWord();
                    // The trailing dash is cut off. Example: "exam-" and "ple" give start "exam"
                    // and the word "example", with the additional area starting at character
                    // offset 4.
                    String start = text.substring( 0, text.length() - 1 );
                    word.setWord( start + next.getCompareWord(), true );
                    word.setAdditionalBounds( new AdditionalBoundsInfo( next.getBounds(), start.length() ) );
                    result.add( word );
                    // Skips the second word, so it is neither added nor tested as the start of
                    // another pair.
                    i++;
                    continue;
                }
            }
            result.add( element );
        }
        return result;
    }

    /**
     * Whether the word ends with a hyphen after a letter at the end of a line and the next word continues it in lower
     * case at the start of the next line.
     */
    private static boolean isHyphenated( WordElement word, WordElement next )
    {
        String text = word.getCompareWord();
        String nextText = next.getCompareWord();
        // A word that already has additional bounds is never joined again. At least two characters
        // are needed to check the letter in front of the dash.
        if( text.length() < 2 || nextText.isEmpty() || word.hasAdditionalBounds() || next.hasAdditionalBounds()
            || !PostCompareMerger.isDashChar( text.charAt( text.length() - 1 ) ) || !Character.isLetter( text.charAt( text.length() - 2 ) )
            || !Character.isLowerCase( nextText.charAt( 0 ) ) )
        {
            return false;
        }
        Rectangle2D bounds = LocationUtils.getNormedBounds( word.getBounds() );
        Rectangle2D nextBounds = LocationUtils.getNormedBounds( next.getBounds() );
        // the next word is below the word and begins to its left
        return nextBounds.getCenterY() > bounds.getMaxY() && nextBounds.getMinX() < bounds.getMinX();
    }
}
