package com.inet.report.crosstab;

import com.inet.report.CrosstabSection;
import com.inet.report.AreaPairRenderer;
import com.inet.report.SummaryField;
import com.inet.report.crosstab.GroupTree.GroupAxis;

/**
 * Data for grouping.
 */
public interface GroupingModel
{

    /**
     * Defines where a group label is shown.
     */
    public static enum LabelPosition
    {
        /**
         * In summary of first child.
         */
        AsFirst,
        /**
         * In summary of last child.
         */
        AsLast,
        /**
         * No summary is shown. The level is hidden.
         */
        Suppress,
        /**
         * No summary label is shown.
         */
        SuppressGroupLabel
    }

    /**
     *
     * @return the count of nested row headers
     */
    public int getRowHeaderCount();

    /**
     *
     * @param level the nested level of the row header.
     * @return the header
     */
    public AreaPairRenderer getRowHeader( int level );

    /**
     *
     * @return the count of nested column headers
     */
    public int getColumnHeaderCount();

    /**
     *
     * @param level the nested level of the column header.
     * @return the header
     */
    public AreaPairRenderer getColumnHeader( int level );

    /**
     * @return the number of grouped fields
     */
    public int getGroupCount();

    /**
     *
     * @param index the group index
     * @return the group field
     */
    public SummaryField getField( int index );

    /**
     * The building information for the crosstab
     * @return the information
     */
    public CrosstabBuilder getData();

    /**
     * The data source for the group model of the given axis.
     *
     * @param type The axis the source is created for.
     * @return A data source.
     */
    public GroupDataSource getSource( GroupAxis type );

    /**
     *
     * @return the options
     */
    public CrosstabSection getOptions();
}
