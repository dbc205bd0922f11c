package com.inet.pdfc.generator.filter.bidi;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.shared.bidi.BidiString;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * {@link SortFilterBase} which sorts words and text elements based on their text direction.
 * Checks if a page is RTL page or LTR page and put the covered words to the correct positions by their textflow.
 * RTL pages are read from right to left and LTR pages are read from left to right.
 */
@InternalApi
public class BidiSortFilter extends SortFilterBase
{
	public static final String FILTER_NAME = "BIDI";

	/**
	 * Creates a new instance
	 */
	public BidiSortFilter()
	{
		super( FILTER_NAME );
	}

	@Override
	public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> pageElements, boolean first,
													@Nullable List<CompareDiffGroup> diffGroups )
	{
		// The pair's second value is summed from BidiString.getNumberOfRightChar, so this is the
		// right-to-left character count of the whole page, children of Page and Paragraph elements
		// included.
		Pair<Integer> directions = countDirections( pageElements );
		int rightCharacters = directions.get( false );
		// A page without any right-to-left character is returned as the same list, neither sorted
		// nor grouped into TextLine elements.
		if( rightCharacters == 0 )
		{
			return pageElements;
		}
		// On a tie between both counts the page is treated as left-to-right.
		boolean isRTLPage = rightCharacters > directions.get( true );
		if( isRTLPage )
		{
			PDFCCore.LOGGER_CORE.debug( "Page " + pageNr + " is RTL Page for " + (first ? "first" : "second") + " document" );
		}
		return sortElements( pageElements, pageNr, isRTLPage );
	}

	private List<DrawableElement> sortElements( List<DrawableElement> pageElements, int pageNr, boolean isRTLPage )
	{
		List<DrawableElement> result = new ArrayList<>();
		List<DrawableElement> lineElements = new ArrayList<>();
		// Double.MIN_VALUE is the smallest positive double, so the first element normally starts a
		// new line.
		double lineY = Double.MIN_VALUE;
		for( DrawableElement de : pageElements )
		{
			if( de.getType() == ElementType.Page || de.getType() == ElementType.Paragraph )
			{
				// Children are sorted recursively, and the container is rebuilt with the sorted
				// children under its old type, bounds, page index and ID.
				List<DrawableElement> list = sortElements( ((StructureElement)de).getChildren(), pageNr, isRTLPage );
				de = new StructureElement( de.getType(), de.getBounds(), list, de.getPageIndex(), de.getElementID() );
			}
			// A line is a run of consecutive elements with exactly equal Y. Elements with the same
			// Y that are separated by another Y end up in different lines, so input order matters.
			if( de.getY() != lineY )
			{
				if( !lineElements.isEmpty() )
				{
					// was a full line, sort it
					result.addAll( sortSingleLine( lineElements, pageNr, isRTLPage ) );
					lineElements.clear();
				}
				lineY = de.getY();
			}
			lineElements.add( de );
		}
		if( !lineElements.isEmpty() )
		{
			result.addAll( sortSingleLine( lineElements, pageNr, isRTLPage ) );
		}
		return result;
	}

	/**
	 * Returns the count of left-to-right characters and right-to-left characters.
	 *
	 * @param de the specific elements to be checked
	 * @return a pair with the count of left-to-right characters as first value and the count of right-to-left characters as second value
	 */
	private Pair<Integer> countDirections( List<DrawableElement> de )
	{
		// Each element's label is passed to both BidiString counters. The pair is built as
		// (countRight, countLeft), and the recursive call reads it back through get(true) and
		// get(false) in the same order.
		int countRight = 0;
		int countLeft = 0;
		for( DrawableElement d : de )
		{
			if( d.getType() == ElementType.Page || d.getType() == ElementType.Paragraph )
			{
				Pair<Integer> pair = countDirections( ((StructureElement)d).getChildren() );
				countRight += pair.get( true );
				countLeft += pair.get( false );
			}
			else if( d.getType() == ElementType.Text || d.getType() == ElementType.TextWord )
			{
				String label = d.getLabel();
				countRight += BidiString.getNumberOfLeftChar( label );
				countLeft += BidiString.getNumberOfRightChar( label );
			}
		}
		return new Pair<>( countRight, countLeft );
	}

	/**
	 * Sorts a single line, which is inside the given {@code line}, in place.
	 * The reading direction is given by {@code isRTL}.
	 * 
	 * @param line the list of elements containing a single line to be sorted
	 * @param isRTL if the current page is probable a right-to-left page
	 */
	public void sortLine( List<DrawableElement> line, boolean isRTL )
	{
		// An empty line falls back to page index 0.
		List<DrawableElement> list = new ArrayList<>( sortSingleLine( line, line.isEmpty() ? 0 : line.get( 0 ).getPageIndex(), isRTL ) );
		line.clear();
		line.addAll( list );
	}

	/**
	 * Sorts the given list in place by X. Runs of consecutive text elements are then wrapped into
	 * TextLine structure elements, and non-text elements stay single items between them.
	 */
	public List<DrawableElement> sortSingleLine( List<DrawableElement> elements, int pageNr, boolean isRTL )
	{
		// grouping by index ranges between non-text elements is disabled
		boolean groupByIndexRanges = false;
		boolean hasRightToLeftChars = false;
		// if we have an RTL page, sort in the reverse order
		if( isRTL )
		{
			// Right-to-left line: descending X, so the rightmost element comes first.
			elements.sort( ( e1, e2 ) -> Double.compare( e2.getX(), e1.getX() ) );
			hasRightToLeftChars = true;
		}
		else
		{
			// The line is using LTR, now check if there are some RTL words
			elements.sort( Comparator.comparingDouble( DrawableElement::getX ) );
			hasRightToLeftChars = false;
			int swapStartIndex = -1, swapEndIndex = -1;
			for( int i = 0; i < elements.size(); i++ )
			{
				DrawableElement de = elements.get( i );
				if( de.getType() == ElementType.Text || de.getType() == ElementType.TextWord )
				{
					// The flag is set for every text element, with or without right-to-left
					// characters. In LTR mode it therefore means "line contains text".
					hasRightToLeftChars = true;
					// find all elements of word and swap them
					if( BidiString.hasRightToLeftChars( de.getLabel() ) )
					{
						// store and swap word, because the word is RTL using
						if( swapStartIndex == -1 )
						{
							swapStartIndex = i;
						}
						swapEndIndex = i;
					}
					else if( swapStartIndex != -1 )
					{
						// the run of RTL words has ended, reverse their order
						swapElements( swapStartIndex, swapEndIndex, elements );
						// reset the indexes
						swapStartIndex = -1;
						swapEndIndex = -1;
					}
				}
			}
			// last running word, if we need to swap it
			if( swapStartIndex != -1 )
			{
				// reverse the order of the RTL words
				swapElements( swapStartIndex, swapEndIndex, elements );
			}
		}
		// Returns the same list instance that was sorted in place.
		if( !hasRightToLeftChars )
		{
			// no text elements in the line, nothing to group
			return elements;
		}

		if( groupByIndexRanges )
		{
			// join runs of text elements between non-text elements into text lines
			int startIndex = 0;
			List<DrawableElement> result = new ArrayList<>( elements.size() / 2 );
			for( int i = 0; i < elements.size(); i++ )
			{
				DrawableElement de = elements.get( i );
				if( de.getType() != ElementType.Text && de.getType() != ElementType.TextWord )
				{
					if( i - startIndex > 0 )
					{
						if( i - startIndex == 1 )
						{
							result.add( elements.get( startIndex ) );
						}
						else
						{
							List<DrawableElement> lineList = new ArrayList<>( elements.subList( startIndex, i ) );
							Rectangle2D lineBounds = LocationUtils.getJoinedBounds( lineList );
							result.add( new StructureElement( ElementType.TextLine, lineBounds, lineList, pageNr, de.getElementID().getDescendant() ) );
						}
					}
					startIndex = i + 1;
				}
			}
			if( result.size() - startIndex > 0 )
			{
				if( result.size() - startIndex == 1 )
				{
					result.add( elements.get( startIndex ) );
				}
				else
				{
					List<DrawableElement> lineList = new ArrayList<>( elements.subList( startIndex, result.size() ) );
					Rectangle2D lineBounds = LocationUtils.getJoinedBounds( lineList );
					result.add( new StructureElement( ElementType.TextLine, lineBounds, lineList, pageNr,
														elements.get( startIndex ).getElementID().getDescendant() ) );
				}
			}
			return result;
		}

		List<DrawableElement> result = new ArrayList<>();
		List<DrawableElement> lineList = new ArrayList<>();
		for( DrawableElement de : elements )
		{
			if( de.getType() == ElementType.Text || de.getType() == ElementType.TextWord )
			{
				lineList.add( de );
			}
			else
			{
				if( lineList.isEmpty() )
				{
					result.add( de );
				}
				else
				{
					// Even a single text element is wrapped in a TextLine. Its ID is a descendant
					// of the first element's ID.
					result.add( new StructureElement( ElementType.TextLine, LocationUtils.getJoinedBounds( lineList ),
														new ArrayList<>( lineList ), pageNr, lineList.get( 0 ).getElementID().getDescendant() ) );
					result.add( de );
					lineList = new ArrayList<>();
				}
			}
		}
		if( !lineList.isEmpty() )
		{
			result.add( new StructureElement( ElementType.TextLine, LocationUtils.getJoinedBounds( lineList ), new ArrayList<>( lineList ), pageNr,
												lineList.get( 0 ).getElementID().getDescendant() ) );
		}
		return result;
	}

	/**
	 * Reverses the order of the words between the given indexes, swapping from the outer words to the inner words.
	 * Runs recursively until the indexes meet.
	 * <p>
	 * Example:
	 * <pre>
	 * Start - index: 1, endIndex: 3
	 * {'I', 'word1', 'word2', 'word3', 'You'}
	 * 
	 * End:  {'I', 'word3', 'word2', 'word1', 'You'}
	 * </pre>
	 */
	public static void swapElements( int startIndex, int endIndex, List<DrawableElement> list )
	{
		// Stops when the indexes meet or cross. Recursion depth is about half the range length.
		if( startIndex >= endIndex )
		{
			return;
		}
		DrawableElement tmp = list.get( startIndex );
		list.set( startIndex, list.get( endIndex ) );
		list.set( endIndex, tmp );
		swapElements( ++startIndex, --endIndex, list );
	}

	/**
	 * Mirrors the words between startIndex and endIndex inside their span, keeping their widths
	 * and gaps. Every element in the range must be a WordElement.
	 */
	public static void swapElementsBounds( int startIndex, int endIndex, List<DrawableElement> list, double offset )
	{
		if( startIndex > endIndex )
		{
			return;
		}

		double leftestXWord = Double.MAX_VALUE;
		double lineMaxWidth = 0.0;
		// One gap slot per neighbouring pair. A single-word range gets an empty array.
		double[] offsets = new double[endIndex - startIndex];

		for( int i = startIndex; i <= endIndex; i++ )
		{
			double distanceToLeft = list.get( i ).getX();
			if( leftestXWord > distanceToLeft )
			{
				leftestXWord = distanceToLeft;
			}
		}

		// calculate and store the offsets between words and calculate the max-width from the Line
		for( int i = startIndex; i < endIndex; i++ )
		{
			DrawableElement curWord = list.get( i );
			DrawableElement rightWord = list.get( i + 1 );
			// Example: word A at x=10, width 20, and word B at x=40, width 10. The gap is 40-10-20
			// = 10, and lineMaxWidth is 30.
			offsets[i - startIndex] = rightWord.getX() - curWord.getX() - curWord.getBounds().getWidth();
			lineMaxWidth += offsets[i - startIndex] + curWord.getBounds().getWidth();
		}

		// the right end of the words, moved by the given offset
		double maxXToLeft = leftestXWord + (lineMaxWidth + (list.get( endIndex ).getBounds().getWidth())) - offset;

		// change words positions as from the right are
		for( int i = startIndex; i <= endIndex; i++ )
		{
			DrawableElement currentWord = list.get( i );
			Rectangle2D bounds = currentWord.getBounds();
			// step back by the width of the word to get its new X position
			maxXToLeft -= bounds.getWidth();
			// now set the position as new bounds
			((WordElement)currentWord).setBounds( new Rectangle2D.Double( maxXToLeft, bounds.getY(), bounds.getWidth(), bounds.getHeight() ) );
			((WordElement)currentWord).setStartPointX( new Point2D.Double( maxXToLeft, bounds.getMaxY() ) );
			// set the offset and increase it for the next word
			if( i - startIndex < offsets.length )
			{
				maxXToLeft -= offsets[i - startIndex];
			}
		}
	}
}
