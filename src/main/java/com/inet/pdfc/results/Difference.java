package com.inet.pdfc.results;

import com.inet.pdfc.i18n.Messages;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

/**
 * A difference with a description, an outline and a difference type.
 */
@Deprecated
public class Difference implements IDifference
{

    private String description;

    private Rectangle outline;

    private int type = 0;

    /**
     * Defaults to both documents until setDocumentTarget is called.
     */
    private Document documentTarget = Document.both;

    /**
     * Create a new difference
     * 
     * @param description added to report
     * @param outline as PDF-rectangle
     * @param differenceType one of the constants
     */
    public Difference( String description, Rectangle2D outline, int differenceType )
    {
        // Only types 0 to 4 are accepted. The type is checked before the outline, so a bad type
        // with a null outline reports the type.
        if( differenceType < 0 || differenceType > 4 )
        {
            throw new IllegalArgumentException( "illegal argument 'differenceType' " + differenceType );
        }
        if( outline == null )
        {
            throw new NullPointerException( "A Difference must have an (non null) outline!" );
        }
        this.description = description;
        // A Rectangle is kept as the same instance. Any other Rectangle2D becomes its enclosing
        // integer bounds, e.g. x 0.5 and width 1 give x 0 and width 2.
        this.outline = outline instanceof Rectangle ? (Rectangle)outline : outline.getBounds();
        this.type = differenceType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle getDifferenceRect()
    {
        return outline;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDifferenceType()
    {
        return type;
    }

    /**
     * get the localized label of the difference type
     * 
     * @return the label or an empty string
     */
    protected String getTypeLabel()
    {
        // Types 3 and 4 share the Modified label. Type 0 and any other value give an empty string.
        switch( type )
        {
            case 1:
                return Messages.getMsg( "Diff.Type.MissingInFirst" );
            case 2:
                return Messages.getMsg( "Diff.Type.MissingInSecond" );
            case 3:
                return Messages.getMsg( "Diff.Type.Modified" );
            case 4:
                return Messages.getMsg( "Diff.Type.Modified" );
            default:
                return "";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object object )
    {
        // Subclasses count as Differences here. Only type, rectangle and description are compared;
        // the document target and any second outline are ignored.
        if( object instanceof Difference )
        {
            Difference difference = (Difference)object;
            if( difference.getDifferenceType() != getDifferenceType() )
            {
                return false;
            }
            if( !difference.getDifferenceRect().equals( getDifferenceRect() ) )
            {
                return false;
            }
            if( !difference.getDescription().equals( getDescription() ) )
            {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return Objects.hash( getDifferenceType(), getDifferenceRect(), getDescription() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document getDocumentTarget()
    {
        return documentTarget;
    }

    /**
     * set the target document of this difference
     * 
     * @param d the document type
     */
    public void setDocumentTarget( Document d )
    {
        this.documentTarget = d;
    }

}
