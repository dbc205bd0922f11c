package com.inet.report.pdf.linearize;

import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Information required for the hint table for pages.
 *
 */
public class PageInfo {

  private Set<PdfObject> objects;
  private Collection<PdfObject> privateObjects;
  private Collection<PdfObject> sharedObjects;
  private Collection<Integer> sharedIndexes;

  private int length;
  private int hintOffset;

  private PdfPage page;

  public PageInfo( PdfPage page ) {
    // Start with an empty list so getSharedIndexes never returns null, even for the first page,
    // which computeSharedIndexes leaves untouched.
    sharedIndexes = new LinkedList<>();
    this.page = page;
  }

  /**
   * Write a dump of this page to the standard output stream.
   */
  public void dump() {
    System.out.println( "PDFLinearizer.page " + page.getPageNumber() + " ___\nObjects:" + objects + "\nShared:" + sharedObjects + "\nPrivate:"
                        + privateObjects );
  }

  /**
   * Collect all objects referenced by the page and store them in this.objects.
   */
  public void collectObjects() {
    // Must run before classifyObjects, which iterates this set. Each call starts a fresh set,
    // dropping earlier results.
    objects = new HashSet<>();
    page.collectReferences( objects );
  }

  /**
   * Classify the objects referenced by this page as shared or private, based on the set of shared objects.
   *
   * @param sharedObjects the objects which count as shared
   */
  public void classifyObjects( Set<PdfObject> sharedObjects ) {
    privateObjects = new ArrayList<>();
    this.sharedObjects = new ArrayList<>();

    // Each object lands in exactly one list. The parameter decides membership; the field of the
    // same name is only the target.
    objects.forEach( e -> {
      ( sharedObjects.contains( e ) ? this.sharedObjects : privateObjects ).add( e );
    } );
  }

  /**
   * Compute the shared object references. Nothing is done for the first page.
   *
   * @param sharedHint the shared object hint table which provides the indexes
   */
  public void computeSharedIndexes( SharedObjectHint sharedHint ) {
    // The first page keeps the empty list set in the constructor.
    if( page.getPageNumber() == 1 ) {
      return;
    }

    // The set removes duplicate indexes. The list order then follows the hash set's iteration, not
    // the order of sharedObjects.
    Collection<Integer> indexSet = new HashSet<>();
    sharedObjects.forEach( e -> {
      int index = sharedHint.indexOf( e );
      // An index of -1 means no entry, so no reference is recorded for that object.
      if( index != -1 ) {
        indexSet.add( index );
      }
    } );

    sharedIndexes = new ArrayList<>( indexSet );
  }

  /**
   * @return the page the information is for.
   */
  public PdfPage getPage() {
    return page;
  }

  /**
   * @return all objects referenced by the page, shared or private.
   */
  public Set<PdfObject> getObjects() {
    return objects;
  }

  /**
   * @return all private objects referenced by the page.
   */
  public Collection<PdfObject> getPrivateObjects() {
    return privateObjects;
  }

  /**
   * @return all shared objects referenced by the page.
   */
  public Collection<PdfObject> getSharedObjects() {
    return sharedObjects;
  }

  /**
   * @return the length of the page.
   */
  public int getLength() {
    return length;
  }

  /**
   * Set the length of the page.
   *
   * @param length the length
   */
  public void setLength( int length ) {
    this.length = length;
  }

  /**
   * @return the indexes of all shared objects.
   */
  public Collection<Integer> getSharedIndexes() {
    return sharedIndexes;
  }

  /**
   * @return the offset value of this page, as used in the page offset hint table.
   */
  public int getHintOffset() {
    return hintOffset;
  }

  /**
   * Set the offset value of this page, as used in the page offset hint table.
   *
   * @param hintOffset the offset value
   */
  public void setHintOffset( int hintOffset ) {
    this.hintOffset = hintOffset;
  }

  /**
   * @return true if this is a information about the first page.
   */
  public boolean isFirstPage() {
    return page.getPageNumber() == 1;
  }
}
