/*
 * Report element for a form field holding a field type, a name, a list of item labels and a
 * formula for the items. The type is kept as an int from TEXT to COMBO_BOX. Writing XML turns it
 * into the name of the FormFieldType constant with that ordinal, and reading turns the name back
 * into its ordinal. The items formula uses property index 1400: setFormFieldItems attaches it,
 * setFormulaByProperty puts it back when formulas are loaded, and getFormFieldItemsFormula builds
 * it with the current labels as its initial data.
 */
package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

public class FormField extends BaseFontElement implements CellLineFormat
{

    /**
     * These values equal the ordinals of FormFieldType, and setFieldType accepts only TEXT through
     * COMBO_BOX.
     */
    public static final int TEXT = 0;
    public static final int BUTTON = 1;
    public static final int CHECK_BOX = 2;
    public static final int RADIO_BUTTONS = 3;
    public static final int LIST = 4;
    public static final int COMBO_BOX = 5;

    /**
     * The order must match the int constants, because writing and reading convert by ordinal;
     * reordering would change the meaning of saved type names.
     */
    static private enum FormFieldType
    {
        Text,
        Button,
        CheckBox,
        RadioButtons,
        List,
        ComboBox
    }

    /**
     * Constant names are written and read as XML element names, so renaming one breaks reading
     * saved reports.
     */
    static private enum FormFieldProperty
    {
        Name,
        FormFieldType,
        ItemLabel
    }

    /**
     * Starts at 0, which is TEXT.
     */
    private int fieldType;
    private String name;
    /**
     * Null until set or until the first ItemLabel is read; null entries are skipped when writing.
     */
    private List<String> itemLabels;

    private PropertyFormula formFieldItems;

    FormField( ReportEngine2<?> e, ReportContainer reportObject )
    {
        super( 71, e, reportObject );
    }

    /**
     * Gets the field type, default is {@link #TEXT}
     *
     * @return the field type.
     */
    @SuppressWarnings("javadoc")
    public int getFieldType()
    {

        return this.fieldType;
    }

    /**
     * Sets the field type.
     *
     * @param fieldType the new field type.
     * @throws IllegalArgumentException if the given field type is unknown.
     * @see #getFieldType()
     */
    public void setFieldType( final int fieldType ) throws IllegalArgumentException
    {
        // Example: 6 or -1 is rejected, while 0 through 5 are stored.
        if (fieldType < TEXT || fieldType > COMBO_BOX)
        {
            throw ArgumentExceptions.invalidIntArgument( fieldType, "FormFieldType", null );
        }
        this.fieldType = fieldType;
    }


    @Nullable
    public List<String> getItemLabels()
    {
        return itemLabels;
    }

    public void setItemLabels( @Nullable List<String> itemLabels )
    {
        // The list is kept as passed, so later changes the caller makes to it show up here and in
        // the XML.
        this.itemLabels = itemLabels;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }


    /**
     * Gets the related Formula or null
     *
     * @return a Formula or null
     */
    @Nullable
    public PropertyFormula getFormFieldItemsFormula()
    {
        // check if there are already label in the list
        String[] initData = getItemLabels()==null ? null : getItemLabels().toArray( new String[getItemLabels().size()] );
        // create the formula as a list with index
        return FormulaProperties.withValueAndIndex( formFieldItems, initData, FormulaProperties.getTypeOfId( 1400 ) );
    }

    /**
     * Set a Formula
     *
     * @param formula the formula or null
     */
    public void setFormFieldItems( @Nullable PropertyFormula formula )
    {
        // The previous formula's field is cleared before the new one is attached under index 1400.
        PropertyFormula.clearField( this.formFieldItems );
        this.formFieldItems = attachFormula( formula, 1400, "form field items" );
    }

    @Override
    void writeXml( PrintWriter pw, int mode )
    {
        String indent = ReportHelper.getIndent( mode );
        // mode is the indent level; the child sections are written one level deeper.
        mode++;
        pw.print( indent + "<" + "Element" + ReportXmlWriter.buildAttribute( "type", ReportElement.ElementType2.FormFieldElement.name() ) + getPositionAttributes() + ">\n" );

        writeCommonProperties( pw, mode, defaultProperties );

        writeBorderProperties( pw, mode, defaultProperties );

        writeFontProperties( pw, mode );

        this.writeFormFieldProperties( pw, mode );

        pw.print( indent + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Write the current values as XML data.
     *
     * @param pw the writer
     * @param mode defines the indent size
     */
    private void writeFormFieldProperties( PrintWriter pw, int mode )
    {
        String indent = ReportHelper.getIndent( mode );
        mode++;

        // Properties are collected first so the FormFieldProperties wrapper is written only when
        // it has content.
        StringBuilder copy = new StringBuilder();
        // field type
        for( FormFieldType t : FormFieldType.values() )
        {
            // Writes the constant whose ordinal equals fieldType, so 3 is written as RadioButtons.
            if( t.ordinal() == this.fieldType )
            {
                ReportXmlWriter.appendValueElement( copy, mode, FormFieldProperty.FormFieldType.name(), t.name() );
            }
        }

        // A null or empty name is left out.
        if( name != null && !name.isEmpty() )
        {
            ReportXmlWriter.appendValueElement( copy, mode, FormFieldProperty.Name.name(), name );
        }

        if(itemLabels !=null)
        {
            // Each label becomes its own element in list order, and reading appends them in the
            // same order.
            for( String itemLabel : itemLabels )
            {
                if( itemLabel != null )
                {
                    ReportXmlWriter.appendValueElement( copy, mode, FormFieldProperty.ItemLabel.name(), itemLabel );
                }
            }
        }

        if (formFieldItems != null)
        {
            formFieldItems.savePropertyFormula( copy, mode, "form field items" );
        }

        if( copy.length() > 0 )
        {
            pw.print( indent + "<" + ReportTag.FormFieldProperties.name()  + ">\n" );
            pw.print( copy.toString() );
            pw.print( indent + "<" + "/" + ReportTag.FormFieldProperties.name() + ">\n" );
        }
    }

    @Override
    public ElementHandler beginElement( ReportTag parent, String qName, Attributes attributes, Map<String, Object> context ) throws XmlElementException
    {
        // Only children of FormFieldProperties that carry a value attribute are handled here;
        // every element is still passed to super afterwards.
        if (parent != null)
        {
            switch (parent)
            {
                case FormFieldProperties:
                {
                    String value = attributes.getValue( "value" );
                    if (value != null)
                    {
                        try
                        {
                            // valueOf throws IllegalArgumentException for an unknown element name
                            // or type name; the exception is printed and that element is skipped.
                            FormFieldProperty property = FormFieldProperty.valueOf( qName );

                            switch( property )
                            {
                                case Name:
                                    this.name = value;
                                    break;
                                case FormFieldType:
                                    // Example: "ComboBox" becomes 5.
                                    this.fieldType = FormFieldType.valueOf( value ).ordinal();
                                    break;
                                case ItemLabel:
                                    // The list is created on the first label; labels read later
                                    // are added to the existing list.
                                    if(this.itemLabels==null)
                                    {
                                        this.itemLabels = new ArrayList<>();
                                    }
                                    this.itemLabels.add( value );
                                    break;
                                default:
                                    break;
                            }
                        }
                        catch (IllegalArgumentException iae)
                        {
                            ReportHelper.printStackTrace( iae );
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return super.beginElement( parent, qName, attributes, context );
    }

    @Override
    void setFormulaByProperty( PropertyFormula formula )
    {
        // Index 1400 is the items formula; every other index is handled by the superclass.
        if( formula.propertyIndex == 1400 )
        {
            formFieldItems = formula;
        }
        else
        {
            super.setFormulaByProperty( formula );
        }
    }

    @Override
    public List<PropertyFormula> getFormulas()
    {
        List<PropertyFormula> answer = super.getFormulas();
        // Adds the items formula to the list built by the superclass, so that list has to accept
        // additions.
        answer.add( getFormFieldItemsFormula() );
        return answer;
    }

    @Override
    public List<? extends ReportElement2> getChildren2()
    {
        // A form field has no child elements.
        return null;
    }

}
