/*
 * Creates the PDF objects of one document and hands out their object numbers from a shared
 * counter. assignNumber takes the next counter value, so numbers rise in the order objects are
 * numbered. addIndirect and addFooter number an object and append it to the indirect or footer
 * list, and the getters return those lists themselves. Form fields built by newField are drawn,
 * attached to their group and added to the page's annotations. reset, which the constructor also
 * runs, returns the counter to 0 and replaces both lists and the shared font dictionary.
 */
package com.inet.report.pdf.objects;

import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.pdf.encrypt.PdfEncryptor;
import com.inet.report.pdf.form.AppearanceStates;
import com.inet.report.pdf.form.ButtonField;
import com.inet.report.pdf.form.CheckBoxField;
import com.inet.report.pdf.form.ComboBoxField;
import com.inet.report.pdf.form.FieldGroup;
import com.inet.report.pdf.form.FieldWidget;
import com.inet.report.pdf.form.FormField;
import com.inet.report.pdf.form.ListField;
import com.inet.report.pdf.form.RadioGroupField;
import com.inet.report.pdf.form.SubmitFormAction;
import com.inet.report.pdf.form.TextField;
import com.inet.report.pdf.form.WidgetAnnotation;
import com.inet.report.font3.PageLayout;
import com.inet.report.tagging.tree.ParentTree;
import com.inet.report.tagging.tree.PdfIntValue;
import com.inet.report.tagging.tree.StructElement;
import com.inet.report.tagging.tree.StructNode;
import com.inet.report.tagging.tree.StructTreeRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PdfObjectFactory {

    /**
     * Created lazily by getFontResources and dropped by reset.
     */
    private PdfDictionary fontResources;

    private PdfDocumentContext document;

    private AtomicInteger counter = new AtomicInteger();

    private List<PdfObject> indirectObjects;

    private List<PdfObject> footerObjects;

    /**
     * Field names already handed out by newField; the list is created on first use.
     */
    private List<String> usedNames;

    public PdfObjectFactory( final PdfDocumentContext document ) {
        this.document = document;
        reset();
    }

    /**
     * Gets the font resources that the appearances of the form fields share. Each font that such an
     * appearance uses is stored in it.
     *
     * @param writeImmediately whether the dictionary is written at once
     * @return the dictionary of the fonts
     */
    public PdfDictionary getFontResources( final boolean writeImmediately ) {
        // Only the first call after a reset uses writeImmediately. For example, a first call with
        // false creates a dictionary in INDIRECT mode, and later calls with true return that same
        // instance.
        if( fontResources == null ) {
            fontResources = newDirectDictionary( writeImmediately );
        }
        return fontResources;
    }

    public PdfDictionary newDirectDictionary( final boolean writeImmediately ) {
        // writeImmediately true gives a DIRECT dictionary; false gives an INDIRECT one, which the
        // PdfObject constructor registers with the document's resource pool.
        return new PdfDictionary( document, writeImmediately ? PdfObject.WriteMode.DIRECT : PdfObject.WriteMode.INDIRECT );
    }

    public ContentStream newIndirectArray( final boolean writeImmediately ) {
        // Here true selects INDIRECT_FOOT and false selects INDIRECT, so the result is registered
        // as an indirect object either way.
        return new ContentStream( document, writeImmediately ? PdfObject.WriteMode.INDIRECT_FOOT : PdfObject.WriteMode.INDIRECT );
    }

    private void assignNumber( final PdfObject wrapper ) {
        // incrementAndGet numbers from 1: after a reset the first object gets 1 and the second
        // gets 2.
        wrapper.setObjectNumber( counter.incrementAndGet() );
    }

    public PdfPage newPage( PageTree pageInfo ) {
        return new PdfPage( document, pageInfo );
    }

    public PdfDocumentInfo newDocumentInfo( DocumentInfo docInfo ) {
        PdfDocumentInfo dInfo = new PdfDocumentInfo( document, docInfo );
        // The info dictionary is constructed as DIRECT, so it is numbered here rather than through
        // registration; afterwards writeTo emits only its reference.
        assignNumber( dInfo );
        return dInfo;
    }

    public PdfWrapperObject newStream( PdfEncryptor pdfEncryptor ) {
        PdfWrapperObject pdfOut = new PdfWrapperObject( document, pdfEncryptor );
        // Numbered here so that its reference bytes exist before anything writes it.
        assignNumber( pdfOut );
        return pdfOut;
    }

    /**
     * Creates a new instance of <code>PdfCatalog</code>
     *
     * @return a new PdfCatalog
     */
    public PdfCatalog newResources() {
        return new PdfCatalog( document );
    }

    /**
     * Numbers the object and registers it with the indirect objects.
     *
     * @param object the object to register
     */
    public void addIndirect( final PdfObject object ) {
        assignNumber( object );
        indirectObjects.add( object );
    }

    /**
     * Numbers the object and registers it with the footer objects.
     *
     * @param object the object to register
     */
    public void addFooter( final PdfObject object ) {
        assignNumber( object );
        footerObjects.add( object );
    }

    public PdfImage2 newCatalog() {
        return new PdfImage2( document );
    }

    /**
     *
     * Returns the current counter for object numbers.
     *
     */
    public AtomicInteger getObjectCounter() {
        return counter;
    }

    public List<PdfObject> getIndirectObjects() {
        return indirectObjects;
    }

    public List<PdfObject> getFooterObjects() {
        return footerObjects;
    }

    public void reset() {
        // usedNames is kept across reset, so a field name used before the reset still counts as
        // taken.
        counter.set( 0 );
        indirectObjects = new ArrayList<>( 20 );
        footerObjects = new ArrayList<>( 20 );
        fontResources = null;
    }

    public SubmitFormAction createActionFlags( int objectNumber, String str ) {
        return new SubmitFormAction( document, objectNumber, str );
    }

    public PdfAcroForm newForm() {
        return new PdfAcroForm( document );
    }

    public ParentTree getParentTree() {
        return new ParentTree( document );
    }

    public StructTreeRoot getStructTreeRoot() {
        return new StructTreeRoot( document );
    }

    public FormField newField( double x, double y, double pageWidth, double pageHeight, Adornment ad, int type, String[] items,
            FontKey fontKey, PdfPage page, FieldGroup fieldGroup, String name ) {
        if( usedNames == null ) {
            usedNames = new ArrayList<>();
        }
        // A name that is already used is replaced by null, so no two fields receive the same name.
        // For example, a second field named "total" is created with a null name.
        if( name != null ) {
            if( usedNames.contains( name ) ) {
                name = null;
            } else {
                usedNames.add( name );
            }
        }
        FieldWidget annot = null;
        FormField form = null;
        // type selects the field: 0 text, 1 button, 2 check box, 3 radio group, 4 list, 5 combo
        // box; any other value throws.
        switch( type ) {
            case 0:
                TextField txt = new TextField( document, items, fieldGroup, name );
                annot = txt;
                txt.draw( x, y, pageWidth, pageHeight, ad, fontKey );
                form = txt;
                break;
            case 1:
                ButtonField btn = new ButtonField( document, items, fieldGroup, name );
                annot = btn;
                btn.draw( x, y, pageWidth, pageHeight, ad, fontKey );
                form = btn;
                break;
            case 2:
                CheckBoxField chk = new CheckBoxField( document, items, fieldGroup, name );
                annot = chk;
                chk.draw( x, y, pageWidth, pageHeight, ad, fontKey );
                form = chk;
                break;
            case 3:
                RadioGroupField radio = new RadioGroupField( document, items, fieldGroup, name );
                // A radio group with null or empty items is returned without being drawn, without
                // widgets and without being added to fieldGroup.
                if( items == null || items.length == 0 ) {
                    return radio;
                }
                // One subfield widget per item is added both to the group and to the page's
                // annotations; the radio group itself is not added as an annotation.
                for( int i = 0; i < items.length; i++ ) {
                    FieldWidget fw = new FieldWidget( document, items, FormField.FieldType.SUBFIELD, null, 0, radio );
                    radio.addField( fw );
                    page.addAnnotation( fw );
                }
                radio.draw( x, y, pageWidth, pageHeight, ad, fontKey );
                if( fieldGroup != null ) {
                    fieldGroup.addField( radio );
                }
                return radio;
            case 4:
                ListField list = new ListField( document, items, fieldGroup, name );
                annot = list;
                list.draw( x, y, pageWidth, pageHeight, ad, fontKey );
                form = list;
                break;
            case 5:
                ComboBoxField comb = new ComboBoxField( document, items, fieldGroup, name );
                annot = comb;
                comb.draw( x, y, pageWidth, pageHeight, ad, fontKey );
                form = comb;
                break;
            default:
                throw new IllegalArgumentException( "Unknown type of field" + type );
        }
        // For the non-radio types, the field goes into its group first and then, as its widget,
        // onto the page.
        if( form != null && fieldGroup != null ) {
            fieldGroup.addField( form );
        }
        if( annot != null ) {
            page.addAnnotation( annot );
        }
        return form;
    }

    public AppearanceStates createAppearanceStates( String link, int objectNumber, String str ) {
        return new AppearanceStates( document, link, str );
    }

    public PdfAnnotation createAnnotation( double x, double y, double pageWidth, double pageHeight, Adornment ad, FontKey fontKey ) {
        // The width and height arguments are added to x and y to give the far corner: x 10 and
        // width 50 give a right edge of 60.
        return new WidgetAnnotation( document, x, y, x + pageWidth, y + pageHeight, ad, fontKey, 4 );
    }

    public CheckBoxAnnotation createCheckBoxAnnotation( String text, double stepX, double pgWidth, Adornment ad, FontKey fontKey ) {
        return new CheckBoxAnnotation( document, text, stepX, pgWidth, ad, fontKey );
    }

    public StructNode createStructElement( StructNode parent, StructTreeRoot.StructRole role, PdfPage page ) {
        return new StructElement( document, parent, role, page );
    }

    public PdfIntValue createIntValue( int intValue ) {
        return new PdfIntValue( intValue );
    }

    public PageTree newPageTree( PageLayout pageInfo ) {
        return new PageTree( document, pageInfo );
    }
}
