package com.inet.report.cache3;

import com.inet.lib.collections.ObjectList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * PageStore implementation that keeps all data in memory.
 */
public class CachedPages extends AbstractPageLimit implements PageStore, Externalizable
{
  /** The cached pages or groups. */
  private byte[][] pages;

  /** The amount of used pages {@link #pages} */
  private int count;

  /** The fonts or nulls.*/
  private byte[][] fonts;

  /** The amount of used entries of {@link #fonts} */
  private int fontCount;

  /**
   * Slot 0 is reserved for the group tree and pages start at slot 1, so count is 1 even with no
   * pages.
   */
  public CachedPages()
  {
    pages = new byte[10][];
    count = 1; // pos 0 is the group data
  }
  
  /**
   * Gets the data of the given page.
   *
   * @param nPageNr The page number, starting with 1.
   * @return The cached data.
   */
  @Override
  public byte[] getPageData(int nPageNr)
  {
    // Valid page numbers are 1 to count - 1. Number 0 is rejected because it addresses the group
    // slot.
    if (nPageNr >= count || nPageNr <= 0)
      throw new ArrayIndexOutOfBoundsException("PageData: " + nPageNr + " >= " + count);

    return pages[nPageNr];
  }

  /**
   * Gets the recorded group information.
   * @return the serialized group info.
   */
  @Override
  public byte[] getGroupTree()
  {
    // Null until addPage2 or readExternal has filled slot 0.
    return pages[0];
  }

  /**
   * Changes vector capacity
   */
  private void setCapacity(int newCapacity)
  {
    // drop the entries beyond the new capacity
    if (newCapacity < count)
      count = newCapacity;

    // changing capacity
    if (newCapacity != this.pages.length) {
      byte[][] newData = new byte[newCapacity][];
      // Copies only the used slots. If the capacity shrank below count, count was lowered first so
      // the copy fits.
      System.arraycopy(this.pages, 0, newData, 0, count);
      this.pages = newData;
    }
  }
  
  /**
   * Checks if vector has enough capacity or tries to extend it.
   */
  private void ensureCapacity(int minCapacity)
  {
    int newCapacity = ObjectList.newCapacity(minCapacity, this.pages.length, 0);
    if (newCapacity != this.pages.length)
      setCapacity(newCapacity);
  }

  /**
   * Adds the next page.
   *
   * @param pageData The data to cache.
   */
  @Override
  public void setGroupTree2(byte[] pageData)
  {
    if (pageData == null)
      throw new NullPointerException("page is null in addPage");

    // Grows only once every slot is in use.
    if (count >= pages.length)
      ensureCapacity(count + 1);
    // Appends after the last page. For example, an empty cache has count 1, so the first page
    // lands in slot 1 and becomes page number 1.
    pages[count] = pageData;
    count++;
  }

  /**
   * Gets the amount of currently saved pages.
   *
   * @return The amount of cached pages.
   */
  @Override
  public int getPageCount()
  {
    // Minus one for the group slot at index 0.
    return count - 1;
  }

  /**
   * Removes all cached data from this cache.
   */
  @Override
  public void clear()
  {
    // Nulls every slot before resizing so the page arrays can be released. Setting count to 1
    // keeps slot 0 reserved for the group data.
    Arrays.fill(pages, null);
    ensureCapacity(1);
    count = 1;
  }

  /**
   * Writes pages and force binary content.
   *
   * @param out The stream to write.
   * @throws IOException See catched stream
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The written count includes the group slot, so readExternal restores slot 0 as group data.
    out.writeInt(count);
    for (int i = 0; i < count; i++)
      out.writeObject(pages[i]);
  }

  /**
   * Reads pages and force binary content.
   *
   * @param in The stream to read.
   * @throws IOException See catched stream
   * @throws ClassNotFoundException This should not happen.
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    count = in.readInt();
    // The array is replaced only when it is too small. Otherwise the existing array is reused.
    if (pages.length < count)
      pages = new byte[count][];
    for (int i = 0; i < count; i++)
      pages[i] = (byte[])in.readObject();
  }

  /**
   *
   * @param nPageNr - page number, should be [1..pageCount]
   * @param pageData new page data
   */
  @Override
  public void setPageData2(byte[] pageData, int nPageNr)
  {
    // Same page range as getPageData: 1 to count - 1.
    if (nPageNr >= count || nPageNr <= 0)
      throw new ArrayIndexOutOfBoundsException("setPageData: " + nPageNr + " >= " + count);

    if (pageData == null)
      throw new NullPointerException("page is null in setPageData");

    pages[nPageNr] = pageData;
  }

  /**
   * Sets the group data.
   *
   * @param groupData The data of the Grouptree
   */
  @Override
  public void addPage2(byte[] groupData)
  {
    if (groupData == null)
      throw new NullPointerException("cache data is null");
    // Overwrites slot 0 only and leaves count unchanged.
    pages[0] = groupData;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFontTree(byte[] data)
  {   
    // one font tree + group info
    pages[1] = data;
    // Sets count to 2, so getPageCount returns 1 and any slots past 1 are no longer counted.
    count = 2;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void addFont(byte[] data)
  {
    if (data == null) {
      throw new NullPointerException("font is null in addFontData");
    }
    // The font array is created on the first font only.
    if (fonts == null) {
      fonts = new byte[10][];
    }
    if (fontCount >= fonts.length) {
      // Grows in fixed steps of 10 slots, for example from 10 to 20.
      byte[][] newData = new byte[fontCount + 10][];
      System.arraycopy(fonts, 0, newData, 0, fontCount);
      fonts = newData;
    }
    fonts[fontCount] = data;
    fontCount++;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFontData2(byte[] pageData, int nFontNr)
  {
    // Font numbers start at 0, unlike page numbers.
    if (nFontNr >= fontCount || nFontNr < 0)
      throw new ArrayIndexOutOfBoundsException("setFontData: " + nFontNr + " >= " + fontCount);

    if (pageData == null)
      throw new NullPointerException("font is null in setFontData");

    fonts[nFontNr] = pageData;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getFontData(int nFontNr)
  {
    // With no fonts added, fontCount is 0 and every index throws.
    if (nFontNr >= fontCount || nFontNr < 0)
      throw new ArrayIndexOutOfBoundsException("FontData: " + nFontNr + " >= " + fontCount);

    return fonts[nFontNr];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFontCount()
  {
    return fontCount;
  }
}
