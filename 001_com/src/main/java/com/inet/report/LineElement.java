package com.inet.report;

import java.util.List;

/**
 * A horizontal or vertical line of a section. A horizontal line shows only its top border, a vertical
 * line only its left border.
 */
public class LineElement extends AbstractSection
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates a line.
     *
     * @param engine the report engine
     * @param container the section of the line
     */
    LineElement( ReportEngine2 engine, ReportContainer container )
    {
        super( 37, engine, container );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getSectionName()
    {
        return "line";
    }

    /**
     * {@inheritDoc} A line has no children.
     */
    @Override
    public List<? extends ReportElement2> getChildren2()
    {
        return null;
    }
}
