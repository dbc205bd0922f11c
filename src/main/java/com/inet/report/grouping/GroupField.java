package com.inet.report.grouping;

import com.inet.report.TextElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Hold all data about the group field.<br>
 * The current value and the text elements that show it.
 */
public class GroupField
{

    private String fieldName;

    private int type;

    private int row;

    private String value;

    private Object payload;

    private List<TextElement> items = new ArrayList<TextElement>();

    private int valueType;

    /**
     * Field indices in GroupCollector follow the name before this stripping, so two names that
     * differ only by this prefix still make two fields.
     */
    GroupField( String field, int type, int valueType )
    {
        // Only the upper-case prefix is removed, and only for type 12.
        if( type == 12 && field.startsWith( "GROUPNAME:" ) )
        {
            field = field.substring( "GROUPNAME:".length() );
        }
        this.fieldName = field;
        this.type = type;
        this.valueType = valueType;
    }

    /**
     * Set the row.
     * @param row the new row
     */
    public void setRow( int row )
    {
        this.row = row;
    }

    /**
     * @return the row
     */
    public int getRow()
    {
        return row;
    }

    /**
     * @return the value type
     */
    public int getValueType()
    {
        return valueType;
    }

    /**
     * @return the fieldName
     */
    public String getFieldName()
    {
        return fieldName;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the payload
     */
    public Object getPayload()
    {
        return payload;
    }

    /**
     * Assign a new value to this column.
     * @param value the field
     * @param payload additional data for the field
     */
    public void setValue( String value, Object payload )
    {
        this.value = value;
        this.payload = payload;
    }

    /**
     * Every item added after the first must carry a ColumnRef as its user object, or the cast
     * throws.
     */
    void addItem( TextElement item )
    {
        // An element reached from more than one area is listed only once.
        if( items.contains( item ) )
        {
            // dont add the item twice
            return;
        }
        if( items.size() != 0 )
        {
            // keep the items sorted by descending position
            int pos = ( (ColumnRef)item.getUserObject() ).getPosition();
            // The list stays in descending order, and an equal position goes after the existing
            // ones. For example, positions [5, 3] plus 4 give [5, 4, 3], and plus 3 give [5, 3,
            // 3].
            for( int i = 0; i < items.size(); i++ )
            {
                int refpos = ( (ColumnRef)items.get( i ).getUserObject() ).getPosition();
                if( pos > refpos )
                {
                    items.add( i, item );
                    return;
                }
            }
        }
        items.add( item );
    }

    /**
     * @return the list of items
     */
    public List<TextElement> getItems()
    {
        return items;
    }

    /**
     * @return the type
     */
    int getType()
    {
        return type;
    }
}
