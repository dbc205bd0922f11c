package com.inet.report.grouping;

import com.inet.report.Area2;
import com.inet.report.CsvExport2;
import com.inet.report.PropertyFormula;
import com.inet.report.AreaPairRenderer;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.TextElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Scan the sections and collect the visible items and the fields of their text elements.
 */
public class GroupCollector
{
    /**
     * Visible sections in collection order: headers from outermost to innermost, then footers from
     * innermost to outermost.
     */
    private List<ReportContainer> visibleItems = new ArrayList<ReportContainer>();

    private AreaPairRenderer[] sections;

    private List<Integer> columnTypes;

    private CsvExport2 context;

    private List<GroupField> groupFields;

    /**
     * Maps a field name to its index in groupFields. This holds only while groupFields contains
     * exactly the fields added here, so the list passed in should start empty.
     */
    private HashMap<String, Integer> fieldIndexByName = new HashMap<String, Integer>();

    /**
     * For each visible item, the size of groupFields after its fields were added; that is an
     * exclusive end index into groupFields.
     */
    private HashMap<ReportContainer, Integer> itemGroupEnds = new HashMap<ReportContainer, Integer>();

    /**
     * Create a new Group List.
     * @param context the report context
     * @param cfields the list that receives the group fields
     * @param sections the report sections to collect from
     * @param columnTypes type informations for the columns, can be null
     */
    public GroupCollector( CsvExport2 context, List<GroupField> cfields, AreaPairRenderer[] sections, List<Integer> columnTypes )
    {
        this.sections = sections;
        this.columnTypes = columnTypes;
        this.context = context;
        this.groupFields = cfields;
    }

    /**
     * Collects all items and assign column data to it.<br>
     * The returning list holds the visible items of the headers first and then those of the footers.
     * @return a list of all visible items
     */
    public List<ReportContainer> collectItems()
    {
        // This order is required. assignGroups only handles items already in visibleItems, and
        // fillColumnTypes reads the groupFields that assignGroups creates.
        collectSectionItems();
        assignGroups( sections );
        fillColumnTypes();
        return visibleItems;
    }

    /**
     * Collect all items from headers and footers.
     */
    void collectSectionItems()
    {
        // headers from outermost to innermost
        for( int i = 0; i < sections.length; i++ )
        {
            AreaPairRenderer group = sections[i];
            // The first two sections and the last one are always included. Any other section is
            // included only if it has both a group field and a header. For example, with 5
            // sections, indices 0, 1 and 4 always count, while 2 and 3 count only with a field and
            // a header.
            if( i <= 1 || i >= sections.length - 1 || group.getField() != null && group.getHeader() != null )
            {
                addIfVisible( group.getHeader() );
            }
        }

        // from innermost group to outermost
        for( int i = sections.length - 2; i >= 0; i-- )
        {
            AreaPairRenderer group = sections[i];
            if( i <= 1 || group.getField() != null && group.getFooter() != null )
            {
                addIfVisible( group.getFooter() );
            }
        }
    }

    /**
     * Add the items of the area to the list, unless they are suppressed.<br>
     * If a item have a suppression formula and it is evaluated to "True" then the item is not included.<br>
     * If a item have no formula and is suppressed then the item is not included.
     * @param area the area to process
     */
    private void addIfVisible( Area2 area )
    {
        // An area that is suppressed without a formula hides all of its sections. If there is a
        // formula, each section is decided on its own.
        if( area.isAutoSize() && area.getSortFormula() == null )
        {
            // header/footer is completely hidden
            return;
        }
        for( int i = 0; i < area.getSectionCount(); i++ )
        {
            ReportContainer item = area.getSection( i );
            boolean addItem = true;
            // Check suppression formula
            PropertyFormula empty = item.getSortFormula();
            if( empty == null )
            {
                addItem = !item.isAutoSize();
            }
            else
            {
                try
                {
                    // Only formulas with evaluate time 0 are evaluated here. Any other formula
                    // leaves the section visible.
                    if( empty.getEvaluateTime() == 0 )
                    {
                        boolean evalLastRow = false;
                        ReportField formulaField = empty;
                        Object reportField = context.getDataCursor().getGroupValue( evalLastRow, formulaField );
                        // A result that is not a Boolean, or is null, keeps the section visible.
                        if( reportField instanceof Boolean )
                        {
                            addItem = !( (Boolean)reportField ).booleanValue();
                        }
                    }
                }
                catch( ReportException2 e )
                {
                    // An evaluation error is logged and the section stays visible.
                    ReportHelper.error( e );
                }
            }
            // A section with zero height is dropped even if nothing suppresses it.
            if( addItem && item.getHeight() == 0 )
            {
                // height is 0
                addItem = false;
            }
            if( addItem )
            {
                visibleItems.add( item );
            }
        }
    }

    /**
     * Assign the fileds to all elements belonging to the header and footer.
     * @param sections the sorted report sections
     */
    private void assignGroups( AreaPairRenderer[] sections )
    {
        // headers from outermost to innermost
        int length = sections.length;
        for( int i = 0; i < length; i++ )
        {
            AreaPairRenderer group = sections[i];
            if( i <= 1 || i >= sections.length - 1 || group.getField() != null && group.getHeader() != null )
            {
                // Headers get odd positions and footers get even ones. For 4 sections, the headers
                // get 1, 3, 5, 7 and the footers get 4, 2, 0.
                assignGroupsToItems( group.getHeader(), group, 2 * i + 1 );
            }
        }

        // from innermost group to outermost
        for( int i = length - 2; i >= 0; i-- )
        {
            AreaPairRenderer group = sections[i];
            if( i <= 1 || i >= sections.length - 1 || group.getField() != null && group.getFooter() != null )
            {
                assignGroupsToItems( group.getFooter(), group, 2 * i );
            }
        }
    }

    /**
     * Assign the fields in this area to the group.
     * @param header the area for any section
     * @param group the group
     * @param index the position of this header or footer
     */
    private void assignGroupsToItems( Area2 header, AreaPairRenderer group, int index )
    {
        for( int i = 0; i < header.getSectionCount(); i++ )
        {
            ReportContainer item = header.getSection( i );
            // Sections that were suppressed or had zero height receive no ColumnRef and no group
            // field.
            if( visibleItems.contains( item ) )
            {
                assignGroupsToItem( item, group, index );
            }
        }
    }

    /**
     * Assign the fields in this item to the group.
     * @param item the <code>ReportItem</code> e.g., a <code>Section</code> or a <code>GroupSection</code>
     * @param group the parent group for <code>item</code>
     * @param index the position of the header or footer
     */
    private void assignGroupsToItem( ReportContainer item, AreaPairRenderer group, int index )
    {
        ReportElement[] elements = item.getElements();
        for( int i = 0; i < elements.length; i++ )
        {
            ReportElement element = elements[i];
            // An element with a suppress formula is kept whatever the formula would return.
            if( element.isAutoSize() && element.getSortFormula() == null )
            {
                // hidden
                continue;
            }
            
            // Only text fields are supported currently
            if( element.getType() != 36 || element.getSection() == null )
            {
                continue;
            }

            // This cast relies on type 36 always being a TextElement.
            TextElement textElement = (TextElement)element;
            
            // get and check the field
            ReportField field = textElement.getSection();
            if( field == null )
            {
                continue;
            }
            
            int type = field.getType();
            int valueType = field.getValueType();

            
            // the value types 6 and 7 depend on the format of the element
            if( valueType == 6 || valueType == 7 )
            {
                // Value types 6 and 7 are remapped by the element format. Format 6 gives 7. Format
                // 2 with a non-zero number format gives 7. Format 2 with number format 0 keeps the
                // field's own type. Any other format gives 6.
                int stringOutputFormat = textElement.getSystemDefaultNumberType();
                if( stringOutputFormat == 6 )
                {
                    valueType = 7;
                }
                else if( stringOutputFormat == 2 )
                {
                    int numberFormat = textElement.getCurrencySymbolType();
                    if( numberFormat != 0 )
                    {
                        valueType = 7;
                    }
                }
                else
                {
                    valueType = 6;
                }
                
            }
            
            String name = field.getName();
            // The prefix check is case-sensitive. GroupField strips a different spelling of the
            // prefix.
            if( type == 12 && name.startsWith( "Groupname:" ) )
            {
                name = name.substring( "Groupname:".length() );
            }
            int fieldIndex;
            GroupField groupfield;
            Integer i2 = fieldIndexByName.get( name );
            if( i2 == null )
            {
                // New indices count up from 0 in order of first appearance. A repeated name reuses
                // the field, and the first valueType found for it is kept.
                fieldIndex = fieldIndexByName.size();
                groupfield = new GroupField( name, type, valueType );
                fieldIndexByName.put( name, fieldIndex );
                groupFields.add( groupfield );
            }
            else
            {
                fieldIndex = i2.intValue();
                groupfield = groupFields.get( fieldIndex );
            }

            // set group for the single item
            if( textElement.getUserObject() == null )
            {
                // but do not overwrite an existing reference
                textElement.setUserObject( new ColumnRef( fieldIndex, index ) );
            }

            // This must follow setUserObject, because GroupField.addItem casts the element's user
            // object to ColumnRef to sort by position.
            groupfield.addItem( textElement );
        }
        // If an item adds no new fields, its end equals the end of the item before it.
        itemGroupEnds.put( item, groupFields.size() );
    }

    /**
     * Fill the columnTypes from the GroupFields.
     */
    private void fillColumnTypes()
    {
        for( int i = 0; i < groupFields.size(); i++ )
        {
            GroupField groupField = groupFields.get( i );
            // When columnTypes is null, nothing is added. Otherwise it gets one width per group
            // field, in groupFields order.
            if( columnTypes != null )
            {
                int defaultWidth = CsvExport2.defaultWidthFor( groupField.getValueType() );
                columnTypes.add( Integer.valueOf( defaultWidth ) );
            }
        }
    }
    
    /**
     * The list of all visible items from {@link #collectItems()}.
     * To get the groupfields you can use the {@link ColumnRef} from {@link TextElement#getUserObject()}
     * 
     * @return the list of all visible items
     */
    public List<ReportContainer> getVisibleItems()
    {
        return visibleItems;
    }
    
    /**
     * Gets the size of the list of {@link GroupField} after the fields of a certain ReportItem were assigned.
     * 
     * @param reportItem the ReportItem as returned by {@link #getVisibleItems()}  
     * @return a list index of the list of {@link GroupField}, or -1 if the item is unknown
     */
    public int getItemGroupEnd( ReportContainer reportItem )
    {
        Integer end = itemGroupEnds.get( reportItem );
        if( end == null )
        {
            // This covers items that were never visible or whose area was not assigned.
            return -1;
        }
        return end;
    }
}
