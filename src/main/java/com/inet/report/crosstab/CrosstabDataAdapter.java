/*
 * Adapts a crosstab display cell to GroupingModel. Header templates, value fields and options come
 * from the cell's CrossTab, and the builder comes from the cell itself. One GroupLabelProvider per
 * axis serves group values, and header counts and indexes skip the first header of each axis.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrosstabSection;
import com.inet.report.AreaPairRenderer;
import com.inet.report.SummaryField;
import com.inet.report.layout.element.DisplayCell;

public class CrosstabDataAdapter implements GroupingModel
{

    private final DisplayCell crosstab;

    private final CrossTab report;

    private final GroupDataSource rowHelper;

    private final GroupDataSource columnHelper;

    public CrosstabDataAdapter( DisplayCell crosstab )
    {
        this.crosstab = crosstab;
        report = crosstab.getCell();
        rowHelper = new GroupLabelProvider( report, GroupTree.GroupAxis.Row );
        columnHelper = new GroupLabelProvider( report, GroupTree.GroupAxis.Column );
    }

    @Override
    public int getRowHeaderCount()
    {
        // The header at position 0 is left out, so a CrossTab with 3 row headers reports 2, and
        // getRowHeader(0) returns the template at position 1.
        return report.getRows().size() - 1;
    }

    @Override
    public AreaPairRenderer getRowHeader( int index )
    {
        return report.getRows().getHeader( index + 1 ).getTemplate();
    }

    @Override
    public int getColumnHeaderCount()
    {
        return report.getColumns().size() - 1;
    }

    @Override
    public AreaPairRenderer getColumnHeader( int index )
    {
        return report.getColumns().getHeader( index + 1 ).getTemplate();
    }

    @Override
    public int getGroupCount()
    {
        return report.getCells().getElementCount();
    }

    @Override
    public SummaryField getField( int index )
    {
        return report.getCells().getElement( index );
    }

    @Override
    public CrosstabSection getOptions()
    {
        return report.getSection2();
    }

    @Override
    public CrosstabBuilder getData()
    {
        return crosstab.getRenderer();
    }

    @Override
    public GroupDataSource getSource( GroupTree.GroupAxis axis )
    {
        // Any axis other than Row gets the column helper.
        return axis == GroupTree.GroupAxis.Row ? rowHelper : columnHelper;
    }

}
