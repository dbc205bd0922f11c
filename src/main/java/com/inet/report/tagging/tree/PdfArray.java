package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfPage;

import java.util.ArrayList;
import java.util.List;

/**
 * A pdf array object that lists the structure elements of the marked content on a page. The position of an element in the
 * array is the MCID of its marked content.
 */
public class PdfArray extends PdfObject implements Indexed
{

  private List<StructNode> children;

  private int index;

  /**
   * @param doc the container of this object
   * @param page the page of the marked content
   * @param index the index of this array in the parent tree
   */
  public PdfArray( PdfDocumentContext doc, PdfPage page, int index )
  {
    // Indirect, so several pieces share the same object: the page's /StructParents key and the
    // parent tree entry both point to this one array.
    super( doc, WriteMode.INDIRECT );
    children = new ArrayList<StructNode>();
    // Fixed at creation. It equals this array's position in the parent tree entries, which is its
    // key in /Nums.
    this.index = index;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  protected void writeObject( OutputBuffer out )
  {
    out.write( '[' );
    // Elements are written in insertion order. Each element's position is the MCID that
    // openMarkedContent wrote into the page content, so elements must never be reordered or
    // removed.
    for( PdfObject n : children ) {
      out.write( n.getCachedBytes() );
    }
    out.write( ']' );
  }

  /**
   * @return the size of the array in this object
   */
  public int size()
  {
    return children.size();
  }

  /**
   * Adds a child node to this array.
   * 
   * @param node the node to add
   */
  void addChild( StructNode node )
  {
    // Callers add the node right after writing the MCID that equals the old size, so position and
    // MCID stay equal.
    children.add( node );
  }

  @Override
  public int getIndex()
  {
    return index;
  }

  @Override
  public void writeEntry( OutputBuffer out )
  {
    out.write( getCachedBytes() );
  }

}
