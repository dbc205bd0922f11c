package com.inet.pdfc.filter.headerfooter;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Locates potential header and footer areas in a list of drawable elements by analyzing their
 * appearance.
 */
public class HeaderFooterFinder
{

  /**
   * Learned line height per font. It persists across calls on this instance, so a later call can
   * use a height learned earlier even when its own text gives no estimate. Results therefore
   * depend on call order.
   */
  private Map<FontKey, Double> fontLineHeights = new HashMap<>();

  /**
   * Represents a single text line consisting of multiple words.
   */
  private static class TextLine
  {

    private List<WordElement> words = new ArrayList<>();

    private TextStyle style = null;

    private Rectangle2D bounds = null;

    public TextLine( WordElement firstWord )
    {
      words.add( firstWord );
      // The first word's style sets the join and below thresholds for the whole line. Words with
      // the same FontKey can still differ in other style attributes.
      this.style = firstWord.getStyle();
    }

    public void addWord( WordElement word )
    {
      words.add( word );
      // Drop the cached bounds so the next getBounds() includes the new word.
      bounds = null;
    }

    public String toString()
    {
      return words.stream().map( WordElement::getLabel ).collect( Collectors.joining( ", " ) );
    }

    /**
     * @return the current bounds of this text line.
     */
    public Rectangle2D getBounds()
    {
      if( bounds == null )
      {
        bounds = LocationUtils.getJoinedBounds( words );
      }
      return bounds;
    }

    /**
     * Tells whether this text line can include a subsequent word element.
     *
     * @param candidate the element to be added
     * @return true if the candidate can be added to this text line.
     */
    public boolean canJoinWith( WordElement candidate )
    {
      WordElement lastWord = words.get( words.size() - 1 );
      // The gap tolerance is three times the minimum scaled white space, e.g. 2.0 gives 6.0. Only
      // the last word is compared, so a candidate must continue the line's right end.
      return TextModuleUtils.canJoinOnOneWord( style.getMinimumScaledWhiteSpaceSize() * 3.0, lastWord.getEndPoint(), candidate.getStartPoint() );
    }

    /**
     * Tells whether this text line overlaps horizontally with another text line.
     *
     * @param other the other text line to test against
     * @return true if this and the other text line overlap horizontally.
     */
    public boolean overlapsHorizontally( TextLine other )
    {
      Rectangle2D thisBounds = this.getBounds();
      Rectangle2D otherBounds = other.getBounds();
      double thisLeft = thisBounds.getMinX();
      double thisRight = thisBounds.getMaxX();
      double otherLeft = otherBounds.getMinX();
      double otherRight = otherBounds.getMaxX();
      // The comparisons are strict, so lines that merely touch at an edge do not overlap.
      return otherRight > thisLeft && otherLeft < thisRight;
    }

    /**
     * Tells whether the other text line starts less than six text heights below the top of this
     * text line.
     *
     * @param other the other text line to check
     * @return true if the other line starts within this margin.
     */
    public boolean isBelow( TextLine other )
    {
      Rectangle2D bounds = this.getBounds();
      // Only the upper limit is checked, so a line above this one also passes. Example: a top at
      // 100 with text height 10 accepts any other top below 160.
      return other.getBounds().getY() < bounds.getY() + style.getTextHeight() * 6.0;
    }
  }

  /**
   * Finds text areas that could be a "header" or "footer": areas of lines with the same font whose
   * distances are multiples of the line height learned for that font.
   *
   * @param ele the elements to check
   * @return a list of header or footer areas found in the given elements.
   */
  public List<Rectangle2D> findHeaderFooterAreas( List<DrawableElement> ele )
  {
    List<Rectangle2D> result = new ArrayList<>();

    // scan all text elements and group them according to their font name and size
    Map<FontKey, List<WordElement>> wordsByFont = new HashMap<>();
    collectWordsByStyle( ele, wordsByFont );

    // process each list of text elements separately
    for( Map.Entry<FontKey, List<WordElement>> entry : wordsByFont.entrySet() )
    {

      // group the text elements into lines
      List<TextLine> lines = groupIntoLines( entry.getValue() );

      // now, try to learn the line height of the given font
      double lineHeight = estimateLineHeight( lines );
      // A non-positive value means no estimate for this call; a previously learned height is still
      // used below.
      if( lineHeight > 0.0 )
      {

        // succeeded, check if there was a prior line height for this font
        Double priorLineHeight = fontLineHeights.get( entry.getKey() );
        if( priorLineHeight != null )
        {

          // yes, we have a prior height, check if we don't have the expected one now
          if( Math.abs( priorLineHeight - lineHeight ) > 0.05 )
          {

            // we have an inconsistent line height, log that and store the new line height
            if( PDFCCore.LOGGER_COMPARE.isDebug() )
            {
              PDFCCore.LOGGER_COMPARE.debug( "Inconsistent line height detected for font '" + entry.getKey().fontName + "': " + priorLineHeight + " -> " + lineHeight );
            }

          } else
          {

            // we have the same line height as previously, build the average
            lineHeight = (priorLineHeight + lineHeight) / 2;
          }
        }

        // store the line height for the font (multiple times for the same font is allowed)
        fontLineHeights.put( entry.getKey(), lineHeight );
      }

      // if we have no line height or only two lines, we cannot calculate the header or footer
      Double knownLineHeight = fontLineHeights.get( entry.getKey() );
      // An area needs a start line plus lines reaching at least two line heights further down, so
      // two lines can never form one.
      if( knownLineHeight == null || lines.size() <= 2 )
      {
        continue;
      }

      // finally, consider any area of lines whose distances are multiples of the line height
      // and which spans at least two line heights to be a header or footer candidate
      List<TextLine> remainingLines = new LinkedList<>( lines );
      // Each pass removes the start line and every line merged into its area. Lines skipped as
      // non-multiples remain for later passes.
      while( remainingLines.size() > 2 )
      {

        // take the first remaining line as start
        ListIterator<TextLine> iter = remainingLines.listIterator();
        TextLine start = iter.next();
        iter.remove();

        // determine the base and all the boundaries
        Rectangle2D currentBounds = start.getBounds().getBounds2D();
        // All distances are measured from the start line's baseline, not from the last merged
        // line.
        double currentBase = currentBounds.getMaxY();

        // build the union of all detected lines
        int maxDist = 0;
        if( iter.nextIndex() == remainingLines.size() )
        {
          break;
        }
        while( iter.hasNext() )
        {

          // get all the data from the next line
          TextLine next = iter.next();
          Rectangle2D nextBounds = next.getBounds();

          // determine the distance between this and the last line in factors
          double nextBase = nextBounds.getMaxY();
          // Example: height 12 and start baseline 100; a line at 112 gives 1.0, at 124 gives 2.0.
          // A line on the same baseline gives 0 and is merged without raising maxDist.
          double dist = (nextBase - currentBase) / knownLineHeight;
          // The next line may lie at most one line height (plus 0.05) beyond the furthest merged
          // one. With maxDist 0, a first line at 2.0 already ends the area.
          if( dist > maxDist + 1 + 0.05 )
          {

            // the gap is too large, keep the area if it spans at least two line heights
            if( maxDist >= 2 )
            {
              result.add( currentBounds );
            }

            // break the inner while loop
            break;

          } else if( Math.abs( dist - (int)Math.round( dist ) ) < 0.05 )
          {

            // the distance is (approximately) a multiple, update data
            maxDist = Math.max( maxDist, (int)Math.round( dist ) );
            // Only lines within 0.05 of a whole multiple reach this point; the others stay in the
            // list as later start candidates.
            Rectangle2D.union( currentBounds, nextBounds, currentBounds );
            iter.remove();
          }
        }

        // keep the area if it spans at least two line heights
        if( maxDist >= 2 )
        {
          // maxDist >= 2 means the area reaches at least two line heights below the start
          // baseline.
          result.add( currentBounds );
        }
      }
    }
    return result;
  }

  /**
   * This method gathers all WordElement instances by the font name and size into a map of font key
   * (name, size) into a list of all word elements with this name and size. It recurses into any
   * structure elements.
   *
   * @param elements the list of elements to scan
   * @param wordsByStyle the map into which the words are collected
   */
  private void collectWordsByStyle( List<DrawableElement> elements, Map<FontKey, List<WordElement>> wordsByStyle )
  {
    for( PagedElement element : elements )
    {

      // check if we have a structure element, in this case recurse
      if( element instanceof StructureElement )
      {
        // Children are scanned before the type check, so words at any nesting depth land in the
        // same map.
        List<DrawableElement> children = ((StructureElement)element).getChildren();
        collectWordsByStyle( children, wordsByStyle );
      }

      // if we don't have a word element, we'll skip this element
      if( !(element instanceof WordElement) )
      {
        continue;
      }

      // we have a word element, get the style and initialize the style map if needed
      WordElement we = (WordElement)element;
      // Only font name and size form the key; other style attributes do not split the groups.
      FontKey key = new FontKey( we.getStyle() );

      // get the list of elements having the same style
      List<WordElement> wel = wordsByStyle.get( key );
      if( wel == null )
      {
        wel = new ArrayList<>();
        wordsByStyle.put( key, wel );
      }

      // add the current word element to the list
      wel.add( we );
    }
  }

  /**
   * Estimates the most abundant vertical distance between consecutive lines.
   *
   * @param lines the lines used to estimate the line height
   * @return the most abundant vertical distance, -1.0 if the distance cannot be determined reliably.
   */
  private double estimateLineHeight( List<TextLine> lines )
  {
    // get the distance of all lines from their preceding lines
    List<Double> distances = new ArrayList<>();
    // Work on a copy so removing chained lines leaves the caller's list intact.
    List<TextLine> remainingLines = new LinkedList<>( lines );

    while( !remainingLines.isEmpty() )
    {
      TextLine previous = null;

      // gather all the text lines underneath the first one in the list
      Iterator<TextLine> iter = remainingLines.iterator();
      // Each pass starts a vertical chain at the first remaining line and follows horizontally
      // overlapping lines downward. The break assumes top-to-bottom order. Every pass removes at
      // least its first line, so the outer loop ends.
      while( iter.hasNext() )
      {

        TextLine next = iter.next();
        if( previous == null )
        {
          // this is the first element, note and remove it
          iter.remove();

        } else if( !previous.isBelow( next ) )
        {
          // the element is too far below the previous line
          break;

        } else if( !previous.overlapsHorizontally( next ) )
        {
          // the element does not overlap horizontally, skip it
          continue;

        } else
        {
          // add the distance of the current line to the previous line
          double dist = next.getBounds().getY() - previous.getBounds().getY();
          // Lines with the same top give no sample but still leave the list and become the new
          // previous line.
          if( dist > 0 )
          {
            distances.add( dist );
          }
          iter.remove();
        }
        previous = next;
      }
    }

    // check if we have enough samples, if not, we cannot determine the line height reliably
    if( distances.size() < 3 )
    {
      // With fewer than three samples the caller falls back on any stored height for the font.
      return -1.0;
    }

    // cluster any nearly similar distances together
    List<LocationGroup<Double>> clusters = new LocationClusterer<>( Double::doubleValue ).cluster( distances, 1 );
    // Largest cluster first; Collections.sort is stable, so ties keep the clusterer's order.
    Collections.sort( clusters, (a, b) -> b.elementCount() - a.elementCount() );
    LocationGroup<Double> top = clusters.get( 0 );

    // accept the top score if it has at least three elements
    return top.elementCount() >= 3 ? top.doubleValue() : -1.0;
  }

  /**
   * A small class that represents the name of a font and its size. Elements with the same name and
   * size can likely be grouped into same line.
   */
  private static class FontKey
  {

    private String fontName;

    private float fontSize;

    /**
     * Creates a font key for a given text style.
     *
     * @param style the style to create the key for
     */
    public FontKey( TextStyle style )
    {
      fontName = style.getFont().getFontName();
      fontSize = style.getFontSize();
    }

    @Override
    public boolean equals( Object obj )
    {
      if( !(obj instanceof FontKey) )
      {
        return false;
      }

      FontKey other = (FontKey)obj;
      return Math.abs( fontSize - other.fontSize ) < 0.01 && fontName.equals( other.fontName );
    }

    @Override
    public int hashCode()
    {
      return fontName.hashCode();
    }

    @Override
    public String toString()
    {
      return fontName + ", " + fontSize + "pt";
    }
  }

  /**
   * Groups all elements with the same style and the same line into a list.
   *
   * @param elements the elements to group
   * @return a list of text lines.
   */
  private List<TextLine> groupIntoLines( List<WordElement> elements )
  {
    // sort all the elements so that the one most upper left is first
    // and all one line elements are following
    ElementSorter.alignAndSort( elements, 0.01, true );

    // now incrementally collect the elements so that the list contains all the
    // elements in this one line
    List<TextLine> result = new ArrayList<>();
    TextLine last = null;
    // A word is tested only against the most recent line. Once a word fails to join, a new line
    // starts and earlier lines get no more words. Empty input gives an empty list.
    for( WordElement elem : elements )
    {
      if( last == null )
      {
        // start the first text line with the current element
        last = new TextLine( elem );
        result.add( last );

      } else if( last.canJoinWith( elem ) )
      {
        // the element can be added to the text line, try with the next one
        last.addWord( elem );

      } else
      {
        // restart with a new last element
        last = new TextLine( elem );
        result.add( last );
      }
    }
    return result;
  }
}
