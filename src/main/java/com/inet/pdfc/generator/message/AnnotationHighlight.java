/*
 * Turns a document annotation into a highlight entry. The constructor reads the annotation's
 * label, color, author, review state, IDs and creation date into fields, and
 * getHighlightAppearance picks how the highlight is drawn. The private no-argument constructor
 * serves JSON deserialization. The visibility flag starts as true and is changed only through
 * setVisible.
 */
package com.inet.pdfc.generator.message;

import com.inet.annotations.JsonData;
import com.inet.pdfc.model.AnnotationElement;

import java.awt.Rectangle;
import java.util.Date;

@JsonData
public class AnnotationHighlight extends HighlightData.Highlight
{
  private String author;

  private AnnotationElement.STATE state;

  private AnnotationElement.STATE_MODEL stateModel;

  private String subject;

  private int id;

  private int irtID;

  private Date date;

  /**
   * Starts true, so a highlight is shown until setVisible(false) is called.
   */
  private boolean isVisible = true;

  @SuppressWarnings("unused")
  private AnnotationHighlight()
  {
    // for json
  }

  public AnnotationHighlight( Rectangle bounds, AnnotationElement anno )
  {
    // The area comes from the bounds parameter, not from the annotation, while the appearance is
    // derived from the annotation's own bounds and may be null.
    super( bounds.x, bounds.y, bounds.width, bounds.height, anno.getLabel(), getHighlightAppearance( anno ), anno.getColor() );
    this.author = anno.getAuthor();
    this.state = anno.getReviewState();
    this.stateModel = anno.getReviewStateModel();
    this.subject = anno.getSubject();
    this.id = anno.getID();
    // The ID of the annotation this one replies to, kept alongside id so replies can be linked to
    // their parent.
    this.irtID = anno.getReplyToID();
    this.date = anno.getCreationDate();
  }

  @Override
  public String toString()
  {
    return "Annotation: " + getCaption() + "\n" + "Author    : " + author + "\n" + "State     : " + stateModel + ", " + state + "\n"
        + "ID        : " + id + "\n" + "ReplyToID : " + irtID;
  }

  public Date getCreationDate()
  {
    return date;
  }

  public String getAuthor()
  {
    return author;
  }

  public int getId()
  {
    return id;
  }

  public int getIrtID()
  {
    return irtID;
  }

  public AnnotationElement.STATE getState()
  {
    return state;
  }

  public AnnotationElement.STATE_MODEL getStateModel()
  {
    return stateModel;
  }

  public String getSubject()
  {
    return subject;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isAnnotation()
  {
    return true;
  }

  public boolean isVisible()
  {
    return isVisible;
  }

  public void setVisible( boolean isVisible )
  {
    this.isVisible = isVisible;
  }

  /**
   * Empty annotation bounds give null whatever the subtype. Highlight, StrikeOut and Underline get
   * their own styles, and the listed drawing subtypes give CUSTOM. For example, "Squiggly" gives
   * CUSTOM, not UNDERLINE. Any subtype not listed also gives null.
   */
  public static Appearance getHighlightAppearance( AnnotationElement anno )
  {
    if( anno.getBounds().isEmpty() )
    {
      return null;
    }
    String subtype = anno.getSubtype();

    if( subtype.equals( "Highlight" ) )
    {
      return Appearance.FILLED_RECTANGLE;
    }
    if( subtype.equals( "StrikeOut" ) )
    {
      return Appearance.STRIKEOUT;
    }
    if( subtype.equals( "Underline" ) )
    {
      return Appearance.UNDERLINE;
    }
    if( subtype.equals( "Text" ) || subtype.equals( "FreeText" ) || subtype.equals( "Line" ) || subtype.equals( "Circle" )
        || subtype.equals( "Square" ) || subtype.equals( "Polygon" ) || subtype.equals( "Caret" ) || subtype.equals( "Stamp" )
        || subtype.equals( "Ink" ) || subtype.equals( "PolyLine" ) || subtype.equals( "Squiggly" ) )
    {
      return Appearance.CUSTOM;
    }

    return null;
  }
}
