package com.inet.report.grouping;

/**
 * Reference to a datafield.
 */
public class ColumnRef
{
    /**
     * Not assigned anywhere in the shown code, so it reads 0 unless set elsewhere.
     */
    private int valueType;

    private int rowIndex;

    private int groupIndex;

    private boolean skip;

    /**
     * GroupCollector passes 2 * i + 1 for a header and 2 * i for a footer of section i, so headers
     * and footers of the same section never share a position.
     */
    private int position = 0;

    /**
     * Creates a reference to a column.
     * @param groupIndex index of the {@link GroupField} in the list filled by the {@link GroupCollector}
     * @param position the position of the section the element belongs to
     */
    public ColumnRef( int groupIndex, int position )
    {
        // Index into the GroupField list; it is only valid for the list that the GroupCollector
        // filled.
        this.groupIndex = groupIndex;
        this.position = position;
    }

    /**
     * @return the value type
     */
    public int getValueType()
    {
        return valueType;
    }

    /**
     * @return a index into the rows
     */
    public int getRowIndex()
    {
        return rowIndex;
    }

    /**
     * @return the index of the {@link GroupField}
     */
    public int getGroupIndex()
    {
        return groupIndex;
    }

    /**
     * Mark if the ColumnRef skips an field.
     * @param skip if true skip this field, otherwise use the field
     */
    public void setSkip( boolean skip )
    {
        this.skip = skip;
    }

    /**
     * @return true if this columnref is just a empty filler
     * @see #setSkip(boolean)
     */
    public boolean isSkip()
    {
        return skip;
    }

    /**
     * 
     * @return the position of the section the element belongs to
     */
    public int getPosition()
    {
        return position;
    }
}
