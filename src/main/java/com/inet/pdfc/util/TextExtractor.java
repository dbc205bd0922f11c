package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * This converts a page content into String. The string preserves the text layout if possible.
 */
@InternalApi
public class TextExtractor
{
  /**
   * Overwritten by the constructor from the profile.
   */
  private double textAlignRatio = PDFCProperty.TEXT_ALIGN_RATIO.getDefaultValue().doubleValue();

  private boolean hideRotatedText = false;

  public TextExtractor( IProfile profile )
  {
    this.textAlignRatio = profile.getDouble( PDFCProperty.TEXT_ALIGN_RATIO );
    // The filter setting is matched as a substring.
    hideRotatedText = profile.getString( PDFCProperty.FILTERS ).contains("HIDEROTATEDTEXT");
  }

  public PageDescription createPageDescription( List<DrawableElement> elements )
  {
    List<WordEntry> entries = new ArrayList<>();
    StringBuilder builder = new StringBuilder();
    // Starts with no container, no previous word and a zero gap.
    appendWords( elements, entries, builder, new Point2D.Double(), null, 0, null );
    return new PageDescription( builder.toString(), entries );
  }

  /**
   * Add the content of all words inside the elements to the builder.
   *
   * @param elements  to get the text from
   * @param entries   new entries will be added here
   * @param builder   all words will be added here
   * @param pos       the current position of the text end
   * @param container the current parent element
   * @param maxWordDistance the last gap in text
   * @param lastWord the last processed word
   * @return the last word
   */
  private WordElement appendWords( List<DrawableElement> elements, List<WordEntry> entries, StringBuilder builder, Point2D pos, StructureElement container, double maxWordDistance, WordElement lastWord )
  {
    // Text order follows element order, not page position.
    for( DrawableElement element : elements )
    {
      if( element instanceof StructureElement )
      {
        // Nested calls share builder, entries and pos. The gap set inside a nested call is not
        // returned to this level.
        WordElement word = appendWords( ( (StructureElement)element ).getChildren(), entries, builder, pos, (StructureElement)element, maxWordDistance, lastWord );
        // keep the last word of the nested structure
        if( word != null )
        {
          lastWord = word;
        }
      }
      else if( element instanceof WordElement )
      {
        WordElement word = (WordElement)element;
        if( hideRotatedText && word.getRotation() != 0 )
        {
          continue;
        }
        Rectangle2D area = element.getBounds();
        double wordSpacing = ( (WordElement)element ).getStyle().getWsWidthScaled();
        if( wordSpacing == 0.0 )
        {
          // Word spacing of 0 falls back to a quarter of the word height.
          wordSpacing = area.getHeight() / 4; // guess
        }
        if( lastWord == null || builder.length() == 0 )
        {
          // this is the first word
        }
        else if( !isSameLine( lastWord, word ) )
        {
          builder.append( '\n' );
        }
        else
        {
          // A space is added only when the gap exceeds both the previous word's spacing and this
          // word's spacing.
          double minWordSpace = Math.max( maxWordDistance, wordSpacing );
          double gap = horizontalGap( lastWord, word );
          if( gap > minWordSpace )
          {
            // add space only if the gap is big enough
            builder.append( ' ' );
          }
        }
        // start and end are offsets into the final content with end exclusive, so
        // content.substring(start, end) is the label.
        int start = builder.length();
        maxWordDistance = wordSpacing;
        lastWord = word;
        String label = ((WordElement)element).getLabel();
        builder.append( label );
        entries.add( new WordEntry( container, (WordElement)element, start, builder.length() ) );
        pos.setLocation( area.getMaxX(), area.getMaxY() );
      }
    }
    return lastWord;
  }

  /**
   * Checks if both words are in the same line along its rotation.
   *
   * @param w1 first element
   * @param w2 second element
   * @return true if the start points of both words lie in the same line
   */
  private boolean isSameLine( WordElement w1, WordElement w2 )
  {
    // Rotations that differ by more than 0.05 are never treated as the same line.
    if( Math.abs( w1.getRotation() - w2.getRotation() ) > 0.05 )
    {
      return false;
    }
    double height = Math.min( w1.getStyle().getTextHeight(), w2.getStyle().getTextHeight() );
    // The tolerance scales with the smaller text height; e.g. ratio 0.5 and height 10 give 5.
    double drift  = textAlignRatio * height;
    Point2D p1 = w1.getStartPointX();
    Point2D p2 = w2.getStartPointX();
    if( w1.getRotation() == 0.0 )
    {
      return Math.abs( p1.getY() - p2.getY() ) <= drift;
    }

    // The rotation is treated as a slope, and the expression is the perpendicular distance of p2
    // from the line through p1.
    double rot = Math.atan( w1.getRotation() );
    return Math.abs( Math.sin( rot ) * ( p2.getX() - p1.getX() ) + Math.cos( rot ) * ( p1.getY() - p2.getY() ) ) < drift;
  }

  /**
   * Calculates the gap between to elements along its rotation.
   * @param w1 first element
   * @param w2 second element
   * @return distance between the end of the first and the start of the second element
   */
  private double horizontalGap( WordElement w1, WordElement w2 )
  {
    if( w1.getRotation() == 0.0 )
    {
      // Only the x distance counts here, and abs makes an overlap count as a positive gap.
      return Math.abs( w1.getEndPoint().getX() - w2.getStartPoint().getX() );
    }
    return w1.getEndPoint().distance( w2.getStartPointX() );
  }

  @InternalApi
  public static class PageDescription
  {
    private String content;

    private List<WordEntry> contentRef;

    public PageDescription( String content, List<WordEntry> contentRef )
    {
      this.content = content;
      this.contentRef = contentRef;
    }

    public String getContent()
    {
      return content;
    }

    public List<WordEntry> getContentRef()
    {
      return contentRef;
    }
  }

  @InternalApi
  public static class WordEntry
  {
    private WordElement word;

    private int start;

    private int end;

    private StructureElement container;

    public WordEntry( StructureElement container, WordElement word, int start, int end )
    {
      this.container = container;
      this.word = word;
      this.start = start;
      this.end = end;
    }

    public int getStart()
    {
      return start;
    }

    public int getEnd()
    {
      return end;
    }

    public StructureElement getContainer()
    {
      return container;
    }

    public WordElement getWord()
    {
      return word;
    }

    @Override
    public String toString()
    {
      return "Word \"" + word.getLabel() + "\" (" + start + ":" + end + ")";
    }
  }
}
