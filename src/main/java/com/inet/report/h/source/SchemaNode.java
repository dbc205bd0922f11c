package com.inet.report.h.source;

import com.inet.report.ReportHelper;
import com.inet.report.csv.BooleanParser;
import com.inet.report.csv.DateChecker;
import com.inet.report.csv.NumberParser;
import com.inet.report.csv.TimeParser;
import com.inet.report.csv.FieldProfile;
import com.inet.report.csv.ValueConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base class for the nodes of the document model. A SchemaNode can represent a table, a subtable or a
 * column. The model of SchemaNodes is created while parsing the file and the datatype of a node is
 * determined from its values when it is requested the first time.
 */
class SchemaNode
{
    @Nullable
    private final SchemaNode parent;

    @Nonnull
    private final String name;

    @Nonnull
    private final LinkedHashMap<String,SchemaNode> children = new LinkedHashMap<>();

    @Nonnull
    private final FieldProfile options;

    /**
     * Value of the current row only, overwritten by each addValue.
     */
    private String value;

    /**
     * -1 means the type has not been inferred or set yet.
     */
    private int type = -1;

    private ValueConverter<?> converter;

    /**
     * Samples collected for type inference. It is set to null once the type is fixed, and after
     * that addValue keeps only the current value.
     */
    private ArrayList<String> values = new ArrayList<>();

    private IdColumn idColumn;

    /**
     * Create a new Parent SchemaNode without a parent.
     * 
     * @param name the name of the node
     * @param locale the Locale to be used
     */
    SchemaNode( @Nonnull String name, Locale locale )
    {
        this( null, name, locale );
    }

    /**
     * Create a new SchemaNode.
     * 
     * @param parent the parent of the node, can be <code>null</code> for root nodes
     * @param name the name of the node
     * @param locale the Locale to be used
     */
    SchemaNode( @Nullable SchemaNode parent, @Nonnull String name, Locale locale )
    {
        this.parent = parent;
        this.name = name;
        this.options = new FieldProfile( locale );
    }

    /**
     * Notify the id column that the end of the current unique element was found and the next row must be
     * one higher.
     */
    void incrementId()
    {
        if( idColumn != null )
        {
            idColumn.increment();
        }
    }

    /**
     * Get the parent of this node or <code>null</code> for top level nodes.
     * 
     * @return the parent of this node or <code>null</code> for top level nodes.
     */
    @Nullable
    SchemaNode getParent()
    {
        return parent;
    }

    /**
     * Get the name of this node. Column names are unique names within a table (see {@link #getParent()}) but not
     * within the complete document.
     * 
     * @return the name of this node.
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Get the existing child defined by the given name or create a new one.
     * 
     * @param name the name of the child.
     * @return the child node
     */
    @Nonnull
    SchemaNode getOrCreateChild( @Nonnull String name )
    {
        SchemaNode child = children.get( name );
        if( child == null )
        {
            // The first child of a node at depth two or more gets an AliasField to the parent's
            // IdColumn, placed ahead of the first real child. This creates the parent's IdColumn
            // if needed.
            if( children.size() == 0 )
            {
                //the first child of a node in a subtable gets an AliasField that points to the IdColumn of the parent.
                if( parent != null && parent.getParent() != null )
                {
                    SchemaNode aliasField = new AliasField( parent, parent.getIdColumn(), options.getLocale() );
                    children.put( aliasField.getName(), aliasField );
                }
            }

            // add a new child
            child = new SchemaNode( this, name, options.getLocale() );
            children.put( name, child );
        }
        return child;
    }

    @Nonnull
    private IdColumn getIdColumn()
    {
        if( idColumn == null )
        {
            String idName = name + "_Id";
            // The IdColumn gets this node's parent as parent but is stored among this node's
            // children, e.g. table "order" gains "order_Id".
            idColumn = new IdColumn( parent, idName, options.getLocale() );
            children.put( idName, idColumn );
        }
        return idColumn;
    }

    /**
     * Get all known chlidren of this node.
     * 
     * @return all known chlidren of this node.
     */
    @Nonnull
    Collection<SchemaNode> getChildren()
    {
        // move all nodes that are not plain SchemaNodes (id columns, alias fields) to the end of the map
        String[] array = children.keySet().toArray( new String[children.size()] );
        for( String name : array )
        {
            SchemaNode node = children.get( name );
            if( node.getClass() != SchemaNode.class )
            {
                // move the node to the end of the map
                children.remove( name );
                children.put( name, node );
            }
        }
        return children.values();
    }

    /**
     * Get the number of children of this node.
     * 
     * @return the number of children of this node.
     */
    int getChildCount()
    {
        return children.size();
    }

    /**
     * Add a text character value.
     * 
     * @param value the character for this node
     */
    void addValue( @Nonnull String value )
    {
        this.value = value;
        // Once the type is fixed, values is null and new samples no longer reach the analyzer.
        if( values != null )
        {
            options.analyze( value );
            values.add( value );
        }
    }

    /**
     * Get the (converted) value of this node.
     * 
     * @return the (converted) value of this node.
     */
    Object getValue()
    {
        if( converter != null )
        {
            // A value that cannot be converted is logged and returned as the raw string.
            try
            {
                return converter.convert( value );
            }
            catch( Exception e )
            {
                ReportHelper.printStackTrace( e );
            }
        }

        return value;
    }

    /**
     * Clear the current value
     */
    void clearValue()
    {
        value = null;
    }

    /**
     * Set the datatype of this node.
     * 
     * @param type the datatype of this node
     */
    void setType( int type )
    {
        this.type = type;
        // An explicit type discards the samples and skips inference. getConverter then builds the
        // converter on demand.
        values = null;
    }

    /**
     * Get the current type of the node. If this is the first call to this method, the type is inferred from the
     * nodes values and {@link FieldProfile}. The values can not be retrieved later.
     * 
     * @return the type of this node.
     */
    int getType()
    {
        if( type == -1 )
        {
            type = inferType();
            values = null;
        }
        return type;
    }

    private int inferType()
    {
        // An empty node has max length 0. The checks run in order: date, number, boolean, time.
        // The first converter that accepts every sample wins.
        if( options.isIp() || options.getMaxLength() == 0 )
        {
            return 11;
        }

        if( options.isDate() )
        {
            DateChecker dateConverter = new DateChecker( options );
            this.converter = dateConverter;
            if( allValuesConvertible() )
            {
                return dateConverter.usesZone() ? 15 : 9;
            }
        }

        if( options.isNumber() )
        {
            converter = new NumberParser( options );
            if( allValuesConvertible() )
            {
                return 6;
            }
        }

        if( options.isBoolean() )
        {
            converter = new BooleanParser();
            if( allValuesConvertible() )
            {
                return 8;
            }
        }

        if( options.isTime() )
        {
            converter = new TimeParser( options );
            if( allValuesConvertible() )
            {
                return 10;
            }
        }
        //fallback
        converter = null;
        return 11;
    }

    private boolean allValuesConvertible()
    {
        try
        {
            // values is still set here because getType clears it only after inferType returns.
            for( int i = 0; i < values.size(); i++ )
            {
                converter.convert( values.get( i ) );
            }
            return true;
        }
        catch( Exception e )
        {
            // at least one value can't be converted
        }
        return false;
    }

    /**
     * Returns the {@link ValueConverter} to convert string values of this node to a object.
     * 
     * @return the {@link ValueConverter} to convert string values of this node to a object.
     */
    ValueConverter<?> getConverter()
    {
        if( converter == null )
        {
            // For any other type the converter stays null and getValue returns the raw string.
            switch( type )
            {
                case 9:
                case 15:
                    if( options.isDate() )
                    {
                        converter = new DateChecker( options );
                    }
                    break;
                case 6:
                    if( options.isNumber() )
                    {
                        converter = new NumberParser( options );
                    }
                    break;
                case 8:
                    if( options.isBoolean() )
                    {
                        converter = new BooleanParser();
                    }
                    break;
                case 10:
                    if( options.isTime() )
                    {
                        converter = new TimeParser( options );
                    }
                    break;
            }
        }
        return converter;
    }

    /**
     * Get the path to the root node in the format <code>root/child/node.</code>
     * 
     * @return the path to the root node in the format <code>root/child/node.</code>
     */
    @Override
    public String toString()
    {
        if( parent == null )
        {
            return name;
        }
        // Recursive, e.g. "root/order/item".
        return parent + "/" + name;
    }
}
