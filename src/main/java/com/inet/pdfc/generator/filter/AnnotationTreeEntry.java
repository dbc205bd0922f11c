package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.model.AnnotationElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a node in the list of comments
 * the Tree structure of comments is build using this class
 */
@InternalApi
public class AnnotationTreeEntry implements Comparable<AnnotationTreeEntry>
{

    /**
     * Builds the reply trees for the highlights of one page and returns the roots in sorted order.
     * Every entry must be an AnnotationHighlight, or the cast throws ClassCastException.
     */
    public static List<AnnotationTreeEntry> convertHighlights( List<HighlightData.Highlight> data, int pageIndex, boolean cmp1 )
    {
        int index = 0;
        // create sorted tree of all comments, if possible
        Map<Integer, AnnotationTreeEntry> comments = new HashMap<>();
        List<AnnotationTreeEntry> rootComments = new ArrayList<>();
        List<AnnotationTreeEntry> unsorted = new ArrayList<>( data.size() );
        for( HighlightData.Highlight a : data )
        {
            final AnnotationHighlight annotationHighlight = (AnnotationHighlight)a;
            AnnotationTreeEntry comment = new AnnotationTreeEntry( annotationHighlight, pageIndex, cmp1, index++ );
            // Only ids of zero or more can be targets of a reply. If two highlights share an id,
            // the later one replaces the earlier in the map.
            if( annotationHighlight.getId() >= 0 )
            {
                comments.put( annotationHighlight.getId(), comment );
            }
            unsorted.add( comment );
        }
        // sort the comments, the order is needed to create the childs of the same parent in the correct order.
        Collections.sort( unsorted );

        int oldSize = -1;
        // A comment is attached whenever its parent id is in the map, even if the parent is not
        // attached yet. The map does not change inside the loop, so a second pass rejects the same
        // entries and ends the loop.
        while( unsorted.size() > 0 && oldSize != unsorted.size() )
        {
            oldSize = unsorted.size();
            List<AnnotationTreeEntry> rejected = new ArrayList<>();
            for( AnnotationTreeEntry comment : unsorted )
            {
                final AnnotationHighlight h = comment.highlight;
                if( h.getIrtID() >= 0 )
                {
                    AnnotationTreeEntry parent = comments.get( h.getIrtID() );
                    if( parent != null )
                    {
                        parent.addChild( comment );
                    }
                    else
                    {
                        rejected.add( comment );
                    }
                }
                else
                {
                    rootComments.add( comment );
                }
            }
            unsorted = rejected;
        }
        // Replies whose parent id is not among this page's highlights become roots, so no
        // highlight is dropped.
        if( unsorted.size() > 0 )
        {
            // no parents found for the comments. This normally should not occur.
            rootComments.addAll( unsorted );
        }
        return rootComments;
    }

    /**
     * Wrapper para la clase AnnotationHighlight para poder:
     * Mostrarlo en el panel derecho
     * A;adir nodos hijos para crear la jerarquia de display
     */
    private AnnotationHighlight highlight;

    /**
     * index of the page of the comment
     */
    private int pageIndex;

    /**
     * Indicates if the comment is located on the left or right side of the pages
     */
    private boolean leftSide;

    /**
     * original order in model
     */
    private int originalIndex;

    private int indent;

    private AnnotationTreeEntry parent;

    private List<AnnotationTreeEntry> children;

    /**
     * this only for display the marked state on the parent comment.
     */
    private AnnotationHighlight markedHighlight;

    /**
     * this only for display the review state on the parent comment.
     */
    private AnnotationHighlight reviewHighlight;

    /**
     * Create a new entry for the given annotation data
     * 
     * @throws IllegalArgumentException if the highlight is null
     */
    public AnnotationTreeEntry( AnnotationHighlight highlight, int pageIndex, boolean leftSide, int originalIndex )
    {
        if( highlight == null )
        {
            throw new IllegalArgumentException( "Cannot create and empty annoation data" );
        }

        this.highlight = highlight;
        this.pageIndex = pageIndex;
        this.leftSide = leftSide;
        this.originalIndex = originalIndex;
    }

    public AnnotationHighlight getHighlight()
    {
        return highlight;
    }

    public AnnotationElement.STATE getStateReviewed()
    {
        return this.reviewHighlight != null ? this.reviewHighlight.getState() : null;
    }

    public AnnotationElement.STATE getStateMarked()
    {
        return this.markedHighlight != null ? this.markedHighlight.getState() : null;
    }

    public Date getReviewDate()
    {
        return this.reviewHighlight != null ? this.reviewHighlight.getCreationDate() : null;
    }

    public String getCaption()
    {
        return highlight.getCaption();
    }

    public String getAuthor()
    {
        return highlight.getAuthor();
    }

    public Color getColor()
    {
        return highlight.getColor();
    }

    public String getReviewAuthor()
    {
        return reviewHighlight != null ? reviewHighlight.getAuthor() : null;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public boolean isLeftSide()
    {
        return leftSide;
    }

    public AnnotationTreeEntry getParent()
    {
        return parent;
    }

    /**
     * @return indent, cero is root comment
     */
    public int getIndent()
    {
        return indent;
    }

    public List<AnnotationTreeEntry> getChildren()
    {
        return children;
    }

    /**
     * A Marked or Review reply does not become a child when this entry has a parent. It is stored
     * as the marked or review highlight of getParentToUpdate, and a later reply replaces an
     * earlier one.
     */
    public void addChild( AnnotationTreeEntry entry )
    {
        entry.parent = this;
        // The indent is taken from this entry's indent at the time the child is added.
        entry.indent = this.indent + 1;
        AnnotationHighlight childData = entry.highlight;
        AnnotationTreeEntry parentToUpdate = getParentToUpdate();
        if( parent != null && childData.getStateModel() == AnnotationElement.STATE_MODEL.Marked )
        {
            parentToUpdate.markedHighlight = childData;
        }
        else if( parent != null && childData.getStateModel() == AnnotationElement.STATE_MODEL.Review )
        {
            parentToUpdate.reviewHighlight = childData;
        }
        else
        {
            // The list is created on first use, so getChildren returns null for an entry without
            // children.
            if( children == null )
            {
                children = new ArrayList<>();
            }
            children.add( entry );
        }
    }

    public void setVisible( boolean state )
    {
        // This recurses through children only. Marked and Review replies stored as state
        // highlights are not listed as children and are not reached here.
        highlight.setVisible( state );
        if( children != null )
        {
            for( AnnotationTreeEntry child : children )
            {
                child.setVisible( state );
            }
        }
    }

    /**
     * Resuelve la roota a la que le corresponde la actualización obtenida por este comentario,
     * ya que "state" y "marked" no tiene comentarios
     * 
     * @return the first entry up the parent chain without a state model, or this entry
     */
    public AnnotationTreeEntry getParentToUpdate()
    {
        // Walks up past entries whose highlight has a state model. If every ancestor has one, this
        // entry itself is returned.
        AnnotationTreeEntry tn = this;
        while( tn != null && tn.highlight != null && tn.highlight.getStateModel() != null )
        {
            tn = tn.parent;
        }
        return tn != null ? tn : this;
    }

    /**
     * Returns every entry below this one: each child, followed by that child's own subtree.
     * Returns null rather than an empty list when there are no children.
     */
    public List<AnnotationTreeEntry> getAncestors()
    {
        if( children == null || children.isEmpty() )
        {
            return null;
        }
        List<AnnotationTreeEntry> annotations = new ArrayList<>();
        for( AnnotationTreeEntry child : children )
        {
            annotations.add( child );
            List<AnnotationTreeEntry> descendants = child.getAncestors();
            if( descendants != null )
            {
                annotations.addAll( descendants );
            }
        }
        return annotations;
    }

    @Override
    public int compareTo( AnnotationTreeEntry o )
    {
        // order by position on page, then by original order
        int diff = (int)( highlight.getCenterY() - o.highlight.getCenterY() );
        if( diff != 0 )
            return diff;
        diff = highlight.x - o.highlight.x;
        if( diff != 0 )
            return diff;
        return originalIndex - o.originalIndex;
    }

}
