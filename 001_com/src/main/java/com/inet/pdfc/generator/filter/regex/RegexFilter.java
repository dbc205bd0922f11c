package com.inet.pdfc.generator.filter.regex;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.AbstractPageFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.text.PdfWord;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.DrawableElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Filter, which can remove text elements based on regular expressions.
 *
 */
public class RegexFilter extends AbstractPageFilter
{

  /**
   * Marker to escape linebreaks within the pattern String.
   */
  public static final String LINE_BREAK_MARKER = "[[CR]]";

  private List<Pattern> patterns = null;

  private HighlightStore highlightData = new HighlightStore();

  private double textAlignRatio;

  /**
   * @param configuration containing the regular expressions which matched text
   *          should be removed.
   */
  public RegexFilter( IConfiguration configuration )
  {
    textAlignRatio = configuration.getDouble( PDFCProperty.TEXT_ALIGN_RATIO );

    // patterns stays null when no pattern is active and compiled, which lets filter return the
    // elements unchanged.
    List<FilterPattern> filterPatterns = parsePatterns( configuration );
    if( filterPatterns != null )
    {
      patterns = new ArrayList<Pattern>();
      for( FilterPattern pattern : filterPatterns )
      {
        if( pattern.isActive() && pattern.getPattern() != null )
        {
          patterns.add( pattern.getPattern() );
        }
      }

      if( patterns.size() == 0 )
      {
        patterns = null;
      }
    }
  }

  /**
   * Parst eine Liste von FilterPattern aus einer Configuration.
   *
   * @param configuration Configuration Config
   * @return List<FilterPattern> Liste von FilterPattern, leer wenn keine
   *         Filter vorhanden sind.
   */
  public static List<FilterPattern> parsePatterns( IConfiguration configuration )
  {
    List<FilterPattern> patterns = new ArrayList<FilterPattern>();
    String patternString = configuration.getString( PDFCProperty.FILTER_PATTERNS );
    if( patternString != null )
    {
      // One pattern per line, with blank lines skipped. The marker is turned back into a line
      // break only after the split, so a pattern can hold line breaks. toString writes the marker
      // back.
      for( String pattern : patternString.split( "\n" ) )
      {
        if( pattern.trim().length() > 0 )
        {
          patterns.add( new FilterPattern( pattern.replace( LINE_BREAK_MARKER, "\n" ) ) );
        }
      }
    }
    return patterns;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPageElements( int pageIndex, Dimension pageSize, List<DrawableElement> primaryElements, boolean primary )
  {
    //nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<DrawableElement> filter( int pageIndex, List<DrawableElement> elements, boolean primary,
                                       List<DiffGroupImpl> diffGroups )
  {
    if( patterns == null || patterns.size() == 0 )
    {
      return elements;
    }

    FilterContent content = buildContent( elements );

    List<Range2> ranges = null;
    for( Pattern pattern : patterns )
    {
      Matcher matcher = pattern.matcher( content.getContent() );
      while( matcher.find() )
      {
        // Without groups the whole match is removed; with groups only the text of the groups is
        // removed, and groups that did not take part (start -1) are skipped.
        if( matcher.groupCount() == 0 )
        {
          ranges = mergeRanges( ranges, new Range2( matcher.start(), matcher.end() ) );
        }
        else
        {
          for( int i = 1; i <= matcher.groupCount(); i++ )
          {
            if( matcher.start( i ) >= 0 )
            {
              ranges = mergeRanges( ranges, new Range2( matcher.start( i ), matcher.end( i ) ) );
            }
          }
        }
      }
    }

    if( ranges == null )
    {
      return elements;
    }

    // Ranges are sorted by start and never overlap, and words run in content order, so one forward
    // pass over both is enough. The current range advances once a word starts at or after its end,
    // or after a run of overlapping words has ended.
    int r = 0;
    Range2 range = ranges.get( r );
    boolean found = false;
    List<PdfWord> deletedWords = new ArrayList<PdfWord>();
    for( MatchedWord word : content.getWords() )
    {
      // Ranges that end before this word starts can overlap no later word.
      while( range.getTo() <= word.getStart() && r < ranges.size() - 1 )
      {
        r++;
        range = ranges.get( r );
        found = false;
      }
      if( range.overlaps( word ) )
      {
        found = true;
        deletedWords.add( word.getTextElement() );
      }
      else if( found )
      {
        // The last range has been passed, so no later word can match.
        if( r == ranges.size() - 1 )
        {
          break;
        }
        else
        {
          // Skip ranges that end before this word ends, so the word is tested against the first
          // range that could still reach it.
          while( range.getTo() < word.getEnd() && r < ranges.size() - 1 )
          {
            r++;
            range = ranges.get( r );
          }
        }

        found = false;
        if( range.overlaps( word ) )
        {
          found = true;
          deletedWords.add( word.getTextElement() );
        }
      }
    }
    int deleteI = 0;
    if( deletedWords.size() > 0 )
    {
      PdfWord deleteWord = deletedWords.get( deleteI++ );

      List<DrawableElement> filteredElements = new ArrayList<DrawableElement>( elements.size() - deletedWords.size() );
      // Deleted words were collected in the same order as they appear in elements, so only the
      // next expected word is compared, by identity.
      for( DrawableElement e : elements )
      {
        if( e == deleteWord )
        {
          // delete
          highlightData.addHighlight( deleteWord, pageIndex, primary );
          if( deleteI < deletedWords.size() )
          {
            deleteWord = deletedWords.get( deleteI++ );
          }
          else
          {
            deleteWord = null;
          }
        }
        else
        {
          filteredElements.add( e );
        }
      }
      return filteredElements;
    }

    return elements;
  }

  /**
   * Keeps the list sorted by start and free of overlaps. Ranges that touch are joined too: [2,5)
   * and [8,10) plus [4,9) become [2,10), and [0,3) plus [3,5) become [0,5). newRange is changed in
   * place as it absorbs ranges.
   */
  private List<Range2> mergeRanges( List<Range2> rangeList, Range2 newRange )
  {
    List<Range2> mergedRanges = new ArrayList<Range2>( rangeList != null ? rangeList.size() + 1 : 1 );
    if( rangeList != null )
    {
      for( Range2 range : rangeList )
      {
        if( newRange != null && range.getTo() >= newRange.getFrom() )
        {
          // The new range lies wholly before this one, so it is placed here and the rest are
          // copied unchanged.
          if( range.getFrom() > newRange.getTo() )
          {
            mergedRanges.add( newRange );
            newRange = null;
            mergedRanges.add( range );
          }
          else
          {
            // replace merged ranges with new extended merged range
            newRange.setFrom( Math.min( range.getFrom(), newRange.getFrom() ) );
            newRange.setTo( Math.max( range.getTo(), newRange.getTo() ) );
          }
        }
        else
        {
          mergedRanges.add( range );
        }
      }
    }
    if( newRange != null )
    {
      mergedRanges.add( newRange );
    }
    return mergedRanges;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HighlightData getHighlightData()
  {
    return getHighlightData2();
  }

  public HighlightStore getHighlightData2()
  {
    return highlightData;
  }

  /**
   * Erzeugt aus den Inhalten der gegeben {@link PdfWord} Objekte ein
   * {@link FilterContent} Objekt.
   *
   * @param elements3 List<DrawableElement> die Objekte, aus denen der Inhalt
   *          erzeugt werden soll.
   * @return FilterContent Text Content vom Inhalt der Elemente.
   */
  public FilterContent buildContent( List<DrawableElement> elements3 )
  {
    StringBuilder sb = new StringBuilder();
    Point2D currentLoc = new Point2D.Double();
    double lastRotation = 0;
    double lastGutterWidth = 0;
    List<MatchedWord> words = new ArrayList<MatchedWord>();
    for( DrawableElement e : elements3 )
    {
      if( !( e instanceof PdfWord ) )
      {
        continue;
      }
      PdfWord t = (PdfWord)e;

      Rectangle2D bounds = e.getBounds();

      // The font metrics take an int size, so the size is scaled by 20 and the width divided back:
      // a 10.5 pt font is measured at 210.
      double space = t.getStyle().getFont().getMetrics( (int)( t.getStyle().getFontSize() * 20 ) ).charWidth( ' ' ) / 20.0;
      if( space == 0 )
      {
        // Falls back to a quarter of the word height when the font reports no width, for example 3
        // for a height of 12.
        space = bounds.getHeight() / 4.0;
      }
      // The larger space width of the previous and current word is the gap allowed before a space
      // is inserted.
      double textGutterWidth = Math.max( lastGutterWidth, space );
      // A new line starts when the bottom edge moves by more than textAlignRatio times the word
      // height. currentLoc starts at (0,0), but no separator is written before the first word.
      boolean newLine = Math.abs( currentLoc.getY() - bounds.getMaxY() ) > textAlignRatio * Math.abs( bounds.getHeight() );
      boolean newWord;
      if( newLine )
      {
        newWord = false;
      }
      else
      {
        // Fragments on one line with no real gap and the same rotation are joined without a space,
        // so a pattern can match across them.
        newWord = t.getRotation() != lastRotation || Math.abs( currentLoc.getX() - bounds.getX() ) > textGutterWidth;
      }
      if( sb.length() > 0 )
      {
        if( newLine )
        {
          sb.append( '\n' );
        }
        else if( newWord )
        {
          sb.append( ' ' );
        }
      }

      int start = sb.length();
      lastGutterWidth = space;
      lastRotation = t.getRotation();
      sb.append( t.getLabel() );
      // The word covers the half-open offsets [start, end) of the built content.
      words.add( new MatchedWord( t, start, sb.length() ) );
      currentLoc.setLocation( bounds.getMaxX(), bounds.getMaxY() );
    }
    return new FilterContent( sb.toString(), words );
  }

  /**
   * Backend for highlighting filtered contents.
   *
   */
  private static class HighlightStore implements HighlightData
  {
    private Map<Integer, List<Highlight>> primaryHighlights = new HashMap<Integer, List<Highlight>>();

    private Map<Integer, List<Highlight>> secondaryHighlights = new HashMap<Integer, List<Highlight>>();

    private static final Color HIGHLIGHT_COLOR = new Color( 192, 0, 0, 128 );

    /**
     * Adds a highlight to the store.
     *
     * @param drawableElement Element to be highlighted.
     * @param pageNumber Page number, where the element is located.
     * @param primary <code>true</code> if a primary highlight should be added.
     */
    public void addHighlight( DrawableElement drawableElement, int pageNumber, boolean primary )
    {
      Rectangle rect = RectangleUtils.getDrawBounds( drawableElement );
      // The highlight is grown by one pixel on each side around the drawn bounds.
      Highlight hl = new Highlight( rect.x - 1, rect.y - 1, rect.width + 2, rect.height + 2, drawableElement.getType().name(), Highlight.Appearance.FILLED_RECTANGLE, HIGHLIGHT_COLOR );

      Map<Integer, List<Highlight>> map = primary ? primaryHighlights : secondaryHighlights;
      List<Highlight> pageHighlights = map.get( pageNumber );
      if( pageHighlights == null )
      {
        pageHighlights = new ArrayList<Highlight>();
        map.put( pageNumber, pageHighlights );
      }
      pageHighlights.add( hl );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Highlight> getPageHighlights( int page, boolean primary )
    {
      if( primary )
      {
        // Returns null for a page without highlights.
        return primaryHighlights.get( page );
      }
      return secondaryHighlights.get( page );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FilterType getTypeKey()
    {
      return FilterType.REGEXP;
    }
  }

  /**
   * Pattern und Content eines Filters.
   *
   */
  public static class FilterPattern
  {
    private PatternState state;

    private MatchMode mode;

    private Pattern compiledPattern;

    private String text;

    /**
     * new instance
     *
     * @param patternString String Patternstring in der Schreibweise:
     *          (Patternstring)(|(regexp|text))(|(active|inactive))
     */
    public FilterPattern( String patternString )
    {
      // Suffixes are removed from the end, state first and then mode, so "a.b|regexp|inactive"
      // gives text a.b, mode regexp, state inactive. Missing suffixes mean text mode and active.
      patternString = patternString.trim();
      if( patternString.endsWith( "|" + PatternState.inactive.name() ) )
      {
        state = PatternState.inactive;
        patternString = patternString.substring( 0, patternString.length() - PatternState.inactive.name().length() - 1 ).trim();
      }
      else
      {
        if( patternString.endsWith( "|" + PatternState.active.name() ) )
        {
          patternString = patternString.substring( 0, patternString.length() - PatternState.active.name().length() - 1 ).trim();
        }
        state = PatternState.active;
      }
      mode = MatchMode.text;
      if( patternString.endsWith( "|" + MatchMode.text.name() ) )
      {
        patternString = patternString.substring( 0, patternString.length() - MatchMode.text.name().length() - 1 ).trim();
      }
      else if( patternString.endsWith( "|" + MatchMode.regexp.name() ) )
      {
        mode = MatchMode.regexp;
        patternString = patternString.substring( 0, patternString.length() - MatchMode.regexp.name().length() - 1 ).trim();
      }
      if( patternString.length() > 0 )
      {
        text = patternString;
        if( mode == MatchMode.text )
        {
          // Text mode matches the string literally.
          patternString = Pattern.quote( patternString );
        }
        try
        {
          // An invalid regexp is only logged and leaves compiledPattern null, so the constructor
          // of RegexFilter skips it.
          compiledPattern = Pattern.compile( patternString );
        }
        catch( PatternSyntaxException e )
        {
          // invalid pattern
          Logger.getLogger( "RegExFilter" ).warning( "Could not load pattern '" + patternString + "' : " + e.getDescription() + " near index " + e.getIndex() );
        }
      }
      else
      {
        text = "";
        compiledPattern = null;
      }
    }

    /**
     * new instance
     *
     * @param state state of the filter
     * @param mode matchmode of the filter
     * @param text text of the filter
     */
    public FilterPattern( PatternState state, MatchMode mode, String text )
    {
      this.state = state;
      this.mode = mode;
      // Unlike the string constructor, an invalid regexp throws here.
      compiledPattern = Pattern.compile( mode == MatchMode.regexp ? text : Pattern.quote( text ) );
      this.text = text;
    }

    // ------ setter ------

    /**
     * If active the pattern will be used.
     *
     * @param active if the pattern will be used.
     */
    public void setActive( boolean active )
    {
      state = active ? PatternState.active : PatternState.inactive;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode( MatchMode mode )
    {
      this.mode = mode;
    }

    /**
     * @param text the text to set
     * @throws PatternSyntaxException Pattern ist keine gültige Regular Expression.
     */
    public void setText( String text ) throws PatternSyntaxException
    {
      this.text = text;
      try
      {
        compiledPattern = Pattern.compile( mode == MatchMode.regexp ? text : Pattern.quote( text ) );
      }
      catch( PatternSyntaxException e )
      {
        // A failed compile leaves no pattern until a valid text is set.
        compiledPattern = null;
        throw e;
      }
    }

    // ----- getter ------

    /**
     * If the pattern will be used
     *
     * @return if the pattern will be used
     */
    public boolean isActive()
    {
      return state == PatternState.active;
    }

    /**
     * @return the match mode
     */
    public MatchMode getMode()
    {
      return mode;
    }

    /**
     * True if the mode == regexp
     *
     * @return true if the mode == regexp
     */
    public boolean isRegexp()
    {
      return mode == MatchMode.regexp;
    }

    /**
     * Returns the compiled patern if it is valid.
     *
     * @return compiled Pattern or <code>null</code> if the pattern is invalid.
     */
    public Pattern getPattern()
    {
      return compiledPattern;
    }

    /**
     * @return the pattern
     */
    public String getText()
    {
      return text;
    }

    /**
     * Whether the pattern will be used to filter.
     *
     * @return <code>true</code> if the pattern is active, its text is not
     *         empty and it could be compiled.
     */
    public boolean isUsed()
    {
      return state == PatternState.active && text != null && text.length() > 0 && compiledPattern != null;
    }

    @Override
    public String toString()
    {
      String escapedText = text;
      if( escapedText != null )
      {
        escapedText = escapedText.replace( "\n", "[[CR]]" );
      }
      return escapedText + ( mode != null ? "|" + mode : "" ) + ( state != null ? "|" + state : "" );
    }

  }

  /**
   * Used to match a pattern in the extracted content and get the matched text
   * elements.
   *
   */
  public static class MatchedWord
  {
    private PdfWord textElement;

    private int start;

    private int end;

    /**
     * @param textElement {@link PdfWord}
     * @param start int start
     * @param end int end
     */
    public MatchedWord( PdfWord textElement, int start, int end )
    {
      this.textElement = textElement;
      this.start = start;
      this.end = end;
    }

    /**
     * @return the start
     */
    public int getStart()
    {
      return start;
    }

    /**
     * @return the end
     */
    public int getEnd()
    {
      return end;
    }

    /**
     * @return the textElement
     */
    public PdfWord getTextElement()
    {
      return textElement;
    }

    @Override
    public String toString()
    {
      return "Word \"" + textElement.getLabel() + "\" (" + start + ":" + end + ")";
    }

  }

  /**
   * Speichert den Content und die Words.
   *
   */
  public static class FilterContent
  {
    private String content;

    private List<MatchedWord> words;

    /**
     * @param content String Content im Format String
     * @param words List<MatchedWord> Wordliste mit Start, Ende, und Word
     */
    public FilterContent( String content, List<MatchedWord> words )
    {
      this.content = content;
      this.words = words;
    }

    /**
     * @return the content
     */
    public String getContent()
    {
      return content;
    }

    /**
     * @return the words
     */
    public List<MatchedWord> getWords()
    {
      return words;
    }

  }

  /**
   * Represents a text range with start and end index.
   *
   */
  public static class Range2 implements Comparable
  {
    private int from;
    private int to;

    /**
     * new instance with start and end index.
     * @param from int from index
     * @param to int to index
     */
    public Range2( int from, int to )
    {
      this.from = from;
      this.to = to;
    }

    /**
     * Checks if <code>range</code> is starting after start of <code>this</code>.
     *
     * @param range2 Second Range
     * @return int from - range.from
     */
    public int compareStart( Range2 range2 )
    {
      // Indices are never negative, so the subtraction cannot overflow.
      return from - range2.from;
    }

    /**
     * Checks whether the given {@link MatchedWord} is overlapping with this
     * range.
     *
     * @param word MatchedWord to be tested for overlap
     * @return true if word overlaps range
     */
    public boolean overlaps( MatchedWord word )
    {
      // Both the range and the word are half-open: the word [3,7) does not overlap the range
      // [7,9). An empty range overlaps only a word that strictly contains its position.
      return word.getStart() < to && word.getEnd() > from;
    }

    @Override
    public String toString()
    {
      return "Range " + from + " - " + to;
    }

    /**
     * @return the to
     */
    public int getTo()
    {
      return to;
    }

    /**
     * @return the from
     */
    public int getFrom()
    {
      return from;
    }

    /**
     * @param to the to to set
     */
    public void setTo( int to )
    {
      this.to = to;
    }

    /**
     * @param from the from to set
     */
    public void setFrom( int from )
    {
      this.from = from;
    }

    @Override
    public int compareTo( Object o )
    {
      return compareStart( (Range2)o );
    }
  }

  /**
   * Mode, how the patterns should be interpreted.
   *
   */
  public enum MatchMode
  {
    /**
     * Pattern is treated as regular expression.
     */
    regexp,
    /**
     * Perform a literal match.
     */
    text;
  }

  public enum PatternState
  {
    /**
     * Active patterns will be used for filtering
     */
    active,
    /**
     * Inactive patterns will be ignored.
     */
    inactive;
  }

}
