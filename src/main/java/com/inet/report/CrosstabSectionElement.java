package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A report element that represents a section of a crosstab. All its properties are delegated to a crosstab header.
 */
@Deprecated
public class CrosstabSectionElement extends ReportElement
 { 


    /**
     * The header this element delegates to.
     */
    private final CrosstabHeader target;

    /**
     * The crosstab. Used to get all elements/cells with this header.
     */
    private final CrossTab crosstab;


    /**
     * Creates a new instance of this element to report.
     *
     * @param target the header to use
     * @param re the parent report engine
     * @param container the parent report section
     * @param crosstab The crosstab this header is part of.
     */
    CrosstabSectionElement( CrosstabHeader target, ReportEngine2 re, ReportContainer container, CrossTab crosstab )
    {
        // This element keeps no layout or format state of its own. Every accessor below reads or
        // writes the header, so two elements over the same header always agree.
        super( 52, re, container );
        this.target = target;
        this.crosstab = crosstab;
    }

    /**
     * Returns the section header.
     *
     * @return the header
     */
    CrosstabHeader getTarget()
    {
        return target;
    }

    /**
     * Returns if the row is visible..
     *
     * @return if the row is visible.
     * @deprecated use {@link CrosstabHeader#isSuppressSubTotal()}
     */
    @Deprecated
    public boolean isVisible()
    {
        // Reads the same header flag that setVisible writes, so a value set there comes back here
        // as is.
        return target.isSuppressSubTotal();
    }

    /**
     * Returns an formula executed on layout for this section.
     *
     * @return the formula
     * @deprecated use {@link CrosstabHeader#getSubTotalFormula()}
     */
    @Deprecated
    public PropertyFormula getTopBorder() {
        return target.getSubTotalFormula();
    }

    /**
     * Set if this section is visible after layout.
     *
     * @param show true if this section is visible
     * @deprecated use {@link CrosstabHeader#setSuppressSubTotal(boolean)}
     */
    @Deprecated
    public void setVisible( boolean show ) {
        target.setSuppressSubTotal( show );
    }

    /**
     * Set a formula executed on layout for this element.
     *
     * @param top the formula
     * @deprecated use {@link CrosstabHeader#setSubTotalFormula(Formula)}
     */
    @Deprecated
    public void setTopBorder( PropertyFormula top ) {
        target.setSubTotalFormula( top );
    }

    /**
     * Set if this section prints his content for each element.
     *
     * @param show true if this section prints his content for each element
     * @deprecated use {@link CrosstabHeader#setSuppressGroupLabel(boolean)}
     */
    @Deprecated
    public void setPrintable( boolean show ) {
        target.setSuppressGroupLabel( show );
    }

    /**
     * Set a formula executed on layout for this element.
     *
     * @param border the formula
     * @deprecated use {@link CrosstabHeader#setGroupLabelFormula(Formula)}
     */
    @Deprecated
    public void setBottomBorder( PropertyFormula border )
    {
        target.setGroupLabelFormula( border );
    }

    /**
     * Returns if this section prints his content for each element.
     *
     * @return true if this section prints his content for each element
     * @deprecated use {@link CrosstabHeader#isSuppressGroupLabel()}
     */
    @Deprecated
    public boolean isPrintable() {
        // isPrintable and setPrintable share the header's suppress-group-label flag, just as
        // isVisible and setVisible share its suppress-subtotal flag.
        return target.isSuppressGroupLabel();
    }

    /**
     * Returns a formula executed on layout for this element.
     *
     * @return the formula
     * @deprecated use {@link CrosstabHeader#getGroupLabelFormula()}
     */
    @Deprecated
    public PropertyFormula getBottomBorder()
    {
        return target.getGroupLabelFormula();
    }

    /**
     * Returns the element back- and border-template.
     *
     * @return the element
     * @deprecated use {@link CrosstabHeader#getTemplate()}
     */
    @Deprecated
    public AreaPairRenderer getStyle2() {
       return target.getTemplate();
    }

    /**
     * Returns the header label.
     *
     * @return the header label
     * @deprecated use {@link CrosstabHeader#getTextElement()}
     */
    @Deprecated
    public TextElement2 getHeaderText()
    {
        return target.getTextElement();
    }
    
    
    /**
     * Adds a header label.
     * 
     * @param textElement groupHeader
     */
    void addHeader( TextElement2 textElement )
    {
        // Replaces any label the header already holds. The header keeps one text element, so a
        // second call does not add a second label.
        target.setTextElement( textElement );
    }

    /**
     * Returns the field label.
     *
     * @return the field label
     * @deprecated use {@link CrosstabHeader#getFieldElement()}
     */
    @Deprecated
    public TextElement getFieldElement() {
        return target.getFieldElement();
    }
    
    /**
     * Add a field
     * 
     * @param field the label
     */    
    void addField( TextElement field )
    {
        // Same as addHeader: the header's field element is replaced, not added to.
        target.setFieldElement( field );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setX( int x )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setY( int y )
    {
    }

    /**
     * Sets the section bounds.
     *
     * @param bounds the bounds
     */
    void setBounds( int... bounds )
    {
        // setX and setY above do nothing, so the position can only change through the header. This
        // call hands the array to the header unchanged.
        target.setBounds( bounds );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void setTopLineStyle( int style )
    {
        // The line-style getter and setter map to the header's background color. The line-color
        // pair maps to the header's background-color formula. No line settings are stored on this
        // element.
        target.setBackgroundColor( style );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getTopLineStyle()
    {
        return target.getBackgroundColor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void setTopLineColor( PropertyFormula color )
    {
        target.setBackgroundColorFormula( color );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public PropertyFormula getTopLineColor()
    {
        return target.getBackgroundColorFormula();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getX()
    {
        return target.getX();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getY()
    {
        return target.getY();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getWidth()
    {
        return target.getWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getHeight()
    {
        return target.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public ReportField getSection()
    {
        return target.getDataSource();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void setSection( ReportField section )
    {
        target.setDataSource( section );
    }

    /**
     * @return the elements which get this section permanently
     */
    @Deprecated
    public List<GroupElement> getCells()
    {
        // Builds a new list on each call by scanning every crosstab cell. A cell counts only if
        // its section element is this very instance, compared by identity and not by equals. With
        // no matching cell the list is empty, never null.
        List<GroupElement> cells = new ArrayList<GroupElement>();
        for( int i = 0; i < crosstab.getCellCount(); i++ )
        {
            GroupElement el = crosstab.getCell( i );
            if( el.getSectionElement() == this )
                cells.add( el );
        }
        return cells;
    }

    /**
     * Change some attribute of this element
     *
     * @param propertyIndex the index of the attribute
     * @param newValue a string with the new value
     */
    void setProperty( int propertyIndex, String newValue )
    {
        switch( propertyIndex )
        {
            case 451 :
                // Index 451 drives the group-label flag and 452 the subtotal flag, the same
                // pairing as in setFormulaByProperty. Other indices are ignored. Boolean.valueOf
                // gives true only for "true" in any letter case, so null or any other text sets
                // false.
                setPrintable( Boolean.valueOf( newValue ) );
                break;
            case 452 :
                setVisible( Boolean.valueOf( newValue ) );
                break;
            default:
                break;
        }
    }


    @Override
    void setFormulaByProperty( PropertyFormula f )
    {
        // Index 451 sets the group-label formula, 452 the subtotal formula and 1073 the
        // background-color formula. Any other index is left to the superclass.
        switch( f.propertyIndex )
        {
            case 451:
                target.setGroupLabelFormula( f );
                break;
            case 452:
                target.setSubTotalFormula( f );
                break;
            case 1073:
                target.setBackgroundColorFormula( f );
                break;
            default:
                super.setFormulaByProperty( f );
        }
    }

    @Override
    public List<PropertyFormula> getFormulas()
    {
        // Appends the subtotal formula (getTopBorder) and the group-label formula
        // (getBottomBorder) to the list from the superclass, skipping each one that is null.
        List<PropertyFormula> list = super.getFormulas();
        if( getTopBorder() != null )
        {
            list.add( getTopBorder() );
        }
        if( getBottomBorder() != null )
        {
            list.add( getBottomBorder() );
        }
        return list;
    }

    @Override
    public List<? extends ReportElement2> getChildren2()
    {
        // Returns null, not an empty list, so callers have to check for null before iterating.
        return null;
    }
    
   
 }
