/*
 * Chains one bounded enumeration per page range and drains them in turn. Each page is wrapped in a
 * RangePage, whose index is its position in the combined output and whose RangeElementList stamps
 * that index on elements stored through it. No range, or a single range that is reversed or has a
 * negative end, yields the document's plain enumeration. PageMapper repeats the same range
 * arithmetic to translate indices between the combined sequence and the document.
 */
package com.inet.pdfc.model;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.util.Pair;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chains several page enumerations into one and renumbers the returned pages from 0 upward, so the
 * selected ranges read as a single continuous document.
 */
public class MultiEnumerationProgress implements EnumerationProgress
{
  /**
   * The sources in the order they were added; nextElement drains them front to back.
   */
  private List<EnumerationProgress> list = new ArrayList<>();

  /**
   * The sum of the counts given to addSource and the divisor of getProgress. For ranges 5-6 and 9
   * it is 3.
   */
  private int totalPageCount = 0;

  /**
   * The number of pages handed out so far, which is also the index the next RangePage receives.
   */
  private int returnedPageCount = 0;

  /**
   * Instances are made only by forPageRanges.
   */
  private MultiEnumerationProgress()
  {
  }

  /**
   * The count only feeds getProgress; it does not limit how many pages this source gives.
   */
  private void addSource( EnumerationProgress elementEnumeration, int pageCount )
  {
    this.list.add( elementEnumeration );
    this.totalPageCount += pageCount;
  }

  @Override
  public double getProgress()
  {
    // After 3 of 10 counted pages this gives 0.3. The result is capped at 1.0 in case the sources
    // return more pages than were counted in totalPageCount.
    double val = ((double)returnedPageCount) / ((double)totalPageCount);
    return Math.min( 1.0d, val );
  }

  @Override
  public boolean hasMoreElements()
  {
    // Every source is asked in turn, so true means at least one still has pages, not necessarily
    // the first.
    for( EnumerationProgress enumer : list )
    {
      if( enumer.hasMoreElements() )
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public Page nextElement() throws PdfcException, NoSuchElementException
  {
    // Sources are used in the order they were added. The first one with pages left supplies the
    // next page, so ranges come out in list order.
    for( EnumerationProgress enumer : list )
    {
      if( enumer.hasMoreElements() )
      {
        Page page = enumer.nextElement();
        // The index is the position in the combined sequence, not in the source document. For
        // example, ranges 5-6 and 9 give indices 0, 1 and 2.
        int pageIndex = returnedPageCount++;
        return new RangePage( page, pageIndex );
      }
    }
    // Reached only when every source is exhausted.
    throw new NoSuchElementException( "No more elements available" );
  }

  /**
   * Special Page encapsulation for a page in the page range enumerator.
   *
   * @see MultiEnumerationProgress
   */
  private class RangePage extends Page
  {
    /**
     * Rendering, images, errors, type, transforms and bounds all come from this page; only the
     * index and the element list differ.
     */
    private Page wrappedPage;

    private RangeElementList elementList;

    private RangePage( Page wrappedPage, int pageIndex )
    {
      // Width, height and rotation are copied from the wrapped page, while the index passed to
      // Page is the renumbered one.
      super( pageIndex, wrappedPage.getWidth(), wrappedPage.getHeight(), wrappedPage.getRotation() );
      this.wrappedPage = wrappedPage;
      // The element list is wrapped so that elements added later get this page's renumbered index
      // instead of the source index.
      elementList = new RangeElementList( getPageIndex(), wrappedPage.getElementList() );
    }

    @Override
    public BufferedImage getImage( int width, int height, @Nullable Rectangle2D clipping, boolean annotationsAndForm,
                                   boolean fastPreview )
    {
      return wrappedPage.getImage( width, height, clipping, annotationsAndForm, fastPreview );
    }

    @Override
    public Exception getRecentError()
    {
      return wrappedPage.getRecentError();
    }

    @Override
    public void releaseResources()
    {
      wrappedPage.releaseResources();
    }

    @Override
    public void renderPage( @Nonnull Graphics2D g, Rectangle2D clipping )
    {
      wrappedPage.renderPage( g, clipping );
    }

    @Override
    public ElementList getElementList()
    {
      return elementList;
    }

    @Override
    public ElementType getType()
    {
      return wrappedPage.getType();
    }

    @Override
    public AffineTransform getInitialTransform( double dpi, double dpif, Rectangle2D clipping )
    {
      return wrappedPage.getInitialTransform( dpi, dpif, clipping );
    }

    @Override
    public Rectangle2D getBounds()
    {
      return wrappedPage.getBounds();
    }

    @Override
    public Rectangle2D getPageBounds( PageBoundaries boundaries )
    {
      return wrappedPage.getPageBounds( boundaries );
    }

    @Override
    public int getPageIndex()
    {
      // Returns the renumbered index given to the constructor, not the index of the wrapped page.
      return super.getPageIndex();
    }
  }

  /**
   * Storage and reads are delegated to the source page's list, and only writes stamp the page
   * index. Elements already in the source list keep their old index until they are set again.
   */
  private class RangeElementList extends ElementList
  {
    private final int pageIndex;

    private final ElementList wrappedList;

    public RangeElementList( int pageNumber, @Nonnull ElementList wrappedList )
    {
      // The super constructor gets the index too, but all contents live in wrappedList.
      super( pageNumber );
      this.pageIndex = pageNumber;
      this.wrappedList = wrappedList;
    }

    @Override
    public List<DrawableElement> getList()
    {
      return wrappedList.getList();
    }

    @Override
    public void setElements( List<DrawableElement> elements )
    {
      wrappedList.setElements( elements );
      // Assure that all elements have the right page number meta data set.
      for( DrawableElement element : elements )
      {
        element.setPageIndex( pageIndex );
      }
    }

    @Override
    public void addDrawableElement( DrawableElement element )
    {
      wrappedList.addDrawableElement( element );
      element.setPageIndex( pageIndex );
    }

    @Override
    public ArrayList<DrawableElement> getListOfVisibleElements()
    {
      return wrappedList.getListOfVisibleElements();
    }
  }

  /**
   * Enumeration that iterates over the pages required by the given page ranges in page document sequence
   *
   * @param document the document
   * @param ranges the page ranges
   * @return the enumeration over the correct pages
   */
  public static EnumerationProgress forPageRanges( Document document, List<Pair<Integer>> ranges )
  {
    // An empty range list means no filter, so every page of the document is returned.
    if( ranges.isEmpty() )
    {
      // No Filter applied:
      return document.getPages( null, 0, -1 );
    }

    // Each pair is read with get(true) as the start page and get(false) as the end page.
    if( ranges.size() == 1 )
    {
      Pair<Integer> range = ranges.get( 0 );
      int startPage = range.get( true );
      int endPage = range.get( false );
      int diff = (endPage - startPage) + 1;
      // A reversed range or a negative end page falls back to the whole document.
      if( diff <= 0 || endPage < 0 )
      {
        return document.getPages( null, 0, -1 );
      }
      // Page numbers are 1-based and getPages takes a 0-based offset, so a start of 0 is read as
      // page 1. diff is computed before this, so range 0-3 requests 4 pages from offset 0.
      startPage = startPage == 0 ? startPage + 1 : startPage; // if startPage equal zero add one
      // The count is limited to the estimated page count. For example, range 2-100 on a 10-page
      // document requests 10 pages from offset 1.
      int pageCount = Math.min( diff, document.getEstimatedPageNum() );
      // The enumeration is wrapped even with one source, so pages are renumbered from 0. For range
      // 3-4 the pages come back with indices 0 and 1, not 2 and 3.
      MultiEnumerationProgress pageRangeEnumeration = new MultiEnumerationProgress();
      pageRangeEnumeration.addSource( document.getPages( null, startPage - 1, pageCount ), pageCount );
      return pageRangeEnumeration;
    }

    // Several ranges are each bounded separately and then chained, so overlapping ranges yield the
    // same page more than once.
    MultiEnumerationProgress pageRangeEnumeration = new MultiEnumerationProgress();
    for( Pair<Integer> p : ranges )
    {
      int startPage = p.get( true );
      int endPage = p.get( false );
      int diff = endPage - startPage + 1;
      // Only a negative count is skipped. A start of end + 1 passes with a count of 0 and adds a
      // source with no pages.
      if( diff < 0 )
      {
        PDFCCore.LOGGER_COMPARE.warn( "The page range filter has invalid values! Start page was " + startPage
                                                + " endPageNr page was " + endPage );
        continue;
      }
      // A start of 0 or below becomes offset 0, but diff uses the raw start, so range 0-2 requests
      // 3 pages. diff is not capped here; the bounded enumeration simply ends with the document.
      pageRangeEnumeration.addSource( document.getPages( null, Math.max( startPage, 1 ) - 1, diff ), diff );
    }
    return pageRangeEnumeration;
  }

  /**
   * Maps the page indexes of the chained enumeration that {@link #forPageRanges(Document, List)} gives to the page
   * indexes in the document and back.
   */
  public static class PageMapper
  {
    /**
     * An empty list means the identity mapping in both directions.
     */
    private final List<Pair<Integer>> ranges;

    /**
     * @param ranges the page ranges as given to {@link #forPageRanges(Document, List)}, null for all pages
     */
    public PageMapper( @Nullable List<Pair<Integer>> ranges )
    {
      // Like forPageRanges, no range and a single range to the end or a reversed range mean all pages.
      boolean all = ranges == null || ranges.isEmpty();
      if( !all && ranges.size() == 1 )
      {
        int startPage = ranges.get( 0 ).get( true );
        int endPage = ranges.get( 0 ).get( false );
        all = endPage < 0 || endPage < startPage;
      }
      this.ranges = all ? Collections.emptyList() : ranges;
    }

    /**
     * @param mappedIndex a page index of the chained enumeration
     * @return the page index in the document, -1 if there is no such page
     */
    public int mappedToOriginal( int mappedIndex )
    {
      if( ranges.isEmpty() )
      {
        return mappedIndex;
      }
      int offset = 0;
      for( Pair<Integer> range : ranges )
      {
        // The count is computed from the raw range, as in forPageRanges, so a range of count 0
        // advances no offset.
        int count = range.get( false ) - range.get( true ) + 1;
        if( count < 0 )
        {
          continue;
        }
        if( mappedIndex >= offset && mappedIndex < offset + count )
        {
          // With ranges 5-6 and 9, mapped index 2 passes the first range's 2 pages and lands in
          // the second: 8 + 2 - 2 = 8, the 0-based index of page 9.
          return firstIndex( range ) + mappedIndex - offset;
        }
        offset += count;
      }
      // Also reached for a negative index, because the first range starts at offset 0.
      return -1;
    }

    /**
     * @param originalIndex a page index in the document
     * @return the first page index in the chained enumeration that shows the page, -1 if none does
     */
    public int originalToMapped( int originalIndex )
    {
      if( ranges.isEmpty() )
      {
        return originalIndex;
      }
      int offset = 0;
      for( Pair<Integer> range : ranges )
      {
        int count = range.get( false ) - range.get( true ) + 1;
        if( count < 0 )
        {
          continue;
        }
        int first = firstIndex( range );
        // Ranges are searched in order, so a page in overlapping ranges maps to its first
        // occurrence. With 5-6 and 9, original index 8 gives 2 + 8 - 8 = 2.
        if( originalIndex >= first && originalIndex < first + count )
        {
          return offset + originalIndex - first;
        }
        offset += count;
      }
      return -1;
    }

    /**
     * Page numbers start with 1; like in forPageRanges a start of 0 is read as page 1.
     */
    private static int firstIndex( Pair<Integer> range )
    {
      return Math.max( range.get( true ), 1 ) - 1;
    }
  }
}
