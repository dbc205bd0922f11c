package com.inet.report;

import com.inet.report.cache3.ElementList;
import com.inet.report.error.ErrorCode;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Represents a Join.
 */
public class Join implements SectionContainer, ElementHandler, Serializable
{

    /**
     * Join Types
     */
    private static final int   INNER_JOIN            = 3;

    /**
     * Join Types
     */
    private static final int   LEFT_OUTER_JOIN       = 4;

    /**
     * Join Types
     */
    private static final int   RIGHT_OUTER_JOIN      = 5;

    /**
     * Join Subtype 7
     */
    private static final int   SUBTYPE_JOIN_7        = 7;

    /**
     * Join Subtype 8
     */
    private static final int   SUBTYPE_JOIN_8        = 8;

    /**
     * Join Subtype 9
     */
    private static final int   SUBTYPE_JOIN_9        = 9;

    /**
     * Join Subtype 10
     */
    private static final int   SUBTYPE_JOIN_10       = 10;

    /**
     * Join Subtype 11
     */
    private static final int   SUBTYPE_JOIN_11       = 11;

    private static final long  serialVersionUID      = 7022909081767483848L;

    private TableSource        source                = null;

    private TableSource        target                = null;

    private ElementList        sourceFields          = new ElementList( 1 );

    private ElementList        targetFields          = new ElementList( 1 );

    private int[]              linkTypes             = new int[0];

    /**
     * 21 is the same value that setJoinType maps the legacy INNER_JOIN (3) to.
     */
    private int                joinType              = 21;

    private ReportEngine2      report                = null;

    private ReferenceCounter   listeners             = new ReferenceCounter( this );

    private enum LinkType {
        Link
    }

    /**
     * This internal constructor gets the tables from a report task.
     * 
     * @param report the report object
     * @param joinType one of the defined JOIN types
     * @param sourceAlias the alias of the source table
     * @param targetAlias the alias of the target table
     * @throws ReportException2 when the two tables are not from the same report.
     */
    Join( ReportEngine2 report, int joinType, String sourceAlias, String targetAlias )
            throws ReportException2
    {
        // Both aliases are resolved through the report's own database tables before the main
        // constructor checks the engines.
        this( report, joinType, report.getCache().getTableSourceByAlias( sourceAlias ), report.getCache()
                .getTableSourceByAlias( targetAlias ) );
    }

    /**
     * This internal constructor gets the linked tables.
     * 
     * @param report the report object
     * @param joinType one of the defined JOIN types
     * @param sourceTable the link source
     * @param targetTable the link target
     * @throws ReportException2 when the two tables are not from the same report.
     */
    Join( ReportEngine2 report, int joinType, TableSource sourceTable, TableSource targetTable )
            throws ReportException2
    {
        // Duplicates are allowed because one column can appear in several links. Entry i of
        // sourceFields, targetFields and linkTypes together make up link i, so all three must keep
        // the same order and length.
        sourceFields.setAllowDuplicates( true );
        targetFields.setAllowDuplicates( true );

        // The engines are compared by identity. Both tables must belong to the engine of the given
        // report, or nothing is assigned.
        if( sourceTable.getSource().getEngine() != report.getEngine() )
        {
            throw ReportExceptions.create( ErrorCode.TSFromOtherReport, sourceTable );
        }
        if( targetTable.getSource().getEngine() != report.getEngine() )
        {
            throw ReportExceptions.create( ErrorCode.TSFromOtherReport, targetTable );
        }
        // This is called before any link exists, so linkTypes is still empty here. A legacy type
        // passed to the constructor therefore only changes joinType.
        setJoinType( joinType );
        source = sourceTable;
        target = targetTable;

        this.report = report;
    }

    /**
     * Gets the join type.
     * 
     * @return one of the defined JOIN types
     */
    public int getJoinType()
    {
        return joinType;
    }

    /**
     * Sets the join type.
     * 
     * @param joinType one of the defined JOIN types
     */
    public void setJoinType( int joinType )
    {
        // values below 20 are legacy types that are mapped to a join type and a link type
        if( joinType < 20 )
        {
            // Legacy values are split into a join type and a link type for every existing link.
            // For example, 4 becomes join type 21+2=23 with all links set to 1, and 9 becomes 21
            // with all links set to 3. Values of 20 and above, and unlisted values below 20, are
            // stored unchanged.
            switch( joinType )
            {
                case INNER_JOIN:
                    joinType = 21;
                    setAllLinkTypes( 1 );
                    break;
                case LEFT_OUTER_JOIN:
                    joinType = 23;
                    setAllLinkTypes( 1 );
                    break;
                case RIGHT_OUTER_JOIN:
                    joinType = 22;
                    setAllLinkTypes( 1 );
                    break;
                case SUBTYPE_JOIN_7:
                    joinType = 21;
                    setAllLinkTypes( 2 );
                    break;
                case SUBTYPE_JOIN_8:
                    joinType = 21;
                    setAllLinkTypes( 4 );
                    break;
                case SUBTYPE_JOIN_9:
                    joinType = 21;
                    setAllLinkTypes( 3 );
                    break;
                case SUBTYPE_JOIN_10:
                    joinType = 21;
                    setAllLinkTypes( 5 );
                    break;
                case SUBTYPE_JOIN_11:
                    joinType = 21;
                    setAllLinkTypes( 6 );
                    break;
                default: //do nothing
            }
        }
        this.joinType = joinType;
    }

    /**
     * Overwrites the type of every link already present. With no links this does nothing.
     */
    private void setAllLinkTypes( int type )
    {
        for( int i = 0; linkTypes != null && i < linkTypes.length; i++ )
        {
            linkTypes[i] = type;
        }
    }

    /**
     * Gets the alias from the source table at the left side of the join.
     * 
     * @return table alias
     */
    public String getSourceAlias()
    {
        return source.getAlias();
    }

    /**
     * Returns the source.
     * 
     * @return the source
     */
    public TableSource getSource()
    {
        return source;
    }

    /**
     * Gets the alias from the target table at the right side of the join.
     * 
     * @return table alias
     */
    public String getTargetAlias()
    {
        return target.getAlias();
    }

    /**
     * Returns the target.
     * 
     * @return the target
     */
    public TableSource getTarget()
    {
        return target;
    }

    /**
     * Adds a link to this join. The given sourceColumn and targetColumn have to exist in the
     * appropriate tables.
     * 
     * @param sourceColumn the column at the left side of this join
     * @param targetColumn the column at the right side of this join
     * @param linkType one of the LINK defined types
     */
    public void addLink( String sourceColumn, String targetColumn, int linkType )
    {
        // Both columns are looked up before either is checked, so a missing source column is
        // reported even when the target column is also missing.
        DbField sourceField = source.findColumn( sourceColumn );
        DbField targetField = target.findColumn( targetColumn );

        if( sourceField == null )
        {
            throw new IllegalArgumentException( "Could not find a DatabaseField for sourceColumn \""
                                                + sourceColumn + "\"" );
        }
        if( targetField == null )
        {
            throw new IllegalArgumentException( "Could not find a DatabaseField for targetColumn \""
                                                + targetColumn + "\"" );
        }
        addFieldLink( sourceField, targetField, linkType );
    }

    /**
     * Adds a link to this join. The given sourceColumn and targetColumn have to exist in the
     * appropriate tables.
     * 
     * @param sourceColumn the column at the left side of this join
     * @param targetColumn the column at the right side of this join
     * @param linkType one of the LINK defined types
     */
    public void addFieldLink( DbField sourceColumn, DbField targetColumn, int linkType )
    {
        // ignore duplicates
        for( int i = 0; i < sourceFields.size(); i++ )
        {
            if( sourceFields.get( i ) == sourceColumn
                && targetFields.get( i ) == targetColumn )
            {
                return;
            }
        }

        // The array is copied one element longer for each added link. For example, [1, 2] with
        // linkType 3 becomes [1, 2, 3], so the new type sits at the last index.
        int[] newlinkTypes = new int[linkTypes.length + 1];
        System.arraycopy( linkTypes, 0, newlinkTypes, 0, linkTypes.length );
        linkTypes = newlinkTypes;
        linkTypes[linkTypes.length - 1] = linkType;
        if( targetColumn != null )
        {
            targetFields.add( targetColumn );
            targetColumn.addParent( this );
        }
        if( sourceColumn != null )
        {
            sourceFields.add( sourceColumn );
            sourceColumn.addParent( this );
        }
    }

    /**
     * Removes the link at the given index.
     * 
     * @param index the index of the link to remove.
     * @throws ArrayIndexOutOfBoundsException when the index is out of range.
     */
    public void removeLink( int index )
    {
        // The index is checked against the link count before anything is touched, so an
        // out-of-range index leaves the join unchanged.
        if( index < 0 || index >= sourceFields.size() )
        {
            throw new ArrayIndexOutOfBoundsException( "" + index );
        }

        // Both fields are read before removal, because they are needed to deregister this join
        // from them.
        DbField targetColumn = targetFields.get( index );
        DbField sourceElement = sourceFields.get( index );
        targetColumn.removeParent( this );
        sourceElement.removeParent( this );
        targetFields.removeAt( index );
        sourceFields.removeAt( index );
        // This rebuilds the array without the removed slot. For example, [1, 2, 3] at index 1
        // copies [1] and then [3], giving [1, 3].
        int[] newlinkTypes = new int[linkTypes.length - 1];
        System.arraycopy( linkTypes, 0, newlinkTypes, 0, index );
        System.arraycopy( linkTypes, index + 1, newlinkTypes, index, linkTypes.length - index - 1 );
        linkTypes = newlinkTypes;
    }

    /**
     * Returns the number of links in this join.
     * 
     * @return the link count.
     */
    public int getLinkCount()
    {
        // The number of links is taken from the source side.
        return sourceFields.size();
    }

    /**
     * Gets the source column name of the link at the given index.
     * 
     * @param index the link index
     * @return the column name
     */
    public String getSourceColumn( int index )
    {
        return sourceFields.get( index ).getShortName();
    }

    /**
     * Gets the target column name of the link at the given index.
     * 
     * @param index the link index
     * @return the column name
     */
    public String getTargetColumn( int index )
    {
        return targetFields.get( index ).getShortName();
    }

    /**
     * Gets the type of the link at the given index.
     * 
     * @param index the link index
     * @return one of the LINK_* types.
     */
    public int getLinkType( int index )
    {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to getLinkCount()-1.
        return linkTypes[index];
    }

    /**
     * Gets the source columns of this join.
     * 
     * @return an array with the columns on the source side of this join
     */
    public String[] getSourceColumns()
    {
        String[] sourceColumns = new String[sourceFields.size()];

        for( int i = 0; i < sourceColumns.length; i++ )
        {
            sourceColumns[i] = sourceFields.get( i ).getShortName();
        }
        return sourceColumns;
    }

    /**
     * Get field array.
     * 
     * @return the source table field list from the join
     */
    public DbField[] getSourceFieldArray()
    {
        return sourceFields.toNewArray();
    }

    /**
     * Get field array.
     * 
     * @return the target table field list from the join
     */
    public DbField[] getTargetFieldArray()
    {
        return targetFields.toNewArray();
    }

    /**
     * Gets the target columns of this join.
     * 
     * @return an array with the columns on the target side of this join
     */
    public String[] getTargetColumns()
    {
        String[] targetColumns = new String[targetFields.size()];

        for( int i = 0; i < targetColumns.length; i++ )
        {
            targetColumns[i] = targetFields.get( i ).getShortName();
        }
        return targetColumns;
    }

    /**
     * Gets the link types of this join.
     * 
     * @return an array with the link types of this join
     */
    public int[] getLinkTypes()
    {
        // Returns a copy, so changing the returned array never alters the stored link types.
        int[] link = new int[linkTypes.length];
        System.arraycopy( linkTypes, 0, link, 0, linkTypes.length );
        return link;
    }

    /**
     * Returns a string representation of the state of this <code>Join</code>. This method is
     * intended to be used only for debugging.
     * 
     * @return a string representation of this <code>Join</code>.
     */
    public String paramString()
    {
        // Output looks like "Join[21,a,b,x->y]": join type, source alias, target alias, then one
        // source->target pair per link.
        StringBuilder buffer = new StringBuilder();
        buffer.append( "Join[" );
        buffer.append( joinType );
        buffer.append( ',' );
        buffer.append( source.getAlias() );
        buffer.append( ',' );
        buffer.append( target.getAlias() );
        for( int i = 0; i < sourceFields.size(); i++ )
        {
            buffer.append( ',' );
            buffer.append( sourceFields.get( i ).getShortName() );
            buffer.append( "->" );
            buffer.append( targetFields.get( i ).getShortName() );
        }
        buffer.append( ']' );
        return buffer.toString();
    }

    /**
     * swaps source and target table
     */
    void swap()
    {
        // Swapping twice restores the original state. Comparing link types 2/4 and 3/5 and the
        // outer joins 22/23 are each other's mirror. Join type 21 and link types 1 and 6 keep
        // their value.
        final TableSource temp = source;
        source = target;
        target = temp;

        for( int i = 0; i < sourceFields.size(); i++ )
        {
            DbField tmpColumn = sourceFields.get( i );
            sourceFields.set( targetFields.get( i ), i );
            targetFields.set( tmpColumn, i );
            // mirror the direction of the comparing link types
            switch( linkTypes[i] )
            {
                case 2:
                    linkTypes[i] = 4;
                    break;
                case 3:
                    linkTypes[i] = 5;
                    break;
                case 4:
                    linkTypes[i] = 2;
                    break;
                case 5:
                    linkTypes[i] = 3;
                    break;
                default:
                    break;
            }
        }
        // exchange the two outer join directions
        switch( joinType )
        {
            case 22:
                joinType = 23;
                break;
            case 23:
                joinType = 22;
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDomCapture()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementHandler beginElement( ReportTag reportTag, String name, Attributes attributes,
            Map<String, Object> context ) throws XmlElementException
    {
        // valueOf throws IllegalArgumentException for any element name other than "Link".
        // Returning null means no nested handler is used for child elements.
        switch( LinkType.valueOf( name ) )
        {
            case Link:
                // The "from" and "to" attributes are column names, resolved in the source and
                // target tables. addLink throws IllegalArgumentException when either is not found.
                addLink( attributes.getValue( "from" ), attributes.getValue( "to" ),
                         DatabaseTables.codeToLinkType( attributes.getValue( "type" ) ) );
                break;
            default:
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleNode( Node node, Map<String, Object> context ) throws XmlElementException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement( ReportTag reportTag, String name, Map<String, Object> context )
            throws XmlElementException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleText( String text, Map<String, Object> context )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addChild( SectionItem child )
    {
        listeners.addChild( child );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeChild( SectionItem child )
    {
        listeners.removeChild( child );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLevel()
    {
        return listeners.getLevel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getChildCount()
    {
        return listeners.getChildCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SectionItem[] getChildren()
    {
        return listeners.getChildren();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void enter()
    {
        // Without a report or engine, the fields are not registered again.
        if( report == null || report.getEngine() == null )
        {
            return;
        }
        // Re-registers this join with every linked field, on both sides.
        for( int i = 0; i < targetFields.size(); i++ )
        {
            targetFields.get( i ).addParent( this );
        }
        for( int i = 0; i < sourceFields.size(); i++ )
        {
            sourceFields.get( i ).addParent( this );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void exit()
    {
        listeners.exit();
    }
}
