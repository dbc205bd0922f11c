package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.filter.AnnotationTreeEntry;
import com.inet.pdfc.generator.message.HighlightData.Highlight;

import java.awt.Color;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * An object which holds the comments and highlights of one page.
 */
@JsonData
public class AnnotationsPageData
{
  /**
   * The event name for http.
   */
  public static final String EVENT_NAME = "pageannotations";

  /**
   * Captions equal to one of these bare annotation type names carry no real comment text and are
   * dropped by filter. The set is unmodifiable, so all instances can share it.
   */
  private static final Set<String> COMMENT_TYPES = Arrays.asList( //
                                                                  "Text", //
                                                                  "Link", //
                                                                  "FreeText", //
                                                                  "Line", //
                                                                  "Square", //
                                                                  "Circle", //
                                                                  "Polygon", //
                                                                  "PolyLine", //
                                                                  "Highlight", //
                                                                  "Underline", //
                                                                  "Squiggly", //
                                                                  "StrikeOut", //
                                                                  "Stamp", //
                                                                  "Caret", //
                                                                  "Ink", //
                                                                  "Popup", //
                                                                  "FileAttachment", //
                                                                  "Sound", //
                                                                  "Movie", //
                                                                  "Widget", //
                                                                  "Screen", //
                                                                  "PrinterMark", //
                                                                  "TrapNet", //
                                                                  "Watermark", //
                                                                  "3D"//
  ).stream().collect( Collectors.toUnmodifiableSet() );

  private int pageIndex;

  private boolean first;

  @Nonnull
  private final List<CommentData> annotations;

  private List<HighlightUiData> highlights;

  private boolean hasCustomAnnotations;

  /**
   * @param pageIndex the page nr for this data
   * @param first {@code true} if this information should be displayed on the left side of compare
   * @param annotations the list of highlights on this page
   */
  public AnnotationsPageData( int pageIndex, boolean first, List<Highlight> annotations )
  {
    this.pageIndex = pageIndex;
    this.first = first;
    // Checked on the unfiltered list. Any highlight with a render cache key marks the page as
    // having custom annotations, so hasData is true even if nothing else survives.
    this.hasCustomAnnotations = annotations.stream().filter( a -> a.getRenderCacheKey() != null ).findAny().isPresent();
    // filter returns null rather than an empty list when nothing qualifies, hence the explicit
    // fallback below.
    List<Highlight> comments = filter( annotations );
    if( comments != null )
    {
      // Only annotations with real caption text become comment trees. Each converted entry carries
      // its bounds and its nested replies.
      this.annotations = AnnotationTreeEntry.convertHighlights( comments, pageIndex, first ).stream()//
                                                                                              .map( a -> new CommentData( a ) )
                                                                                              .collect( Collectors.toList() );
    }
    else
    {
      this.annotations = new ArrayList<>();
    }
    // Plain highlights come from the full input, not from the filtered comments, so a page can
    // have highlights and no comments.
    this.highlights = annotations.stream().filter( h -> !h.isAnnotation() ).map( h -> new HighlightUiData( h ) ).collect( Collectors.toList() );
  }

  /**
   * Dummy constructor for non resolvable pages
   * 
   * @param pageIndex the page number for this data
   * @param first {@code true} if this information should be displayed on the left side of compare
   * @param hasCustomAnnotations {@code true} if the this page has annotation which could not be displayed because the renderer does not provide the
   *          required information.
   */
  public AnnotationsPageData( int pageIndex, boolean first, boolean hasCustomAnnotations )
  {
    // Used when a page cannot be resolved. Both lists stay empty, so hasData depends only on
    // hasCustomAnnotations.
    this.pageIndex = pageIndex;
    this.first = first;
    this.hasCustomAnnotations = hasCustomAnnotations;
    this.annotations = new ArrayList<>();
    this.highlights = new ArrayList<>();
  }

  /**
   * @return {@code true} if there is any information to display
   */
  public boolean hasData()
  {
    return !annotations.isEmpty() || !highlights.isEmpty() || hasCustomAnnotations;
  }

  /**
   * @return the annotations
   */
  @Nonnull
  public List<CommentData> getAnnotations()
  {
    return annotations;
  }

  /**
   * @param highlights all highlights on this page
   * @return the annotations whose caption is not empty and not a plain annotation type, or {@code null} if there are none
   */
  public static List<Highlight> filter( List<Highlight> highlights )
  {
    // Null and empty input both give null, the same result as "nothing found".
    if( highlights == null || highlights.isEmpty() )
    {
      return null;
    }
    // Created lazily, so the result is null, never an empty list, when no highlight qualifies.
    List<Highlight> whiteListHighligts = null;

    for( Highlight highlight : highlights )
    {
      if( !highlight.isAnnotation() )
      {
        // filter only comments
        continue;
      }
      String caption = highlight.getCaption();
      // A null, empty or type-name caption is skipped. For example, a caption "Highlight" is
      // dropped, while "check this value" is kept.
      if( caption != null && !caption.isEmpty() && !COMMENT_TYPES.contains( caption ) )
      {
        if( whiteListHighligts == null )
        {
          whiteListHighligts = new ArrayList<>();
        }
        whiteListHighligts.add( highlight );
      }
    }
    return whiteListHighligts;
  }

  /**
   * The meta data of a comment or highlight
   */
  @JsonData
  public static class CommentData
  {
    private int x;

    private int y;

    private int width;

    private int height;

    private CommentEntry comment;

    /**
     * The bounds are copied into plain ints, so the JSON holds x, y, width and height directly.
     */
    private CommentData( AnnotationTreeEntry highlight )
    {
      Rectangle bounds = highlight.getHighlight().getBounds();
      this.x = bounds.x;
      this.y = bounds.y;
      this.width = bounds.width;
      this.height = bounds.height;
      this.comment = convert( highlight );
    }

    /**
     * Convert a annotation node into meta data.
     * 
     * @param entry the annotation node
     * @return the result meta data
     */
    private CommentEntry convert( AnnotationTreeEntry entry )
    {
      Date creationDate = entry.getHighlight().getCreationDate();
      // A missing date and a date at epoch zero both give an empty string. Otherwise the date is
      // formatted in the medium style of the current thread's client locale.
      String date = (creationDate != null && creationDate.getTime() != 0)
                                                                          ? DateFormat.getDateInstance( DateFormat.MEDIUM,
                                                                                                        ClientLocale.getThreadLocale() )
                                                                                      .format( creationDate )
                                                                          : "";
      Color color = entry.getColor();
      String colorString = null;
      if( color != null )
      {
        // The color is sent only for a root, or when it differs from the parent's color. Null
        // tells the client to inherit the parent color. For example, red (255,0,0) gives
        // "rgb(255,0,0)".
        if( entry.getParent() == null || !Objects.equals( color, entry.getParent().getColor() ) )
        {
          colorString = "rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
        }
      }
      String author = entry.getAuthor();
      // A missing author becomes an empty string. The caption is passed as it is.
      CommentEntry commentArray = new CommentEntry( author != null ? author : "", entry.getCaption(), date, colorString );
      // children stays null when the entry reports no child list, and becomes a list (possibly
      // empty) otherwise. Conversion recurses through the whole reply tree.
      if( entry.getChildren() != null )
      {
        commentArray.children = new ArrayList<>();
        for( AnnotationTreeEntry child : entry.getChildren() )
        {
          commentArray.children.add( convert( child ) );
        }
      }
      return commentArray;
    }

    /**
     * @return the bounds as java Rectangle
     */
    public Rectangle getBounds()
    {
      return new Rectangle( x, y, width, height );
    }

    /**
     * @return the root comment of this data
     */
    public CommentEntry getComment()
    {
      return comment;
    }
  }

  /**
   * Meta data entry for one comment or highlight
   */
  @JsonData
  public static class CommentEntry
  {
    private String author;

    private String caption;

    private String date;

    private String color;

    private List<CommentEntry> children;

    /**
     * @param author the author which created this comment
     * @param caption the comment itself
     * @param date the localized date
     * @param color the color as rgb() string. Or <code>null</code> if same as parent
     */
    public CommentEntry( String author, String caption, String date, String color )
    {
      this.author = author;
      this.caption = caption;
      this.date = date;
      this.color = color;
    }

    /**
     * @return the author which created this comment
     */
    public String getAuthor()
    {
      return author;
    }

    /**
     * @return the comment itself
     */
    public String getCaption()
    {
      return caption;
    }

    /**
     * @return the localized date
     */
    public String getDate()
    {
      return date;
    }

    /**
     * @return all child comments connected to this comment
     */
    public List<CommentEntry> getChildren()
    {
      return children;
    }
  }

  /**
   * The data of a highlight for the UI
   */
  @JsonData
  public static class HighlightUiData extends Rectangle
  {
    private String type;

    private String caption;

    private int color;

    private Highlight.Appearance appearance;

    /**
     * Defines a way to to render a highlight.
     * <ul>
     * <li>{@link Appearance#RECTANGLE RECTANGLE} renders a simple rectangle around the content</li>
     * <li>{@link Appearance#FILLED_RECTANGLE FILLED_RECTANGLE} renders an opaque rectangle which fills out the content</li>
     * <li>{@link Appearance#STRIKEOUT STRIKEOUT} renders a line through the content</li>
     * <li>{@link Appearance#UNDERLINE UNDERLINE} renders a line below the content</li>
     * <li>{@link Appearance#CUSTOM CUSTOM} for a highlight which needs a custom rendering.</li>
     * </ul>
     */
    @PublicApi
    public enum Appearance
    {
      /** A simple rectangle around the content. */
      RECTANGLE,
      /** An opaque rectangle which fills out the content. */
      FILLED_RECTANGLE,
      /** Line through the content. */
      STRIKEOUT,
      /** Line below the content. */
      UNDERLINE,
      /** For a highlight which needs a custom rendering. */
      CUSTOM
    }

    /**
     * @param highlight the highlight to convert
     */
    public HighlightUiData( Highlight highlight )
    {
      // These are the fields of the Rectangle superclass, so the geometry is carried by the object
      // itself.
      this.x = highlight.x;
      this.y = highlight.y;
      this.height = highlight.height;
      this.width = highlight.width;
      this.type = highlight.getType();
      this.caption = highlight.getCaption();
      // Stored as the packed int from getRGB, with alpha in the top byte. The highlight color must
      // not be null here.
      this.color = highlight.getColor().getRGB();
      this.appearance = highlight.getAppearance();
      // An image or a render cache key has no field here and is dropped. It is only logged at
      // debug level.
      if( highlight.getImage() != null || highlight.getRenderCacheKey() != null )
      {
        PDFCCore.LOGGER_CORE.debug( "Non convertible highlight data: " + highlight );
      }
    }
  }
}
