/*
 * Answers label lookups for one crosstab axis, using the report's row headers for GroupAxis.Row
 * and its column headers otherwise. Label positions are fixed per header level in the constructor,
 * while the other methods read headers and cells on each call.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrosstabHeader;
import com.inet.report.CrosstabHeaders;
import com.inet.report.TextElement;
import com.inet.report.TextElement2;
import com.inet.report.crosstab.GroupTree.GroupAxis;
import com.inet.report.crosstab.GroupingModel.LabelPosition;
import com.inet.report.font2.FontWidthHelper;

import javax.annotation.Nonnull;

/**
 * Default implementation of {@link GroupDataSource}
 */
public class GroupLabelProvider implements GroupDataSource
{

    private final CrossTab report;

    private final CrosstabHeaders headers;

    private final LabelPosition[] labelPositions;

    /**
     * @param report the report
     * @param type axis type
     */
    public GroupLabelProvider( CrossTab report, GroupAxis type )
    {
        this.report = report;
        this.headers = ( type == GroupAxis.Row ) ? report.getRows() : report.getColumns();

        // A shadowed header becomes SuppressGroupLabel or Suppress. Otherwise hasSideLine is
        // checked on the whole header set, so every unshadowed level gets the same choice, AsFirst
        // or AsLast.
        this.labelPositions = new LabelPosition[headers.size()];
        for( int i = 0; i < labelPositions.length; i++ )
        {
            CrosstabHeader header = headers.getHeader( i );
            if( FontWidthHelper.isShadowed( header ) )
            {
                if( FontWidthHelper.isSuppressedGroupLabel( header ) )
                {
                    labelPositions[i] = LabelPosition.SuppressGroupLabel;
                }
                else
                {
                    labelPositions[i] = LabelPosition.Suppress;
                }
            }
            else if( FontWidthHelper.hasSideLine( headers ) )
            {
                labelPositions[i] = LabelPosition.AsFirst;
            }
            else
            {
                labelPositions[i] = LabelPosition.AsLast;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextElement getGroupValue( int x, int y, int level )
    {
        return report.getCells().getCell( x, y ).getCell( level );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public TextElement getChildBounds( int level )
    {
        // Returns the field element of the next deeper level, not of level itself.
        return headers.getHeader( level + 1 ).getFieldElement();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public TextElement getGroupTotalValue( int x, int y, int level )
    {
        // Same cell lookup as getGroupValue.
        return report.getCells().getCell( x, y ).getCell( level );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextElement2 getHeaderStyle( int level )
    {
        return headers.getHeader( level ).getTextElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CrosstabHeader getHeader( int level )
    {
        return headers.getHeader( level );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LabelPosition getLabelPosition( int level )
    {
        // A level outside 0 to headers.size() - 1 throws ArrayIndexOutOfBoundsException;
        // GroupBranch.layout asks for its own depth and the one below.
        return labelPositions[level];
    }

}
