/*
 * Defines the line element of a section. It registers as element type 37, has no children and
 * fixes the attribute defaults that decide what gets written. initLayout applies its style once
 * and then sets modified, so later calls leave a style chosen after reading untouched.
 */
package com.inet.report;

import java.util.List;

import com.inet.report.cache3.AttributeMap;

/**
 * A horizontal or vertical line of a section. A horizontal line shows only its top border, a vertical
 * line only its left border.
 */
public class LineElement extends AbstractSection
{
    private static final long serialVersionUID = 1L;

    /**
     * The defaults of the line attributes. An attribute with its default value is not written.
     */
    static final AttributeMap ATTRIBUTE_DEFAULTS = new AttributeMap();
    static
    {
        ATTRIBUTE_DEFAULTS.put( 1099, Integer.valueOf( 1 ) );
        ATTRIBUTE_DEFAULTS.put( 1102, Integer.valueOf( 20 ) );
    }

    /**
     * Creates a line.
     *
     * @param engine the report engine
     * @param container the section of the line
     */
    LineElement( ReportEngine2 engine, ReportContainer container )
    {
        // 37 is the type code that ReportContainer checks before casting an element to LineElement
        // in its layout methods.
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
        // Callers get null rather than an empty list, so they must check before iterating.
        return null;
    }

    /**
     * Gives a line read without a Style attribute the default style 1.
     */
    void initLayout()
    {
        if( !modified )
        {
            setLineStyle( 1 );
            // Setting modified after the style makes any second call a no-op.
            modified = true;
        }
    }
}
