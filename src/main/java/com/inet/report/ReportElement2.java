package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Any element in a ReportEngine.
 */
public abstract class ReportElement2 implements SectionContainer, ElementHandler, Serializable
{

    final int type;

    final ReportEngine2 owner;

    int x;

    int y;

    int width;

    int height;

    PropertyFormula backgroundColorFormula;

    /**
     * -1 is the initial background color value until setTopLineStyle or copyFrom changes it.
     */
    int backgroundColor = -1;

    PropertyFormula suppressFormula;

    boolean suppress;

    /** true if the element is hidden in exports that use the export visibility */
    boolean hiddenOnExport;

    /** the formula that decides per record whether the element is hidden in such exports, or null */
    PropertyFormula hiddenOnExportFormula;

    /**
     * @return true if the element is hidden in exports that use the export visibility
     */
    public boolean isHiddenOnExport() {
        return hiddenOnExport;
    }

    /**
     * @param hidden true to hide the element in exports that use the export visibility
     */
    public void setHiddenOnExport( boolean hidden ) {
        hiddenOnExport = hidden;
    }

    /**
     * @return the formula that decides whether the element is hidden in exports, or null
     */
    public PropertyFormula getHiddenOnExportFormula() {
        return hiddenOnExportFormula;
    }

    PropertyFormula keepTogetherFormula;

    boolean keepTogether;

    transient PropertyChangeSupport propertyChangeSupport;

    transient VetoableChangeSupport vetoableChangeSupport;

    /**
     * The user object is transient, so it is null after deserialization.
     */
    transient Object userObject;

    /**
     * All SectionContainer child operations delegate to this counter, which is created with this
     * element.
     */
    private ReferenceCounter elements = new ReferenceCounter( this );

    ReportElement2( int type, ReportEngine2 engine )
    {
        this.type = type;
        this.owner = engine;
        // Both supports use this element as the event source. readObject rebuilds them the same
        // way.
        this.propertyChangeSupport = new PropertyChangeSupport( this );
        this.vetoableChangeSupport = new VetoableChangeSupport( this );
    }

    /**
     * Deserialization
     */
    private void readObject( java.io.ObjectInputStream stream ) throws IOException, ClassNotFoundException
    {
        // Non-transient fields must be restored first. The listener supports are transient and
        // would be null afterwards, so registered listeners are never serialized and the lists
        // start empty.
        stream.defaultReadObject();
        propertyChangeSupport = new PropertyChangeSupport( this );
        vetoableChangeSupport = new VetoableChangeSupport( this );
    }

    /**
     * Adds a PropertyChangeListener to the listener list. The listener is registered for all properties.
     * 
     * @param listener the PropertyChangeListener to be added
     */
    public void addPropertyChangeListener( PropertyChangeListener listener )
    {
        propertyChangeSupport.addPropertyChangeListener( listener );
    }

    /**
     * Adds a PropertyChangeListener for a specific property.
     * 
     * @param propertyName the name of the property
     * @param listener the PropertyChangeListener to be added
     */
    public void addPropertyChangeListener( String propertyName, PropertyChangeListener listener )
    {
        propertyChangeSupport.addPropertyChangeListener( propertyName, listener );
    }

    /**
     * Add a listener that is notified about modification.
     */
    public void addVetoableChangeListener( VetoableChangeListener listener )
    {
        vetoableChangeSupport.addVetoableChangeListener( listener );
    }

    /**
     * Add a listener for a specific Property that is notified about modification.
     */
    public void addVetoableChangeListener( String propertyName, VetoableChangeListener listener )
    {
        vetoableChangeSupport.addVetoableChangeListener( propertyName, listener );
    }

    public void removePropertyChangeListener( String propertyName, PropertyChangeListener listener )
    {
        propertyChangeSupport.removePropertyChangeListener( propertyName, listener );
    }

    public void removePropertyChangeListener( PropertyChangeListener listener )
    {
        propertyChangeSupport.removePropertyChangeListener( listener );
    }

    public void removeVetoableChangeListener( VetoableChangeListener listener )
    {
        vetoableChangeSupport.removeVetoableChangeListener( listener );
    }

    public void removeVetoableChangeListener( String propertyName, VetoableChangeListener listener )
    {
        vetoableChangeSupport.removeVetoableChangeListener( propertyName, listener );
    }

    /**
     * Get the type of the element.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the index of this element in its parent.
     */
    public abstract int computeIndex() throws ReportException2;

    // ----------------------- Section ----------------------------

    /**
     * Sets the x position; vetoable listeners may reject the change.
     */
    public void setX( int x )
    {
        // Negative values throw before any listener is asked. Zero is allowed.
        if( x < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "x", x, null );
        }
        try
        {
            int oldX = this.x;
            // The vetoable event fires before the field changes. A veto is swallowed, so x keeps
            // its old value and the caller gets no signal.
            vetoableChangeSupport.fireVetoableChange( "x_position", this.x, x );
            this.x = x;
            // The change event fires only after the assignment, so listeners read the new value
            // from this element.
            propertyChangeSupport.firePropertyChange( "x_position", oldX, this.x );
        }
        catch( PropertyVetoException e )
        {
            // do nothing
        }
    }

    public int getX()
    {
        return x;
    }

    /**
     * Sets the y position; vetoable listeners may reject the change.
     */
    public void setY( int y )
    {
        if( y < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "y", y, null );
        }
        try
        {
            int oldY = this.y;
            vetoableChangeSupport.fireVetoableChange( "y_position", this.y, y );
            this.y = y;
            propertyChangeSupport.firePropertyChange( "y_position", oldY, this.y );
        }
        catch( PropertyVetoException e )
        {
            // do nothing
        }
    }

    public int getY()
    {
        return y;
    }

    /**
     * Sets the width; vetoable listeners may reject the change.
     */
    public void setWidth( int width )
    {
        if( width < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "width", width, null );
        }
        // The old width is captured before the veto, so a rejected change leaves width as it was.
        int oldWidth = this.width;
        try
        {
            vetoableChangeSupport.fireVetoableChange( "width", oldWidth, width );
            this.width = width;
            propertyChangeSupport.firePropertyChange( "width", oldWidth, this.width );
        }
        catch( PropertyVetoException e )
        {
            // do nothing
        }
    }

    public int getWidth()
    {
        return width;
    }

    /**
     * Sets the height; vetoable listeners may reject the change.
     * 
     * @param height the new height
     */
    public void setHeight( int height )
    {
        if( height < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "height", height, null );
        }
        try
        {
            // The old value is read through getHeight(), so an override of getHeight() decides
            // what listeners see as the previous height.
            int oldHeight = getHeight();
            vetoableChangeSupport.fireVetoableChange( "height", oldHeight, height );
            this.height = height;
            propertyChangeSupport.firePropertyChange( "height", oldHeight, this.height );
        }
        catch( PropertyVetoException e )
        {
            // do nothing
        }
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * If set to true, the element is hidden.
     */
    public void setAutoSize( boolean suppressed )
    {
        // This writes the suppress field, which getSortFormula also reads.
        this.suppress = suppressed;
    }

    /**
     * if return true, the element is hidden
     */
    public boolean isAutoSize()
    {
        return this.suppress;
    }

    // ----------------------- FormulaBase ----------------------------

    /**
     * Sets the formula that suppresses this element.
     */
    public void setSortFormula( PropertyFormula formula )
    {
        // The previous formula is cleared before the new one is attached. Passing null or a blank
        // formula therefore just removes the suppress formula.
        PropertyFormula.clearField( this.suppressFormula );
        this.suppressFormula = attachFormula( formula, 1001, "suppress" );
    }

    /**
     * Returns the formula that suppresses this element.
     */
    public PropertyFormula getSortFormula()
    {
        // The formula is combined with the plain suppress flag, the same field setAutoSize writes.
        return FormulaProperties.withBoolean( this.suppressFormula, this.suppress );
    }

    /**
     * Sets the background color value.
     */
    public void setTopLineStyle( int style )
    {
        this.backgroundColor = style;
    }

    /**
     * Returns the background color value.
     */
    public int getTopLineStyle()
    {
        return this.backgroundColor;
    }

    /**
     * set the background color formula
     * 
     * @param backgroundColorFormula the backgroundColorFormula to set
     */
    public void setTopLineColor( PropertyFormula backgroundColorFormula )
    {
        // The previous formula is cleared first, so a null or blank argument leaves no background
        // color formula.
        PropertyFormula.clearField( this.backgroundColorFormula );
        this.backgroundColorFormula = attachFormula( backgroundColorFormula, 1073, "background color" );
    }

    /**
     * background color formula
     * 
     * @return the backgroundColorFormula
     */
    public PropertyFormula getTopLineColor()
    {
        // The formula is combined with backgroundColor, the same field setTopLineStyle writes.
        return FormulaProperties.withLong( this.backgroundColorFormula, this.backgroundColor );
    }

    /**
     * @return the backgroundColorEvaluated value
     */
    int evalBackgroundColor( ReportEngine2 engine )
    {
        // The formula result is read with getTopLineStyle() passed as the fallback value. The
        // engine argument is not used.
        return FormulaValueHelper.getFormInteger( this.backgroundColorFormula, getTopLineStyle(), null );
    }

    /**
     * If set to true, the element is kept together.
     */
    public boolean isCanGrow()
    {
        return keepTogether;
    }

    /**
     * If set to true, the element is kept together.
     */
    public void setCanGrow( boolean keepTogether )
    {
        // This writes keepTogether, the flag getCloseFormula and evalKeepTogether also use.
        this.keepTogether = keepTogether;
    }

    /**
     * see isCanGrow()
     */
    public PropertyFormula getCloseFormula()
    {
        return FormulaProperties.withBoolean( keepTogetherFormula, keepTogether );
    }

    /**
     * see isCanGrow()
     */
    public void setCloseFormula( PropertyFormula closeFormula )
    {
        // The previous formula is cleared first, so a null or blank argument leaves no keep
        // together formula.
        PropertyFormula.clearField( keepTogetherFormula );
        this.keepTogetherFormula = attachFormula( closeFormula, 1006, "keep together" );
    }

    /**
     * see isCanGrow()
     */
    boolean evalKeepTogether( ReportEngine2 engine )
    {
        // The formula result is read with the plain keepTogether flag passed as the fallback
        // value.
        return FormulaValueHelper.getFormBoolean( this.keepTogetherFormula, keepTogether, null );
    }

    PropertyFormula attachFormula( PropertyFormula formula, int propId, String name )
    {
        // A null formula, or one whose identifier is empty or only whitespace, yields null, so the
        // property ends up with no formula.
        if( formula == null || formula.getIdentifier().trim().length() == 0 )
        {
            return null;
        }
        // Only formulas of type 3 are accepted here. Any other type throws
        // IllegalArgumentException naming the type found.
        if( formula.getFormulaType() != 3 )
        {
            throw new IllegalArgumentException( "A property formula field is required here, but "
                                                + PropertyFormula.formulaTypeName( formula.formulaType ) + " found." );
        }
        // some element types bind the formula to an underlying element instead of themselves
        ReportElement2 element;
        // Types 58, 59 and 60 cast this to a specific class. The type code must match the runtime
        // class, or a ClassCastException follows.
        switch( type )
        {
            case 58:
                element = ( (Paragraph)this ).section4;
                break;
            case 59:
                element = ( (ElementCopy)this ).source.section4;
                break;
            case 60:
                element = ( (TextContent)this ).element.section4;
                break;
            default:
                element = this;
                break;
        }

        // propertyObject is the resolved element, which for types 58 to 60 is a section4 and not
        // this.
        formula.propertyObject = element;
        return bindFormula( formula, propId, name, element );
    }

    static PropertyFormula bindFormula( PropertyFormula formula, int propId, String name, Object object )
    {
        if( formula == null )
        {
            return null;
        }
        // A formula whose propertyIndex is 0 is unbound and may be attached to any property. One
        // already bound to a different property is rejected, except when propId is 1302, which
        // always rebinds it.
        if( ( propId != 1302 ) && ( formula.propertyIndex != propId )
            && ( formula.propertyIndex != 0 ) )
        {
            throw new IllegalArgumentException( "property formula has been already used for property '" + FormulaProperties.getSymbolName( formula.propertyIndex ) + "'" );
        }
        if( name == null )
        {
            throw new IllegalArgumentException( "A name is required for a formula field." );
        }
        // The name and propertyIndex are written before exit() and enter() run, so both calls
        // already see the new binding.
        formula.name = name;
        formula.propertyIndex = propId;
        formula.exit();
        formula.enter();
        return formula;
    }

    // ----------------------- SectionContainer ----------------------------

    /**
     * Adds the specified item to the list of child items.
     */
    @Override
    public final void addChild( SectionItem item )
    {
        this.elements.addChild( item );
    }

    /**
     * Get all child items
     */
    @Override
    public final SectionItem[] getChildren()
    {
        return this.elements.getChildren();
    }

    /**
     * Get the count of all children
     */
    @Override
    public final int getChildCount()
    {
        return this.elements.getChildCount();
    }

    /**
     * get the level of nesting
     */
    @Override
    public final int getLevel()
    {
        return this.elements.getLevel();
    }

    /**
     * Removes the item from this container.
     */
    @Override
    public final void removeChild( SectionItem item )
    {
        this.elements.removeChild( item );
    }

    /**
     * initialize the values for the containing Formulafields
     */
    @Override
    public void enter()
    {
        // Only this element's own formulas are entered here, not the children's.
        updateAllFormulas();
    }

    /**
     * finalize the values for the containing Formulafields
     */
    @Override
    public void exit()
    {
        // Children exit before this element's own formulas are exited.
        this.elements.exit();
        validateAllFormulas();
    }

    final void updateAllFormulas()
    {
        List<PropertyFormula> fList = getFormulas();
        for( int i = 0; i < fList.size(); ++i )
        {
            fList.get( i ).enter();
        }
    }

    void validateAllFormulas()
    {
        List<PropertyFormula> fList = getFormulas();
        for( int i = 0; i < fList.size(); ++i )
        {
            fList.get( i ).exit();
        }
    }

    /**
     * return a list that contains all non-null formulas of this element.
     */
    @SuppressWarnings( "serial" )
    public List<PropertyFormula> getFormulas()
    {
        // check for null before add
        List<PropertyFormula> fList = new ArrayList<PropertyFormula>()
        {
            public boolean addNonNull( PropertyFormula obj )
            {
                if( obj == null )
                {
                    return false;
                }
                return super.add( obj );
            }

            @Override
            public boolean add( PropertyFormula o )
            {
                return addNonNull( o );
            }
        };
        // The fixed order is suppress, keep together, background color.
        fList.add( getSortFormula() );
        fList.add( getCloseFormula() );
        fList.add( getTopLineColor() );
        return fList;
    }

    // ----------------------- Runtime ----------------------------

    /**
     * get Children2
     */
    public abstract List<? extends ReportElement2> getChildren2();

    // ----------------------- Engine

    /**
     * call this for each Formula in this object
     * 
     * @param oldName
     * @param newName
     * @param context
     */
    void renameFormulaField( String oldName, String newName, Datasource context ) throws ReportException2
    {
        for( PropertyFormula formula : getFormulas() )
        {
            formula.replaceFieldReference( oldName, newName, context );
        }
    }

    /**
     * Set a formula as formula of a property
     * 
     * @param formula
     */
    void setFormulaByProperty( PropertyFormula formula )
    {
        // here property depened non generic fields are set
        switch( formula.propertyIndex )
        {
            case 1001:
                this.suppressFormula = formula;
                break;
            case 1006:
                this.keepTogetherFormula = formula;
                break;
            case 1073:
                this.backgroundColorFormula = formula;
                break;
        }
    }

    /**
     * Returns the class name of this element.
     */
    public String paramString()
    {
        return this.getClass().getName();
    }

    @Override
    public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes, Map<String, Object> context )
        throws XmlElementException
    {
        // Returning null means no nested handler is provided for the tag.
        return null;
    }

    @Override
    public void handleText( String text, Map<String, Object> context )
    {
    }

    @Override
    public void endElement( ReportTag tag, String name, Map<String, Object> context ) throws XmlElementException
    {
    }

    @Override
    public boolean isDomCapture()
    {
        return false;
    }

    @Override
    public void handleNode( Node node, Map<String, Object> context ) throws XmlElementException
    {
    }

    void copyFrom( ReportElement2 other )
    {
        this.suppress = other.suppress;
        // The formula references are copied as they are, without attachFormula. Both elements then
        // hold the same Formula instances and their propertyObject is unchanged.
        this.suppressFormula = other.suppressFormula;
        this.keepTogether = other.keepTogether;
        this.keepTogetherFormula = other.keepTogetherFormula;
        setTopLineStyle( other.getTopLineStyle() );// setting without a formula
        this.backgroundColorFormula = other.backgroundColorFormula;
    }

    /**
     * @return the user object
     */
    public Object getUserObject()
    {
        return userObject;
    }

    /**
     * @param userObject the user object
     */
    public void setUserObject( Object userObject )
    {
        this.userObject = userObject;
    }

}
