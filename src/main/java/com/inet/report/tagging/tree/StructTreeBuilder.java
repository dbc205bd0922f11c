package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.form.FieldGroup;
import com.inet.report.pdf.form.FormField;
import com.inet.report.pdf.form.FormField.FieldType;
import com.inet.report.pdf.objects.LinkAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfImage;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.tagging.tree.StructTreeRoot.StructRole;
import com.inet.report.font.Chunk2;

import java.util.Stack;

/**
 * 
 * update the structure tree for a pdf document
 */
public class StructTreeBuilder
{
  public static final boolean TAGGING_ENABLED = true;

  /**
   * the root of all structure elements for this document
   */
  private StructTreeRoot tree;

  private PdfDocumentContext doc;

  private StructNode current;

  private Stack<StructNode> stack;

  private ParentTree parentTree;

  /**
   * The active page. This is changed at the start of the page so that automatic mapping of the new content will be
   * available
   */
  private PdfPage page;

  /**
   * The link content element that was left open by adding a link.
   */
  private StructNode pendingLink;

  /**
   * The current field group, if any. This will be set when a group is first encountered and reset when the group ends.
   */
  private FieldGroup radioGroup;

  /**
   * Constructor.
   * 
   * @param doc the pdf document, whose objects will be managed
   */
  public StructTreeBuilder( PdfDocumentContext doc )
  {
    this.doc = doc;
    // The root and the parent tree come from the resource pool. Linking them here makes the root
    // write /ParentTree.
    parentTree = doc.getResourcePool().getParentTree();
    tree = doc.getResourcePool().getStructTreeRoot();
    tree.setParentTree( parentTree );
    // current starts at the root with an empty stack. Closing more elements than were opened
    // throws EmptyStackException.
    current = tree;
    stack = new Stack<StructNode>();
  }

  /**
   * Must be called when starting a new page. This will clean the array object which is limited to content on the current
   * page.
   * 
   * @param page the page that is now active in the document
   */
  public void startPage( PdfPage page )
  {
    // The array is reset before switching page so the new page's first marked content starts a
    // fresh array with MCID 0.
    parentTree.resetArray();
    this.page = page;
    page.markHasTabs();
  }

  /**
   * Begins a new section.
   */
  public void beginSection()
  {
    pushRole( StructRole.SECT );
  }

  /**
   * Ends the current section.
   */
  public void endSection()
  {
    popElement();
  }

  /**
   * Begins a part in the document structure.
   */
  public void beginPart()
  {
    pushRole( StructRole.SUBR );
  }

  /**
   * Add text using marked content to the parent array. This must be closed by endParagraph.
   * 
   * @param out to write
   */
  public void addParagraph( OutputBuffer out )
  {
    // The element is pushed before the marked content is opened, so the MCID goes into the new
    // paragraph's /K and the paragraph goes into the page array.
    pushRole( StructRole.PARA );
    openMarkedContent( StructRole.PARA, out );
  }

  /**
   * Ends a paragraph written as marked content.
   * 
   * @param out to write
   */
  public void endParagraph( OutputBuffer out )
  {
    endMarkedContent( out );
    popElement();
  }
  /**
   * Begins the graphics object. This must be closed by endGraphics.
   * 
   * @param out to write
   */
  public void addGraphics( OutputBuffer out )
   {
     pushRole( StructRole.GRAPHICS );
     // A GRAPHICS element, but the marked content tag in the stream is /PARA.
     openMarkedContent( StructRole.PARA, out );
   }

  /**
   * Ends a graphics object written as marked content.
   * 
   * @param out to write
   */
  public void endGraphics( OutputBuffer out )
  {
    endMarkedContent( out );
    popElement();
  }
  
  /**
   * Adds an image to the structure tree as a reference to the image object.
   * 
   * @param out write buffer
   * @param image to add
   * @param name of the image
   * @param actualText plain text alternative to the image 
   */
  public void addImage( OutputBuffer out, PdfImage image, String name, String actualText )
  {
    pushRole( StructRole.IMAGE );
    // current is already the pushed IMAGE element, so the reference and the image's struct parent
    // point to it.
    StructRef ref = parentTree.createRef( current );
    ObjRef objRef = new ObjRef( image.getCachedBytes(), page );
    current.addChild( objRef );
    image.setStructParent( ref.getIndex() );
    // Blank or whitespace-only text sets nothing. Other text is trimmed, so "  logo " becomes
    // "logo".
    if( actualText != null && actualText.trim().length() != 0 ) {
      String text = actualText.trim();
      if( text.length() != 0 ) {
        current.setActualText( text );
      }
    }
    // Closed at once. The image element's only child is the object reference.
    popElement();
  }

  /**
   * Adds a link annotation to the tree. The enclosing link content element stays open until endLinkIfOpen is called.
   * 
   * @param linkAnnot to add to the stream and the tree
   */
  public void addLink( LinkAnnotation linkAnnot )
  {
    // Two levels are pushed and only LINK is popped. LINKED_CONTENT stays current, so following
    // content nests under it until endLinkIfOpen.
    pushRole( StructRole.LINKED_CONTENT );
    pushRole( StructRole.LINK );
    StructRef linkRef = parentTree.createRef( current );
    ObjRef objRef = new ObjRef( linkAnnot.getCachedBytes(), page );
    current.addChild( objRef );
    linkAnnot.setStructParent( linkRef.getIndex() );
    popElement();
    // Only the last open link is remembered. Calling addLink twice before endLinkIfOpen leaves one
    // extra element on the stack.
    pendingLink = current;
  }

  /**
   * Radio button group starts
   * 
   * @param formField to add
   */
  public void beginRadioGroup( FormField formField )
  {
    FieldType ft = formField.getFieldType();
    switch( ft ) {
      case RADIOBUTTONS:
        // The cast requires radio button fields to be FieldGroup instances. Other types push
        // nothing here and pop nothing in endRadioGroup, which keeps begin and end balanced.
        radioGroup = (FieldGroup)formField;
        pushRole( StructRole.RADIO_BTN_GROUP );
        break;
      default:
        break;
    }
  }

  /**
   * The end of a form element group
   * 
   * @param formField to add
   */
  public void endRadioGroup( FormField formField )
  {
    FieldType ft = formField.getFieldType();
    switch( ft ) {
      case RADIOBUTTONS:
        radioGroup = null;
        popElement();
        break;
      default:
        break;
    }
  }

  /**
   * Adds a form field annotation to the tree
   * 
   * @param formField to add
   */
  public void addField( FormField formField )
  {
    FieldType ft = formField.getFieldType();
    switch( ft ) {
      case RADIOBUTTONS:
        // Radio groups must be opened with beginRadioGroup. Field types not listed here are
        // ignored.
        throw new IllegalArgumentException( " invalid type of annotation field: RadioButtons" );
      case CHECKBOX:
        addCheckBox( formField );
        break;
      case TEXT:
        addTextBox( formField );
        break;
      case LIST:
        addList( formField );
        break;
      case COMBOBOX:
        addComboBox( formField );
        break;
      case BUTTON:
        addButton( formField );
        break;
      case SUBFIELD:
        // A subfield needs a group opened by beginRadioGroup and not yet ended.
        if( radioGroup == null ) {
          throw new IllegalArgumentException( " invalid type of sub field: group field is not defined" );
        }
        else {
          addSubField( formField );
        }
        break;
      default:
        break;
    }
  }

  private void addSubField( FormField formField )
  {
    FieldType groupType = radioGroup.getFieldType();
    switch( groupType ) {
      case RADIOBUTTONS:
        addRadioButton( formField );
        break;
      default:
        break;
    }
  }

  /**
   * Adds a check box structure to the tree.
   * 
   * @param formField the check box field
   */
  private void addCheckBox( FormField formField )
  {
    // CHECK_BOX and then FORM are pushed, and only FORM is popped. The CHECK_BOX element stays
    // current until endField.
    pushRole( StructRole.CHECK_BOX );
    pushRole( StructRole.FORM );
    StructRef ref = parentTree.createRef( current );
    ObjRef objRef = new ObjRef( formField.getCachedBytes(), page );
    current.addChild( objRef );
    formField.setStructParent( ref.getIndex() );
    popElement();
  }
  /**
   * Adds a text box structure to the tree.
   * 
   * @param formField the text box field
   */
  private void addTextBox( FormField formField )
  {
    pushRole( StructRole.TEXT_BOX );
    StructRef ref = parentTree.createRef( current );
    ObjRef objRef = new ObjRef( formField.getCachedBytes(), page );
    current.addChild( objRef );
    formField.setStructParent( ref.getIndex() );
    // Closed at once, which is why endField has no TEXT case. Adding one there would close an
    // outer element.
    popElement();
  }

  /**
   * Adds a list structure to the tree.
   * 
   * @param formField the list field
   */
  private void addList( FormField formField )
  {
    // Left open. endField with a LIST field closes it.
    pushRole( StructRole.LIST );
    StructRef ref = parentTree.createRef( current );
    ObjRef objRef = new ObjRef( formField.getCachedBytes(), page );
    current.addChild( objRef );
    formField.setStructParent( ref.getIndex() );
  }

  /**
   * Adds a combo box structure to the tree.
   * 
   * @param formField the combo box field
   */
  private void addComboBox( FormField formField )
  {
    // Left open. endField with a COMBOBOX field closes it.
    pushRole( StructRole.COMBO_BOX );
    StructRef ref = parentTree.createRef( current );
    ObjRef objRef = new ObjRef( formField.getCachedBytes(), page );
    current.addChild( objRef );
    formField.setStructParent( ref.getIndex() );
  }

  /**
   * Adds a signature field to the tree.
   * @param formField to add to the tree
   */
  public void addSignature( FormField formField )
  {
    // Left open. endField has no signature case, so it must be closed with endElement.
    pushRole( StructRole.SIGNATURE );
    StructRef ref = parentTree.createRef( current );
    ObjRef objRef = new ObjRef( formField.getCachedBytes(), page );
    current.addChild( objRef );
    formField.setStructParent( ref.getIndex() );
  }

  /**
   * Adds a button field structure to the tree.
   * 
   * @param formField the button field
   */
  private void addButton( FormField formField )
  {
    // Left open. endField with a BUTTON field closes it.
    pushRole( StructRole.BUTTON );
    StructRef ref = parentTree.createRef( current );
    ObjRef objRef = new ObjRef( formField.getCachedBytes(), page );
    current.addChild( objRef );
    formField.setStructParent( ref.getIndex() );
  }

  /**
   * Adds a radio button field structure to the tree.
   * 
   * @param formField the radio button field
   */
  private void addRadioButton( FormField formField )
  {
    // Left open. endField with the SUBFIELD closes it, and this must happen before endRadioGroup
    // pops the group.
    pushRole( StructRole.RADIO_BTN );
    StructRef ref = parentTree.createRef( current );
    ObjRef objRef = new ObjRef( formField.getCachedBytes(), page );
    current.addChild( objRef );
    formField.setStructParent( ref.getIndex() );
  }

  /**
   * Closes the structure element of a form field that was left open when the field was added.
   * 
   * @param formField the field to close
   */
  public void endField( FormField formField )
  {
    // Each case must match exactly one element left open by addField. TEXT is already closed, and
    // RADIOBUTTONS is closed by endRadioGroup.
    FieldType ft = formField.getFieldType();
    switch( ft ) {
      case CHECKBOX:
        popElement();
        break;
      case LIST:
        popElement();
        break;
      case COMBOBOX:
        popElement();
        break;
      case BUTTON:
        popElement();
        break;
      case SUBFIELD:
        popElement();
        break;
      default:
        break;
    }
  }

  /**
   * Opens a new structure element with the given role below the current element.
   * 
   * @param role a new role
   */

  private void pushRole( StructRole role )
  {
    stack.push( current );
    // The old current becomes the new element's parent and is restored by popElement. The current
    // page is recorded as the element's /Pg.
    current = doc.getResourcePool().createStructElement( current, role, page );
  }

  /**
   * Finishes processing of a pushed element
   */
  private void popElement()
  {
    // Throws EmptyStackException if more elements are closed than were opened.
    current = stack.pop();
  }

  /**
   * Begins a section of marked content in the current page array. If this is the first content on this page, a new array
   * will be created. Otherwise the existing array is used. The MCID is the position of the current element in the array.
   * 
   * @param role of the marked content block
   * @param out to write
   */
  private void openMarkedContent( StructRole role, OutputBuffer out )
  {
    PdfArray pageArray = parentTree.getPageArray( page );
    // The MCID is the array size before adding. For example, the third marked content on a page
    // gets MCID 2 and sits at position 2.
    int size = pageArray.size();

    out.write( '/' );
    out.writeString( role.toString() );
    out.writeString( " <</MCID " );
    out.writeIntAsString( size );
    out.writeString( ">> BDC" );
    out.write( '\n' );

    // The int value and the page array entry must be added together. The int goes into the
    // element's /K, and the element into the page array at the MCID's position.
    PdfIntValue mcidValue = doc.getResourcePool().createIntValue( size );
    current.addChild( mcidValue );
    pageArray.addChild( current );
  }

  /**
   * Stops the writing of marked content by writing EMC.
   * 
   * @param out the output
   */
  private void endMarkedContent( OutputBuffer out )
  {
    // The line break separates EMC from the preceding operator in the content stream.
    out.write( '\n' );
    out.writeString( "EMC" );
    out.write( '\n' );
  }

  /**
   * @return Returns the tree.
   */
  public StructTreeRoot getTree()
  {
    return tree;
  }

  /**
   * Add an image inline to the page. This creates a content marker but does not create an external object.
   * 
   * @param out the pdf content stream
   * @param image object to be added
   * @param name of the image element
   * @param actualText plain text alternative to the image
   */
  public void addInlineImage( OutputBuffer out, PdfImage image, String name, String actualText )
  {
    pushRole( StructRole.IMAGE );
    // The BDC tag is /IMAGE, and the MCID is attached to the new IMAGE element.
    openMarkedContent( StructRole.IMAGE, out );

    if( actualText != null && actualText.trim().length() != 0 ) {
      String text = actualText.trim();
      if( text.length() != 0 ) {
        current.setActualText( text );
      }
    }
  }

  /**
   * Called to close an image that was inserted.
   * 
   * @param out the pdf content stream
   */
  public void endInlineImage( OutputBuffer out )
  {
    // popElement writes nothing, so popping before EMC gives the same output as the other end
    // methods.
    popElement();
    endMarkedContent( out );
  }

  /**
   * Closes the link content element that was left open by addLink, if any.
   */
  public void endLinkIfOpen()
  {
    // Closes only the LINKED_CONTENT element. Does nothing if no link is open.
    if( pendingLink != null ) {
      popElement();
      pendingLink = null;
    }
  }

  /**
   * Write marked content for a caption label
   * 
   * @param c the caption label
   * @param out the pdf content stream
   */
  public void addCaption( Chunk2 c, OutputBuffer out )
  {
    pushRole( StructRole.CAPTION );
    openMarkedContent( StructRole.CAPTION, out );
  }

  /**
   * End the caption stream
   * @param out the pdf content stream
   */
  public void endCaption( OutputBuffer out )
  {
    endMarkedContent( out );
    popElement();
  }

  /**
   * Closes the current structure element.
   */
  public void endElement()
  {
    // Closes elements that have no dedicated end call, such as a part opened by beginPart or a
    // signature.
    popElement();
  }
  

}
