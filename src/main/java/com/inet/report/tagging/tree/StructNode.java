package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfBlockObject;
import com.inet.report.pdf.objects.PdfDocumentContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a base class for nodes of the structure tree.
 * 
 * PDF's structure tree consists of the elements below "/StructTreeRoot", including the children of these elements
 * recursively. Each element has a role (indicated by "/S") which defines the nature of the element. Role names that are not
 * standard structure types must appear in the role map.
 * 
 * In addition to its children "/K" an element may have an actual text, which is a textual description of the element.
 */
public class StructNode extends PdfBlockObject implements PdfWritable
{
  private List<PdfWritable> children;

  /**
   * Null only for the tree root. Every other node registers itself with its parent on
   * construction.
   */
  private StructNode parent;

  /**
   * text that is the descriptive value of the element. Only for non-text elements that have no actual text in the document.
   */
  private String actualText;

  /**
   * Constructor.
   * 
   * @param doc the container of this object
   * @param parent the parent of this node or null if this is the tree root
   * @param mode of writing as a pdf object
   */
  StructNode( @Nonnull PdfDocumentContext doc, @Nullable StructNode parent, WriteMode mode )
  {
    super( doc, mode );
    children = new ArrayList<PdfWritable>();
    this.parent = parent;
    // Registration happens here. A caller that also calls addChild with the new node makes it
    // appear twice in /K.
    if( parent != null ) {
      parent.addChild( this );
    }
  }

  /**
   * Sets this node's actual text.
   * 
   * @param actualText The actualText to set.
   */
  void setActualText( String actualText )
  {
    this.actualText = actualText;
  }

  /**
   * @return The actual text.
   */
  @Nullable
  String getActualText()
  {
    return actualText;
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  protected void writeEntries( OutputBuffer out )
  {
    // No children omits /K entirely. One child is written bare, and more are wrapped in brackets.
    // For example, a paragraph with only MCID 0 gets "/K 0".
    int size = children.size();
    if( size != 0 ) {
      out.writeString( "/K " );
      if( size != 1 ) {
        out.write( '[' );
      }
      // Children are written in the order added, which is creation order for nested elements.
      for( PdfWritable n : children )
        n.writeTo( out );
      if( size != 1 ) {
        out.write( ']' );
      }
    }
  }

  /**
   * @return the parent of this object
   */
  @Nullable
  public StructNode getParent()
  {
    return parent;
  }

  /**
   * Adds a child node to this object. This is also called by the constructor of a child node to register it with its parent.
   * 
   * @param pdfWritable node
   */
  public void addChild( PdfWritable pdfWritable )
  {
    // There is no duplicate check. The same child added twice is written twice.
    children.add( pdfWritable );
  }

  @Override
  public void writeTo( OutputBuffer out )
  {
    out.write( getCachedBytes() );
  }
}
