package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;

/**
 * a reference to a single structure object.
 * 
 */
public class StructRef implements Indexed
{
  private StructNode owner;

  private int index;

  /**
   * Constructor.
   * 
   * @param owner of this object
   * @param index the index of this reference in the parent tree
   */
  StructRef( StructNode owner, int index )
  {
    // The position of this reference in the parent tree entries, which is also its key.
    this.index = index;
    this.owner = owner;
  }

  @Override
  public void writeEntry( OutputBuffer out )
  {
    // Writes the owning element, the element whose object carries this index as its struct parent.
    out.write( owner.getCachedBytes() );
  }

  @Override
  public int getIndex()
  {
    return index;
  }
}
