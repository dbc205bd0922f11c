package com.inet.pdfc.generator;

/**
 * A listener to be notified about a pdfc startup progress.
 * This interface extends {@link DataGeneratorListener} because implementing classes
 * receive the page amount of the two files to compare
 */
public interface GeneratorProgressListener extends DataGeneratorListener {

  /**
   * Signals the pagecount of the to compare documents
   * @param leftPages number of pages of left document
   * @param rightPages number of pages of right document
   */
  void setTotals( int leftPages, int rightPages );

  /**
   * Signals a single page is completed
   * @param left true if a left page, else a right page was completed
   */
  void pageCompleted( boolean left );

}
