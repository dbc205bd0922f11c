package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfBlockObject;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent tree data for pdf is provided as a number tree. Each entry is either the array of the structure elements of the
 * marked content on a page (PdfArray) or a reference to the structure element of a single object such as an image, a link or
 * a form field (StructRef). The index of an entry is its struct parent number.
 */
public class ParentTree extends PdfBlockObject
{
  private static final int NUMS_PER_LINE = 4;

  /**
   * entries can either be StructRef or PdfArray.
   */
  private List<Indexed> entries;

  private PdfArray currentArray;

  /**
   * Constructor.
   * 
   * @param doc the container of this object
   */
  public ParentTree( PdfDocumentContext doc )
  {
    super( doc, WriteMode.INDIRECT_FOOT );
    entries = new ArrayList<Indexed>();
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  protected void writeEntries( OutputBuffer out )
  {
    out.writeString( "/Nums[" );
    int addNewline = 0;
    for( int i = 0; i < entries.size(); i++ ) {
      // A line break follows every four key/value pairs. For example, 9 entries are written as
      // lines of 4, 4 and 1.
      if( addNewline == NUMS_PER_LINE ) {
        addNewline = 0;
        out.write( '\n' );
      }
      out.write( ' ' );
      // The key is the list position. Each entry was created with entries.size() and entries are
      // never removed, so this equals getIndex, and keys ascend from 0 as a number tree needs.
      out.writeIntAsString( i );
      out.write( ' ' );
      Indexed indexed = entries.get( i );
      indexed.writeEntry( out );
      addNewline++;
    }
    out.write( ']' );
  }

  /**
   * Gets the array (as marked content) that is being written for the current page. If no array object exists yet, a new one
   * is created.
   * 
   * @param page the current page
   * @return the array object that contains marked content of the page
   */
  public PdfArray getPageArray( PdfPage page )
  {
    // One array per page. It is created at the first marked content after resetArray, and its key
    // becomes the page's /StructParents.
    if( currentArray == null ) {
      currentArray = new PdfArray( getDocument(), page, entries.size() );
      entries.add( currentArray );
      page.setStructParents( currentArray.getIndex() );
    }
    return currentArray;
  }

  /**
   * Creates a reference to a structure object which is identified by its index.
   * 
   * @param parent of this structure and the reference returned
   * @return a structure reference object
   */
  public StructRef createRef( StructNode parent )
  {
    // The key is the next free position, so references and page arrays share one ascending
    // numbering.
    StructRef ref = new StructRef( parent, entries.size() );
    entries.add( ref );
    return ref;
  }

  /**
   * Resets the current page array. A new array will be created when one is needed.
   */
  public void resetArray()
  {
    // Must be called for each page. Otherwise the next page's marked content would be added to the
    // previous page's array with continued MCIDs.
    currentArray = null;    
  }

}
