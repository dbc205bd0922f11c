package com.inet.report.crosstab;

import com.inet.report.CrosstabHeader;
import com.inet.report.TextElement;
import com.inet.report.TextElement2;
import com.inet.report.crosstab.GroupingModel.LabelPosition;

/**
 * Data model for the group tree.
 */
public interface GroupDataSource
{

    /**
     * @param x 
     * @param y 
     * @param level 
     * @return the label for the group in the nested <code>level</code>
     * corresponding to the cell in the intersection {x,y}.
     */
    public TextElement getGroupValue( int x, int y, int level );

    /**
     * @param level 
     * @return the field element of the header in the nested level after <code>level</code>
     */
    public TextElement getChildBounds( int level );

    /**
     * @param x 
     * @param y 
     * @param level 
     * @return the value for total of the group in the 
     * level <code>level</code>
     */
    public TextElement getGroupTotalValue( int x, int y, int level );

    /**
     * @param level 
     * @return the textElement for the header in the nested <code>level</code>
     */
    public TextElement2 getHeaderStyle( int level );

    /**
     *
     * @param level
     * @return the {@link CrosstabHeader} for the header in the nested
     * <code>level</code>
     */
    public CrosstabHeader getHeader( int level );

    /**
     * Returns where to show the label on the summary.
     * @param level The nested level
     * @return the position.
     */
    public LabelPosition getLabelPosition( int level );

}
