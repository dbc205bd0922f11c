package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfDocumentContext;

/**
 * PDF has a structure tree, which consists of a tree of block elements. The root of this tree is below <code>StructTreeRoot</code>
 * in the PDF document. The elements of a document may be indicated with their logical structure as seen by the reader.
 */
public class StructTreeRoot extends StructNode
{

  private ParentTree parentTree;

  /**
   * A role name that can be given to an element.
   * 
   */
  public static enum StructRole
  {
    // the constant names are the role names; they are mapped to standard structure types in the role map
    SUBR( "Part" ), SECT( "Sect" ), PARA( "P" ), IMAGE( "Figure" ), LINK( "Link" ), LINKED_CONTENT( "Div" ), 
    FORM_FIELD( "Div" ), CHECK_BOX( "Div" ), FORM( "Div" ), CAPTION( "Caption" ), TEXT_BOX( "P" ), 
    RADIO_BTN_GROUP( "Div" ), RADIO_BTN( "Div" ), LIST( "L" ), LISTITEM( "LI" ), COMBO_BOX( "L" ), SIGNATURE( "Div" ), 
    GRAPHICS( "Div" ), BUTTON( "Div" );
    ;

    /**
     * The structure type to which the role name is mapped in the role map.
     */
    private String tagName;

    /**
     * Constructor.
     * 
     * @param str the structure type to which this role is mapped
     */
    StructRole( String str )
    {
      // tagName is the standard structure type written as the value in the role map. The constant
      // name is the key.
      tagName = str;
    }

    /**
     * writes the mapping of the role names ("/S" attribute in the pdf object dictionary) to the structure types.
     * 
     * @param out buffer
     */
    static void writeRoleMap( OutputBuffer out )
    {
      // Every constant is written whether or not it is used, so any /S name an element writes has
      // a mapping. Output begins "/SUBR/Part/SECT/Sect".
      for( StructRole role : values() ) {
        out.write( '/' );
        out.writeString( role.toString() );
        out.write( '/' );
        out.writeString( role.tagName );
      }
    }
  }

  /**
   * Constructor.
   * 
   * @param doc the container of this object
   */
  public StructTreeRoot( PdfDocumentContext doc )
  {
    // The root has no parent, so it registers with nothing and gets no /P entry.
    super( doc, null, WriteMode.INDIRECT_FOOT );
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  protected void writeEntries( OutputBuffer out )
  {
    out.writeString( "/Type/StructTreeRoot" );
    // Optional. Without setParentTree, no /ParentTree entry is written.
    if( parentTree != null ) {
      out.writeString( "/ParentTree " );
      out.write( parentTree.getCachedBytes() );
    }
    out.writeString( "/RoleMap<<" );
    StructRole.writeRoleMap( out );
    out.writeString( ">>" );
    // The root's /K, the top-level elements, is written after the role map.
    super.writeEntries( out );
  }

  /**
   * A parent tree is necessary in order to indicate which objects are in the tree by their identifier.
   * 
   * @param parentTree The parentTree to set.
   */
  public void setParentTree( ParentTree parentTree )
  {
    this.parentTree = parentTree;
  }
}
