package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Defines a sort on a field of the report.
 */
public class SortField extends ReportField implements SectionContainer, Stateful
{

    private static final long serialVersionUID = 3576784837018786341L;

    int                       operation;

    private PropertyFormula           sortDirectionFormula;

    private Number            sortDirectionValue;

    /**
     * Do not sort the database field.
     */
    public static final int   SORT_NONE          = 0;

    /**
     * Sorts the field in ascending order.
     */
    public static final int   SORT_ASCENDING     = 1;

    /**
     * Sorts the field in descending order.
     */
    public static final int   SORT_DESCENDING    = 2;

    private static final int  PROPERTY_FORMULA_TYPE = 16;

    /**
     * Property type of the sort operation.
     */
    public static final int   OPERATION_TYPE     = PROPERTY_FORMULA_TYPE;

    /**
     * Property type of the sort direction formula.
     */
    public static final int   SORT_DIRECTION_TYPE = 17;

    private ReferenceCounter observers           = new ReferenceCounter( this );

    SortField( ReportEngine2 reportDef )
    {
        this.reportDef = reportDef;
        this.type = 15;
    }

    /**
     * Sets the name of the field to sort.
     * 
     * @param name the name of an existing field
     * @throws ReportException2 if the name is already used
     */
    @Override
    public void setName( String name ) throws ReportException2
    {
        if( name == null || name.length() == 0 ) {
            throw new IllegalArgumentException( "The name of a sort field cannot be empty" );
        }
        // Renaming to the current name returns here and leaves the sort on its field.
        if( name.equals( this.name ) )
            return;
        // Without a report definition the name cannot be checked, so it is left unchanged.
        if( reportDef == null )
            return;

        PropertyFormula formula = reportDef.getReportOptions().findFormulaField( name );
        if( formula != null ) {
            // A problem with a printing-time formula only produces a warning; the sort is still
            // set up.
            String retVal = ReportEnvironment.checkPrintingFormula( formula, "sort" );
            if( retVal != null ) {
                ReportHelper.warn( retVal );
            }
        }
        // Names already used by the report's crosstabs are rejected before the field lookup.
        if( ReportDatabase.hasNamedField( reportDef.crosstabs, name ) ) {
            throw ArgumentExceptions.nameAlreadyExists( "SortField", name, null );
        }

        // The target field must already exist in the report; a sort cannot create it.
        ReportField rf = reportDef.findField( true, name );
        if( rf == null ) {
            throw new IllegalArgumentException( "No field with name " + name + " exists. Add it first." );
        }
        // Detaches this sort from its current parent only now, so a rejected name leaves it in place
        // and the enter() below registers it with the newly named field.
        exit();
        setParent( rf );
        this.name = name;
        // Registers this sort with the new parent and re-enters the direction formula.
        enter();
    }

    /**
     * Specifies the type of sort to perform
     * 
     * @param op use SortField.SORT_NONE, SortField.SORT_ASCENDING or SortFiled.SORT_DESCENDING
     */
    public void setSort( int op )
    {
        // Stored as given. getSortDirection also falls back to this value whenever the direction
        // formula fails or yields a value outside 0 to 2.
        operation = op;
    }

    /**
     * Returns the getSort property for this ReportField.
     * 
     * @return the getSort.
     */
    public int getSort()
    {
        return operation;
    }

    /**
     * Set the formula which defines the sort type. Only the values 0-2 are allowed as result.
     * 
     * @param formula The formula, which defines the sort type.
     * @throws ReportException2 wrong formula type
     */
    public void setSortDirectionFormula( PropertyFormula formula ) throws ReportException2
    {
        // Releases the previous formula before the new one is checked, so a rejected formula still
        // leaves the old one cleared.
        PropertyFormula.clearField( sortDirectionFormula );
        if( formula != null && !formula.isEmpty() ) {
            // Only property formulas of type 3 are accepted.
            if( formula.getFormulaType() != 3 ) {
                throw new ReportException2(
                        "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.", 0 );
            }
            formula.enter();

            if( ReportEnvironment.containsElement( formula, DbField.class, false )
                    || ReportEnvironment.containsElement( formula, SqlField.class, false )
                    || ReportEnvironment.containsElement( formula, SpecialField.class, false ) ) {
                // Undoes the enter() above so a rejected formula stays unregistered.
                formula.exit();
                throw new ReportException2(
                        "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.", 0 );
            }
        }
        // An empty formula counts as no formula and is stored as null.
        if( formula != null && formula.isEmpty() )
            this.sortDirectionFormula = null;
        else
            this.sortDirectionFormula = formula;
        // Clears the cached direction so the next getSortDirection evaluates the new formula.
        sortDirectionValue = null;
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.enter();
        }
    }

    /**
     * Evaluates the direction formula once and caches the result until a new formula is set. A
     * failure, a null result or a value outside SORT_NONE to SORT_DESCENDING is logged and
     * replaced by operation. For example, a formula returning 5 with operation 1 yields 1.
     */
    int getSortDirection()
    {
        if( sortDirectionValue == null ) {
            try {
                sortDirectionValue = (Number)sortDirectionFormula.evaluate( null, sortDirectionValue );
            } catch( Exception e ) {
                ReportHelper.error( "Wrong Sort Formula for SortField: " + getParent2() );
                sortDirectionValue = new Integer( operation );
            }
            if( sortDirectionValue == null ) {
                ReportHelper.error( "Sort Direction Formula from SortField: " + getParent2() + " returns null." );
                sortDirectionValue = new Integer( operation );
            }
            if( sortDirectionValue.intValue() < SORT_NONE || sortDirectionValue.intValue() > SORT_DESCENDING ) {
                ReportHelper.error( "Wrong value: " + sortDirectionValue.intValue()
                        + " of Sort Direction Formula from SortField: " + getParent2()
                        + ". Allowed values see SortField." );
                sortDirectionValue = new Integer( operation );
            }
        }
        return sortDirectionValue.intValue();
    }

    /**
     * Gets the sort direction formula. Only the values 0-2 are allowed as result.
     *
     * @return the formula which defines the sort direction.
     */
    public PropertyFormula getSortFormula()
    {
        // Pairs the direction formula with the static sort value from getSort.
        return FormulaProperties.withValueAndIndex( sortDirectionFormula, Integer.valueOf( getSort() ), 6 );
    }

    /**
     * @param i
     * @return ReportField[]
     * @see com.inet.report.ReportField#getChildren(int)
     */
    @Override
    ReportField[] getChildren( int i )
    {
        // Array factory typed to SortField; i is the array length.
        return new SortField[i];
    }

    /**
     * Writes the field data bound ReportField attributes.
     * 
     * @param writer the PrintWriter
     * @param dom the output mode
     * 
     * @see com.inet.report.ReportField#writeContent(PrintWriter, int)
     */
    @Override
    protected void writeContent( PrintWriter writer, int dom )
    {
        StringBuilder builder = new StringBuilder();
        // The operation is always written; the direction formula only when one is set.
        ReportXmlWriter.appendValueElement( builder, dom, "Operation", ReportXmlWriter.intToString( operation ) );
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.savePropertyFormula( builder, dom, "SortDirectionFormula" );
        }
        if( builder.length() > 0 )
            writer.print( builder );
    }

    /**
     * Reads field attributes from xml reference
     * 
     * @param emlCode the kind of attribute
     * @param s The String with attribute value
     * @param col The current ReportTable
     * @see com.inet.report.ReportField#applyAttribute(int, String, ReportXmlReader)
     */
    @Override
    final void applyAttribute( int emlCode, String s, ReportXmlReader col )
    {
        switch( emlCode ) {
            case 176:
                // Non-numeric text throws NumberFormatException.
                operation = Integer.parseInt( s );
                break;

            default:
                super.applyAttribute( emlCode, s, col );
                break;
        }
    }

    /**
     * Handle references to renamed or removed fields
     * 
     * @param sFrom the old field name
     * @param sTo the new field name
     * @param report the report definition object
     * @throws ReportException2
     * @see com.inet.report.ReportField#propagateChange(String, String, ReportTable)
     */
    @Override
    void propagateChange( String sFrom, String sTo, Datasource report ) throws ReportException2
    {
        // A renamed field is also renamed inside the direction formula, so the formula keeps
        // pointing at it.
        super.propagateChange( sFrom, sTo, report );
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.replaceFieldReference( sFrom, sTo, report );
        }
    }

    /**
     * Adds a child of this ReportField (e.g. a section)
     * 
     * @param child the child object
     * @see com.inet.report.SectionContainer#addChild(SectionItem)
     */
    @Override
    public final void addChild( SectionItem child )
    {
        // Child sections are kept by the reference counter; all SectionContainer methods delegate
        // to it.
        observers.addChild( child );
    }

    /**
     * Returns an array of all children of this ReportField.
     * 
     * @return an array of children
     * 
     * @see com.inet.report.SectionContainer#getChildren()
     */
    @Override
    public final SectionItem[] getChildren()
    {
        return observers.getChildren();
    }

    /**
     * Returns the level of this SectionContainer.
     * 
     * @return the level
     * 
     * @see com.inet.report.SectionContainer#getLevel()
     */
    @Override
    public final int getLevel()
    {
        return observers.getLevel();
    }

    /**
     * Returns the amount of children.
     * 
     * @return the amount of children.
     * 
     * @see com.inet.report.SectionContainer#getChildCount()
     */
    @Override
    public final int getChildCount()
    {
        return observers.getChildCount();
    }

    /**
     * Removes a child of this ReportField (e.g. a section).
     * 
     * @param child the child object to be removed
     * @see com.inet.report.SectionContainer#removeChild(SectionItem)
     */
    @Override
    public final void removeChild( SectionItem child )
    {
        observers.removeChild( child );
    }

    /**
     * @see com.inet.report.SectionItem#enter()
     */
    @Override
    public final void enter()
    {
        try {
            ReportField rf = getParent2();
            // The parent is resolved lazily by name when it has not been set yet.
            if( rf == null ) {
                rf = reportDef.findField( false, name );
                setParent( rf );
            }
            // With no parent found, the method returns here and the direction formula is not
            // entered either.
            if( rf == null )
                return;
            rf.addParent( this );
        } catch( ReportException2 e ) {
            // ignored
        }
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.enter();
        }
    }

    /**
     * @see com.inet.report.SectionItem#exit()
     */
    @Override
    public final void exit()
    {
        // Releases the child sections first, then the direction formula.
        observers.exit();
        if( sortDirectionFormula != null ) {
            sortDirectionFormula.exit();
        }
    }

    /**
     * @see com.inet.report.SectionItem#isUsed()
     */
    @Override
    public boolean isUsed()
    {
        // A sort field always reports itself as used.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality covers the base field comparison and the operation; the direction formula is
        // not compared.
        if( obj instanceof SortField ) {
            if( super.equals( obj ) && operation == ( (SortField)obj ).operation ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see com.inet.report.ReportField#getValueType()
     */
    @Override
    public int getValueType()
    {
        // Without a sorted field there is no value type, so -1 is returned.
        if( getParent2() == null ) {
            return -1;
        }
        return getParent2().getValueType();
    }

    /**
     * Takes over the qualified name of the sorted field.
     */
    public void updateName()
    {
        // Requires a parent; with none set this throws NullPointerException.
        name = getParent2().getQualifiedName();
    }

    /**
     * Maps XML tag names to the elements this class reads itself; every other tag becomes Unknown.
     */
    private enum ElementType2  
    {
     Reference, 
     
     Name, 
     
     Operation, 
     
     Unknown,
     
     PropertyFormula;
     
     private static HashMap<String, ElementType2> map= new HashMap<String, ElementType2>();
     
     static 
     {
       map.put( "Reference", Reference);
       map.put( "Name", Name);
       map.put( "Operation", Operation);
       map.put( "PropertyFormula", PropertyFormula);
     }
     
     private static SortField.ElementType2 lookup( String str)
     {
       // The lookup is case-sensitive; a tag that is not in the map falls back to Unknown.
       SortField.ElementType2 unknown= map.get( str);
       if( unknown==null)
         unknown=Unknown;
         return unknown;
     }
    
    };
    
    /**
     * Starts a new element to read xml data.
     * 
     * @param container the ReportTag containing the root element of this XML snippet
     * @param tag the name of the inet element, as tag name is not unique
     * @return the handler for the subelements, or null if this element has no further subelements
     * @throws XmlElementException in case of parse exceptions
     */
    @Override
    public ElementHandler beginElement( ReportTag container, String tag, Attributes attrib, Map<String, Object> attributes) throws XmlElementException
    {
        try {
            switch( ElementType2.lookup( tag) ) {
            
                case Reference:
                    setParent( ReportDatabase.readFieldReference(attrib, reportDef));
                    enter();
                    return null;
                    
                case Name:
                    // A name that is already set is kept; the tag only fills in a missing one.
                    if( name == null) {
                        name = attrib.getValue("value");
                    }
                    return null;
                    
                case Operation:
                    // A missing or non-numeric value throws NumberFormatException, which the catch
                    // below does not handle.
                    setSort( Integer.valueOf( attrib.getValue("value")));
                    return null;
                    
                case PropertyFormula:
                    try {
                        PropertyFormula formula = new PropertyFormula(reportDef);
                        formula.setFormulaType(3);
                        // The placeholder text keeps the formula non-empty, so
                        // setSortDirectionFormula stores it instead of treating it as null.
                        formula.setTextRaw("0");
                        String value = attrib.getValue("propertyType");
                        if (value != null) {
                            formula.propertyIndex = FormulaProperties.getSymbolId(value);
                        }
                        setSortDirectionFormula(formula);
                        // The placeholder is cleared again; the returned handler reads the real
                        // formula text from the sub-elements.
                        formula.setTextRaw("");
                        return formula;
                    } catch( Exception e2 ) {
                        // A failure while setting up the formula is logged, and the element is
                        // skipped.
                        ReportHelper.error( e2 );
                    }
                    return null;
                    
                default:
                    return super.beginElement( container, tag, attrib, attributes);
            }
        } catch( ReportException2 e ) {
            ReportHelper.printStackTrace( e );
            return null;
        }
    }

    @Override
    public ValidationResult getState()
    {
        // A sort without a sorted field is an error of its own.
        if( getParent2() == null ) {
            return new ValidationResult( ValidationResult.ValidationState.ERROR,
                                         ArgumentExceptions.argumentIsEmpty( "valueType", null ) );
        }

        if( getParent2() instanceof Stateful ) {
            ValidationResult pstate = ( (Stateful)getParent2() ).getState();
            // Errors of the sorted field are passed on as DEPENDING_ERROR and keep the parent's
            // data.
            if( pstate.isAnyOf( ValidationResult.ValidationState.ERROR, ValidationResult.ValidationState.DEPENDING_ERROR ) ) {
                return new ValidationResult( ValidationResult.ValidationState.DEPENDING_ERROR, pstate.getData() );
            }
        }
        return new ValidationResult( ValidationResult.ValidationState.VALID, null );
    }

    /**
     * @throws ReportException2
     * @see com.inet.report.ReportField#getValue()
     */
    @Override
    Object getValue() throws ReportException2
    {
        // A sort field has no value of its own.
        return null;
    }
}
