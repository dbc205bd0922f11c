package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Annotation element of a document.
 */
@InternalApi
public class AnnotationElement extends DrawableElementXY implements HasAdditionalBounds
{

    /**
     * The subtypes of the annotations that mark text.
     */
    private static final List<String> TEXT_MARKUP = Arrays.asList( "Highlight", "Underline", "StrikeOut", "Squiggly" );

    private List<AdditionalBoundsInfo> additionalBounds;

    private String subtype;

    private Rectangle2D bounds;

    private String contents;

    private Color color;

    /**
     * This stays at 0.0 until setOpacity is called.
     */
    private double opacity;

    private String author;

    private String subject;

    private Date creationDate;

    /**
     * This stays null until setState is called, and toString then leaves out the State line.
     */
    private STATE state;

    private STATE_MODEL stateModel;

    private int reviewID;

    private int replyToReviewID;

    private ACTION_TYPE actionType;

    private String actionTarget;

    @InternalApi
    public enum STATE
    {
        Marked, Unmarked, Accepted, Rejected, Cancelled, Completed, None;

        /**
         * get review states
         *
         * @return the review states
         */
        public static STATE[] getReviewStates()
        {
            // A new array is built on each call, so a caller may change it without touching the
            // enum. Marked and Unmarked are left out here, and None comes first.
            return new STATE[]{None, Accepted, Cancelled, Completed, Rejected};
        }

        /**
         * get 'marked' states
         *
         * @return the 'marked' states
         */
        public static STATE[] getMarkedStates()
        {
            // Like getReviewStates, this returns a fresh array on every call.
            return new STATE[]{Marked, Unmarked};
        }

    }

    @InternalApi
    public enum STATE_MODEL
    {
        Marked, Review
    }

    @InternalApi
    public enum ACTION_TYPE
    {
        GoTo, URI
    }

    /**
     * Creates a new instance of AnnotationElement.
     *
     * @param pageIndex the page index on which this element was found
     * @param id        the element id from the model
     */
    public AnnotationElement( int pageIndex, ElementID id )
    {
        super( pageIndex, id );
    }

    /**
     * @return the author
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * @return the subject
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate()
    {
        return creationDate;
    }

    /**
     * @return the reviewState
     */
    public STATE getReviewState()
    {
        return state;
    }

    /**
     * @return the review state model
     */
    public STATE_MODEL getReviewStateModel()
    {
        return stateModel;
    }

    /**
     * @return the reviewID
     */
    public int getID()
    {
        // This returns the review id set through setReviewID, not the ElementID given to the
        // constructor. It is 0 until set.
        return reviewID;
    }

    /**
     * @return the replyToReviewID
     */
    public int getReplyToID()
    {
        // This is 0 until setReplyToReviewID is called, so 0 cannot be told apart from an explicit
        // reply to id 0.
        return replyToReviewID;
    }

    /**
     * @return the subtype
     */
    public String getSubtype()
    {
        return subtype;
    }

    @Override
    public String getLabel()
    {
        // An empty contents string counts as absent, like null, so the label falls back to the
        // subtype. That subtype may itself be null when it was never set.
        if( contents != null && !contents.isEmpty() )
        {
            return contents;
        }
        else
        {
            return subtype;
        }
    }

    /**
     * @return the contents
     */
    public String getContents()
    {
        return contents;
    }

    @Override
    public ElementType getType()
    {
        return ElementType.Annotation;
    }

    @Override
    public Rectangle2D getBounds()
    {
        return bounds;
    }

    @Override
    public int getCompareHash()
    {
        // Every annotation reports the same compare hash of 0, so this value never tells one
        // annotation apart from another.
        return 0;
    }

    /**
     * @param subtype the subtype to set
     */
    public void setSubtype( String subtype )
    {
        this.subtype = subtype;
    }

    /**
     * @param bounds the bounds to set
     */
    public void setBounds( Rectangle2D bounds )
    {
        this.bounds = bounds;
    }

    /**
     * @param contents the contents to set
     */
    protected void setContents( String contents )
    {
        this.contents = contents;
    }

    /**
     * @param color the color to set
     */
    protected void setColor( Color color )
    {
        this.color = color;
    }

    /**
     * @param opacity the opacity to set
     */
    protected void setOpacity( double opacity )
    {
        this.opacity = opacity;
    }

    /**
     * @param author the author to set
     */
    protected void setAuthor( String author )
    {
        this.author = author;
    }

    /**
     * @param subject the subject to set
     */
    protected void setSubject( String subject )
    {
        this.subject = subject;
    }

    /**
     * @param creationDate the creationDate to set
     */
    protected void setCreationDate( Date creationDate )
    {
        this.creationDate = creationDate;
    }

    /**
     * @param reviewState the state to set
     */
    protected void setState( STATE reviewState )
    {
        this.state = reviewState;
    }

    /**
     * @param stateModel the state model to set
     */
    protected void setStateModel( STATE_MODEL stateModel )
    {
        this.stateModel = stateModel;
    }

    /**
     * @param reviewID the reviewID to set
     */
    protected void setReviewID( int reviewID )
    {
        this.reviewID = reviewID;
    }

    /**
     * @param replyToReviewID the replyToReviewID to set
     */
    protected void setReplyToReviewID( int replyToReviewID )
    {
        this.replyToReviewID = replyToReviewID;
    }

    /**
     * @return the color
     */
    public Color getColor()
    {
        return color;
    }

    @Override
    public String toString()
    {
        // The subtype is always printed and shows as "null" when it is unset. The other lines
        // appear only when their value is non-null. The bounds part ends without a newline.
        return "Annotation: " + subtype + "\n"
            + ( getAuthor() != null ? "Author    : " + getAuthor() + "\n" : "" )
            + ( getReviewState() != null ? "State     : " + getReviewState() + "\n" : "" )
            + ( getCreationDate() != null ? "Date      : " + getCreationDate() + "\n" : "" )
            + ( contents != null ? "Contents  : " + contents + "\n" : "" )
            + ( bounds != null ? "(" + bounds.getX() + "," + bounds.getY() + "," + bounds.getWidth() + ","
                + bounds.getHeight() + ")" : "" );
    }

    /**
     * @return the opacity
     */
    public double getOpacity()
    {
        return opacity;
    }

    /**
     * get appearance page
     *
     * @return page
     */
    public Page getAppearance()
    {
        // This class never has an appearance page, so it always returns null.
        return null;
    }

    /**
     * set action type
     *
     * @param type action type
     */
    protected void setActionType( ACTION_TYPE type )
    {
        this.actionType = type;
    }

    /**
     * get action type
     *
     * @return action type or null if no action
     */
    public ACTION_TYPE getActionType()
    {
        return actionType;
    }

    /**
     * set action target
     *
     * @param actionTarget target
     */
    protected void setActionTarget( String actionTarget )
    {
        this.actionTarget = actionTarget;
    }

    /**
     * get action target
     *
     * @return target
     */
    public String getActionTarget()
    {
        return actionTarget;
    }

    /**
     * Whether the annotation has an appearance of its own.
     *
     * @return true if {@link #getAppearance()} gives a page
     */
    public boolean hasAppearance()
    {
        return getAppearance() != null;
    }

    /**
     * Whether the annotation is a link.
     *
     * @return true for the subtype "Link"
     */
    public boolean isLink()
    {
        return "Link".equals( subtype );
    }

    /**
     * Whether the annotation marks text, e.g. a highlight or an underline, and so belongs to the text it covers.
     *
     * @return true for a text markup annotation
     */
    public boolean isLinkedToText()
    {
        return TEXT_MARKUP.contains( subtype );
    }

    @Override
    public void setAdditionalBounds( AdditionalBoundsInfo... additionalBounds )
    {
        this.additionalBounds = additionalBounds == null || additionalBounds.length == 0 ? null : Arrays.asList( additionalBounds );
    }

    @Override
    public List<AdditionalBoundsInfo> getAdditionalBounds()
    {
        return additionalBounds;
    }

    @Override
    public boolean hasAdditionalBounds()
    {
        return additionalBounds != null;
    }

    @Override
    public void createReplacementElements( List<PagedElement> listToAddTo )
    {
        if( additionalBounds == null )
        {
            return;
        }
        for( AdditionalBoundsInfo info : additionalBounds )
        {
            listToAddTo.add( new PagedElement()
            {
                @Override
                public Rectangle2D getBounds()
                {
                    return info.getBounds();
                }

                @Override
                public int getPageIndex()
                {
                    return AnnotationElement.this.getPageIndex();
                }

                @Override
                public ElementType getType()
                {
                    return ElementType.Annotation;
                }

                @Override
                public String getLabel()
                {
                    return AnnotationElement.this.getLabel();
                }
            } );
        }
    }
}
