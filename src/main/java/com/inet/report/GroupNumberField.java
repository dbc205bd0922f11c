/*
 * Shows the name or value of one report group, and links that group (an AreaPairRenderer used as
 * this field's format) to the field. The constructor that takes a group links both sides: the
 * group becomes the field's format and the field becomes the group's groupName. XML reading goes
 * through applyAttribute, beginElement and readAttribute, which can create the group from a
 * referenced field. XML writing goes through writeContent or writeGroupNumber. At render time
 * getValue asks the group and the data cursor for the text to show, and getState checks the
 * group's fields. Section-item children are kept in a ReferenceCounter owned by this field.
 */
package com.inet.report;

import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.format.FormatProperties;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.ValueComparator;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

public class GroupNumberField extends ReportField implements SectionContainer, Stateful
{

    private static final long serialVersionUID = -6090858177252624617L;

    /**
     * Set by setGroupNumber, from attribute code 202 or a GroupNumber element, and read by
     * getGroupNumber. It is separate from the inherited groupNumber that getGroupNumberType
     * returns.
     */
    private int groupNumber2;

    /** The group number as read from the report file. */
    private int groupNumberBackup;

    /**
     * Created with this field as its owner; every SectionContainer method except enter delegates
     * to it.
     */
    private ReferenceCounter children = new ReferenceCounter( this );

    /**
     * Fails with IllegalStateException when renderer is null. Otherwise it links the field and the
     * group both ways, so the group can reach this field through groupName.
     */
    GroupNumberField( final ReportEngine2 renderer, final AreaPairRenderer group )
    {
        super();
        if( renderer == null )
        {
            throw new IllegalStateException( "no renderer" );
        }
        this.type = 12;
        this.reportDef = renderer;
        setFormat( group );
        group.groupName = this;
    }

    /**
     * Leaves the format unset; readAttribute sets it later when it reads a Reference element.
     */
    GroupNumberField( final ReportEngine2 renderer )
    {
        super();
        if( renderer == null )
        {
            throw new IllegalStateException( "no renderer" );
        }
        this.type = 12;
        this.reportDef = renderer;
    }

    /**
     * Always throws, because the shown name is derived from the group in getName.
     */
    @Override
    public void setName( final String name ) throws ReportException2
    {
        throw ReportExceptions.create( ErrorCode.CantSetGroupFieldName, new Object[0] );
    }

    @Override
    public AreaPairRenderer getFormat()
    {
        return super.getFormat();
    }

    /**
     * Returns the group number type of this field.
     * 
     * @return the group number type
     */
    public int getGroupNumberType()
    {
        // Returns the inherited groupNumber field, not the value held by setGroupNumber.
        return groupNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportField getParent2()
    {
        // The parent is the field the group is built on, so the parent is null while no group is
        // set.
        if( getFormat() != null )
        {
            return getFormat().getField();
        }
        return null;
    }

    /**
     * Sets the parent of the group of this field.
     * 
     * @param t the new parent
     */
    @Override
    public void setParent( ReportField t )
    {
        // Changes the field of the group itself; without a group the call has no effect.
        AreaPairRenderer area = getFormat();
        if( area != null )
        {
            area.setField( t );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    ReportField[] getChildren( int l )
    {
        // Returns an array of length l in which every entry is null.
        return new GroupNumberField[l];
    }

    /**
     * Writes the xml content of this field
     * 
     * @param out
     * @param indent
     */
    @Override
    protected void writeContent( final PrintWriter out, int indent )
    {
        // The GroupNumber value is the group's index minus one, so index 1 is written as "0".
        StringBuilder buffer = new StringBuilder();
        ReportXmlWriter.appendValueElement( buffer, indent, "GroupNumberType",
            ReportXmlWriter.intToString( groupNumber ) );
        if( getFormat() != null )
        {
            ReportXmlWriter.appendValueElement( buffer, indent, "GroupNumber",
                ReportXmlWriter.intToString( getFormat().getIndex() - 1 ) );
            // When the group has no header and no footer, the whole area pair goes straight to
            // out. Because the buffer is printed after it, that area pair comes before
            // GroupNumberType in the output. Otherwise only an "id" reference to the group's field
            // is written.
            if( getFormat().header == null && getFormat().footer == null )
            {
                getFormat().writeAreaPair( out, indent, true );
            }
            else
            {
                ReportXmlWriter.appendFieldReference( buffer, indent, getFormat().getField(), "id" );
            }
        }
        if( buffer.length() > 0 )
        {
            out.print( buffer );
        }
    }

    /**
     * Reads the value of an attribute.
     * 
     * @param nr the attributes name as integercode.
     * @param value the attributes value
     * @param reader the report xml reader to get additional informations if needed.
     */
    @Override
    void applyAttribute( int nr, String value, ReportXmlReader reader )
    {
        // Code 202 carries the group number. Any text that is not an integer throws
        // NumberFormatException. The field is also added to the reader model's groupFieldList.
        switch( nr )
        {
            case 202:
                setGroupNumber( Integer.parseInt( value ) );
                reader.reportModel.groupFieldList.add( this );
                break;
            default:
                super.applyAttribute( nr, value, reader );
        }
    }

    /**
     * Returns the data type of the value that is shown as group name.
     */
    @Override
    public int getValueType()
    {
        // The format must be set, or this fails on null. Mode 1 takes the type from the group name
        // field, mode 2 from the group name formula, and every other mode from the group's field.
        ReportField field;
        AreaPairRenderer group = getFormat();
        switch( group.getCustomizeNameMode() )
        {
            case 1:
                field = group.getGroupNameField();
                break;
            case 2:
                field = group.getGroupNameFormula();
                break;
            default:
                field = group.getField();
                break;

        }
        return field.getValueType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // Mode 0 prefers the group name field's name and falls back to the group field's name.
        // Mode 1 uses the name of the group name's parent when it has one. With no group name at
        // all, mode 1 copies the parent's name into the inherited name field before returning it.
        // Mode 2 returns the formula identifier. Any other mode gives fixed text.
        switch( getFormat().getCustomizeNameMode() )
        {
            case 0:
                if( getFormat().getGroupNameField() != null )
                {
                    return getFormat().getGroupNameField().getName();
                }
                return getFormat().getField().getName();
            case 1:
                ReportField grName = getFormat().getGroupName();
                if( grName != null )
                {
                    if( grName.getParent2() != null )
                    {
                        return grName.getParent2().getName();
                    }

                    return grName.getName();
                }
                name = getParent2().getName();
                return name;
            case 2:
                return getFormat().getGroupNameFormula().getIdentifier();
            default:
                return "unknown group name";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addChild( SectionItem item )
    {
        children.addChild( item );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SectionItem[] getChildren()
    {
        return children.getChildren();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLevel()
    {
        return children.getLevel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getChildCount()
    {
        return children.getChildren().length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeChild( SectionItem item )
    {
        children.removeChild( item );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void exit()
    {
        children.exit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void enter()
    {
        // Registers this field with its group. exit, in contrast, only informs the
        // ReferenceCounter.
        if( getFormat() != null )
        {
            getFormat().addParent( this );
        }
    }

    /**
     * Writes the group number and the group of this field.
     * 
     * @param out the target writer
     * @param indent the indentation
     */
    protected void writeGroupNumber( final PrintWriter out, int indent )
    {
        // Unlike writeContent, this writes no field reference when the group has a header or a
        // footer. When hidden is set, the group_number element is left out and false is passed on
        // to writeAreaPair.
        StringBuilder buffer = new StringBuilder();
        if( getFormat() != null )
        {
            if( !hidden )
            {
                ReportXmlWriter.appendValueElement( buffer, indent, "group_number",
                    ReportXmlWriter.intToString( getFormat().getIndex() - 1 ) );
            }
            if( getFormat().header == null && getFormat().footer == null )
            {
                getFormat().writeAreaPair( out, indent, !hidden );
            }
        }
        if( buffer.length() > 0 )
        {
            out.print( buffer );
        }
    }

    @Override
    public ElementHandler beginElement( ReportTag key, String name, Attributes attributes, Map<String, Object> metadata )
        throws XmlElementException
    {
        ElementHandler tag = null;

        // Only the handler of a SortDirectionFormula property, or the group for an area pair of
        // type 30, is returned. Every other element yields null.
        switch( ReportTag.ofName( name ) )
        {
            case AreaPair:
                int typeId = ReportXmlUtil.parseTypeAttribute( attributes );
                // Area pairs of any other type fall through and return null.
                if( typeId == 30 )
                {
                    // this area pair is parsed by the group
                    return getFormat();
                }
                break;
            case PropertyFormula:
                final String value = attributes.getValue( "propertyType" );
                try
                {
                    // Property formulas of any other type are ignored.
                    if( value == null || !value.equals( "SortDirectionFormula" ) )
                    {
                        break;
                    }
                    // The formula gets type 3 and a default text, and is handed to the group by
                    // property index. Its text is then cleared, and it is returned as the handler
                    // for the element's content.
                    PropertyFormula f = new PropertyFormula( reportDef );
                    f.setFormulaType( 3 );
                    f.setTextRaw( "0 // default value" );
                    String propertyTypeName = attributes.getValue( "propertyType" );
                    if( propertyTypeName != null )
                    {
                        f.propertyIndex = FormulaProperties.getSymbolId( propertyTypeName );
                        getFormat().applyFormulaProperty( f );
                    }
                    f.setTextRaw( "" );
                    return f;
                }
                catch( IllegalStateException e )
                {
                    ReportHelper.printStackTrace( e );
                }
                break;
            default:
                readAttribute( name, attributes );
                break;
        }
        return tag;
    }

    /**
     * Element names are matched to these constants by valueOf; any unknown name becomes
     * DefaultAttribute.
     */
    private enum GroupAttribute
    {
        DefaultAttribute, GroupNumber, Reference, PropertyFormula, Indentation;
    }

    /**
     * Reads an attribute element of this field.
     * 
     * @param aidLocal the name of the element
     * @param attributes the attributes of the element
     */
    @Override
    void readAttribute( String aidLocal, Attributes attributes )
    {
        final String value = attributes.getValue( "value" );
        // Elements without a "value" attribute are skipped entirely, including Reference elements.
        if( value == null )
        {
            return;
        }
        GroupAttribute attr = GroupAttribute.DefaultAttribute;
        try
        {
            // valueOf throws on an unknown name. The exception is ignored so that attr stays
            // DefaultAttribute.
            attr = GroupAttribute.valueOf( aidLocal );
        }
        catch( IllegalArgumentException ex )
        {
            // do nothing here
        }
        switch( attr )
        {
            case Reference:
                try
                {
                    // Only references named "id" build a group. A new area is made for the
                    // referenced field and linked back to this field. The area becomes the
                    // referenced field's format only if that field has none yet. The print section
                    // is applied when present, and the area becomes this field's format last.
                    if( "id".equals( attributes.getValue( "name" ) ) )
                    {
                        ReportField reference = ReportDatabase.readFieldReference( attributes, reportDef );
                        // a Group with a reference id
                        AreaPairRenderer group = reportDef.getDocument().createArea( reference );
                        group.groupName = this;

                        if( reference.getFormat() == null )
                        {
                            reference.setFormat( group );
                        }
                        // parse reference id
                        readReference( attributes );
                        // parse the print section
                        String sectionNumber = attributes.getValue( "printSection" );
                        if( sectionNumber != null )
                        {
                            group.setPrintSection( Integer.valueOf( sectionNumber ) );
                        }

                        setFormat( group );
                    }
                }
                catch( ReportException2 e )
                {
                    ReportHelper.printStackTrace( e );
                }
                break;
            case GroupNumber:
                setGroupNumber( Integer.parseInt( value ) );
                // The value read from the file is also kept in groupNumberBackup.
                groupNumberBackup = getGroupNumber();
                break;
            case Indentation:
                // Needs the group to exist already, which means a Reference element must come
                // before this one.
                getFormat().setIndentation( Integer.parseInt( value ) );
                break;
            default:
                try
                {
                    // Any failure in the generic attribute reader is dropped, so one bad attribute
                    // does not stop reading.
                    super.readAttribute( aidLocal, attributes );
                }
                catch( Exception e )
                {
                    // ignore
                }
                break;
        }
    }

    /**
     * Set the group number that this group name field displays for.
     * 
     * @param integer
     */
    void setGroupNumber( int integer )
    {
        this.groupNumber2 = integer;
    }

    /**
     * Get the group number that this group name field displays for.
     * 
     * @return the number of the group
     */
    int getGroupNumber()
    {
        return groupNumber2;
    }

    /**
     * {@inheritDoc} A group name is only valid if the field it is using to display the group name is also valid.
     */
    @Override
    public ValidationResult getState()
    {
        // Returns ERROR when there is no group or no parent field. Otherwise the parent field's
        // state decides. For hierarchical groups the parent group must also be valid, and its
        // result is the one returned.
        ValidationResult result = null;
        AreaPairRenderer group = getFormat();
        if( group == null )
        {
            return new ValidationResult( ValidationResult.ValidationState.ERROR, null );
        }

        if( getParent2() == null )
        {
            result = new ValidationResult( ValidationResult.ValidationState.ERROR, null );
        }
        else
        {
            result = ReportEnvironment.toValidationState( getParent2() );
        }

        if( !result.getState().equals( ValidationResult.ValidationState.VALID ) )
        {
            return result;
        }

        // check the hierarchial group parents if needed
        if( group.isHierarchical() )
        {
            result = ReportEnvironment.toValidationState( group.getParentGroup() );
            if( !result.getState().equals( ValidationResult.ValidationState.VALID ) )
            {
                return result;
            }
        }

        return result;
    }

    @Override
    Object getValue() throws ReportException2
    {
        // Sort 3 walks the value ranges in order. The first range whose formula gives Boolean true
        // supplies its name. When none match and getOthers() is 0, the others group name is
        // returned; otherwise the code goes on to the checks below.
        GroupSummaryDataSource renderer = reportDef.getDataCursor();
        AreaPairRenderer group = getFormat();
        if( group.getEffectiveSort() == 3 )
        {
            ValueRangeList list = group.getValueRanges();
            for( int i = 0; i < list.getCount(); i++ )
            {
                Object value = null;
                if( list.getFormula( i ) != null )
                {
                    value = reportDef.getFieldValue( list.getFormula( i ), group.getField() );
                }
                if( value != null && value instanceof Boolean && (Boolean)value )
                {
                    return list.getName( i );
                }
            }
            if( list.getOthers() == 0 )
            {
                return list.getOthersGroupName();
            }
        }

        if( group.getEffectiveSort() == 4 )
        {
            // For sort 4 on a read-only cursor, the groups are sorted on first use with the group
            // index minus one. If the entry at column count minus one is a String, the other name
            // is shown.
            if( renderer.isReadOnly() )
            {
                GroupBySummary groupBySummary = group.getGroupBySummary();
                if( groupBySummary.getGroupIndexes() == null )
                {
                    groupBySummary.sortGroups( renderer.getGroupIndex( this ) - 1 );
                }
                if( groupBySummary.getGroupIndexes()[renderer.getColumnCount() - 1] instanceof String )
                {
                    return groupBySummary.getOtherName();
                }
            }
        }

        // Any mode above 0 evaluates groupNameFormula against the group field, and gives null when
        // there is no formula.
        if( group.customizeNameMode > 0 )
        {
            PropertyFormula formula = group.groupNameFormula;
            if( formula == null )
            {
                return null;
            }
            ReportField field = group.getField();
            return reportDef.getFieldValue( formula, field );
        }
        // By default the current group value is passed through the group's date period, using the
        // report time zone, locale, page index and the formula engine's symbol table as
        // comparator.
        Object groupValue = renderer.getGroupValue( true, group.getField() );
        ValueComparator valueComparator = reportDef.getFormulaEngine().getSymbolTable();
        return group.applyDatePeriod( groupValue,
            new FormatProperties( reportDef.getTimeZone(), reportDef.locale, reportDef.getPageIndex() ),
            valueComparator, true );
    }

}
