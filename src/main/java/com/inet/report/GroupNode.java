package com.inet.report;

import com.inet.lib.layout2.UrlUtils;
import com.inet.report.biff.OutputBuffer;

/**
 * A node of the group tree.
 */
public class GroupNode {

    /**
     * Type of a plain node.
     */
    static final byte TYPE_PLAIN = (byte)2;

    /**
     * Type of a sub group node whose start and end position are equal.
     */
    static final byte TYPE_SUBGROUP = (byte)3;

    /**
     * Reference to engine.
     */
    private ReportEngine2 report;

    /**
     * The title.
     */
    private String groupName;

    /**
     * Level in tree.
     */
    private byte level;

    /**
     * Level offset in tree to synchronize different sources.
     */
    private byte levelOffset;

    /**
     * The group number of this node, shifted by the instance number of the engine.
     */
    private int groupNumber = -1;

    /**
     * The URL parameters of this node.
     */
    private String urlParams;

    /**
     * Starting position of this element.
     */
    int fromY = -1;

    /**
     * End position of this element.
     */
    int toY = -1;

    /**
     * Starting row of this element.
     */
    int fromRow = -1;

    /**
     * End row of this element.
     */
    int toRow = -1;

    /**
     * The row number of this node.
     */
    private int rowNumber = -1;

    /**
     * Y position to the current section to calculate the current event offsets.
     */
    private int yToCurrentPage;

    /**
     * Flag to know if the node name was set already.
     */
    private boolean nameLoaded = false;

    /**
     * Creates a simple group node.
     *
     * @param report the engine.
     * @param title the title.
     */
    GroupNode( ReportEngine2 report, String title ) {
        // Only the title is set here. An empty URL parameter string means this node carries no
        // link to a group.
        this.groupName = title;
        this.urlParams = "";
        this.report = report;
    }

    /**
     * Creates a new group node with group destination.
     *
     * @param report the engine.
     * @param offsetLevel the level of the node
     * @param offsetPosition the position of the group
     * @param state the state as url param.
     * @param loadNodeValue flag if the node info is loaded from the given node
     *            object
     * @param nodeObject the node object as group value.
     */
    GroupNode( ReportEngine2 report, int offsetLevel, int offsetPosition, StringBuilder state, boolean loadNodeValue, 
            Object nodeObject ) {
        // The name is loaded here only when loadNodeValue is set. Otherwise groupName stays null
        // and nameLoaded stays false, so refreshGroupName will still load it.
        this.report = report;
        if( loadNodeValue ) {
            String formattedName = report.getFormulaEngine().getSymbolTable().formatValue( nodeObject, true );
            // A null result from the formatter becomes "", so a loaded name is never null.
            this.groupName =  formattedName == null ? "" : String.valueOf( formattedName );
            nameLoaded = true;
        }
        // The level is narrowed to a byte, so values above 127 wrap to negative levels.
        setLevel( (byte)offsetLevel );

        // When top group links are disabled, level-1 nodes get no URL parameters and so no link
        // target.
        if( offsetLevel == 1 && report.getEngine().isTopGroupLinkDisabled() ) {
            this.urlParams = "";
        } else {
            // The state and the engine suffix are URL-encoded together, and the position is
            // shifted by the engine offset. For example, position 3 with groupPositionOffset 10
            // gives "&group=13".
            this.urlParams =
                "&sf=" + UrlUtils.encode( state + report.stateSuffix ) + "&group=" + (offsetPosition + report.groupPositionOffset);//NONNLS
        }
    }

    /**
     * Update the title.
     *
     * @param refresh flag to force the reload of the title.
     */
    public void refreshGroupName( boolean refresh ) {
        // Levels start at 1 while group indexes start at 0, so level 1 maps to group 0. The group
        // is looked up even when nothing gets reloaded.
        AreaPairRenderer group = report.getGroup( getLevel() - 1 );
        if( !nameLoaded || refresh ) {
            try {
                // A forced refresh always reloads and skips the cached decision below.
                boolean isValid = refresh;
                if( !refresh ) {
                    // The decision is computed once per group and stored on the Group, so every
                    // node of that group reuses it. Both operands of the non-short-circuit & are
                    // always evaluated.
                    if( group.hierarchicalFlag == null ) {
                        //flag if node title is from a record field or from a group value (summary field or special text field).
                        isValid = !ReportEnvironment.containsElement( group.getGroupNameFormula(), SummaryField.class, true )      
                                  & (group.getSort() != 4 || group.getCustomizeNameMode() == 0);
                        group.hierarchicalFlag = isValid;
                    } else {
                        isValid = group.hierarchicalFlag;
                    }
                }
                //title depends on group field -> load the node  
                if( isValid ) {
                    // This reads the cursor's current group value, so the result depends on where
                    // the data cursor stands at the time of the call.
                    Object nodeValue = report.getDataCursor().getGroupValue( true, group.getGroupName() );
                    String formattedName = report.getFormulaEngine().getSymbolTable().formatValue( nodeValue, true );
                    this.groupName =  formattedName == null ? "" : String.valueOf( formattedName );
                    nameLoaded = true;
                }
            } catch( Throwable t ) {
                ReportHelper.error( "problem in retrieving group value for tree node." );//NONNLS
                ReportHelper.printStackTrace( t );
                this.groupName = "";
            }
        }
    }

    /**
     * Update properties.
     *
     * @param number the group number.
     */
    void update( int number ) {
        // The number is shifted by the engine's instance number. For example, group 5 in instance
        // 100 is stored as 105. It stays -1 until this is called.
        this.groupNumber = number + report.instanceNumber;
    }

    /**
     * Returns the row number of this node.
     *
     * @return the row number.
     */
    protected int getRowNumber() {
        return rowNumber;
    }

    /**
     * Sets the row number of this node.
     *
     * @param rowNumber the row number.
     */
    public void setRowNumber( int rowNumber ) {
        this.rowNumber = rowNumber;
    }

    /**
     * Sets the offset that is added to the level of the node.
     *
     * @param levelOffset to use .
     */
    void setLevelOffset( int levelOffset ) {
        // Narrowed to a byte like the level, so large offsets wrap.
        this.levelOffset = (byte)levelOffset;
    }

    /**
     * Writes the node as binary data.
     *
     * @param buffer target stream.
     */
    void writeTo( OutputBuffer buffer ) {

        // This marker number comes before each node record.
        buffer.writeNumber( '[' );

        int sizePosition = buffer.size();
        // level
        buffer.writeNumber( getLevel() + levelOffset );
        // type
        buffer.writeNumber( getType() );
        // group number
        buffer.writeNumber( groupNumber );

        // The strings and the range ints follow in this fixed order, and a reader has to consume
        // them in the same order.
        buffer.writeUTF( urlParams );
        buffer.writeUTF( groupName );
        buffer.writeNumber( fromY );
        buffer.writeNumber( toY );
        buffer.writeNumber( fromRow );
        buffer.writeNumber( toRow );

        // write size
        buffer.insertLength( sizePosition, buffer.size() - sizePosition );
    }

    /**
     * Return a string containing the information of this node.
     *
     * @return a string.
     */
    public String paramString() {
        // 200 is only the initial capacity; the builder grows for longer names or URL parameters.
        StringBuilder builder = new StringBuilder( 200 );
        // build string
        builder.append( "GroupNumber: " );
        builder.append( groupNumber );
        builder.append( ' ' );

        builder.append( "Level: " );
        builder.append( level );
        builder.append( '+' );
        builder.append( levelOffset );
        builder.append( ' ' );

        builder.append( "From: " );
        builder.append( fromRow );
        builder.append( '/' );
        builder.append( fromY );
        builder.append( ' ' );

        builder.append( "yToCurrentPage: " );
        builder.append( yToCurrentPage );
        builder.append( ' ' );

        builder.append( "To: " );
        builder.append( toRow );
        builder.append( '/' );
        builder.append( toY );
        builder.append( ' ' );

        builder.append( "Type: " );
        builder.append( getType() );
        builder.append( ' ' );

        builder.append( "Titel: " );
        builder.append( groupName );
        builder.append( ' ' );

        builder.append( urlParams );

        return builder.toString();
    }

    /**
     * Returns the node name.
     *
     * @return the name of the node.
     */
    public String getName() {
        return groupName;
    }

    /**
     * To prepare the node to update the group offset within a section range.
     *
     * @param yToSection The y position from start of the section.
     */
    void setYToCurrentPage( int yToSection ) {
        // updateRange copies this value into fromY/toY, so it has to be set before updateRange is
        // called.
        yToCurrentPage = yToSection;
    }

    /**
     * Set level.
     *
     * @param level to set.
     */
    void setLevel( byte level ) {
        this.level = level;
    }

    /**
     * Update range offset of node.
     *
     * @param offset the offset the node moves to.
     */
    void updateRange( int offset ) {
        // The range can only be pulled back to the offset, never pushed forward. An unset -1 row
        // is never larger than an offset of -1 or more, so unset ranges stay unset. For example,
        // fromRow 7 with offset 5 becomes 5, and fromY takes yToCurrentPage.
        if( fromRow > offset ) {
            fromRow = offset;
            fromY = yToCurrentPage;
        }
        if( toRow > offset ) {
            toRow = offset;
            toY = yToCurrentPage;
        }
    }
    
    /**
     * @return Returns the level.
     */
    public byte getLevel() {
        return level;
    }

    /**
     * Returns the offset for the synchronized child source.
     *
     * @return level to use.
     */
    public byte getLevelOffset() {
        return levelOffset;
    }

    /**
     * Returns the type of the node.
     *
     * @return the node type.
     */
    public int getType() {
        // Level 0 is always plain. A node with level above 0 whose four range fields are all still
        // -1 also counts as a sub group, because its start and end are equal.
        if( level > 0 && fromRow == toRow && fromY == toY ) {
            return TYPE_SUBGROUP;

        } else {
            return TYPE_PLAIN;
        }
    }

    /**
     * Returns a string to build the document url of the node.
     *
     * @return parameters
     */
    public String getUrlParams() {
        return urlParams;
    }

    /**
     * Returns the group number of this node.
     *
     * @return the group number
     */
    public int getGroupNumber() {
        return groupNumber;
    }
}
