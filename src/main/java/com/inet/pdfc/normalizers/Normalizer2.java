package com.inet.pdfc.normalizers;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.results.IPageResult;
import com.sun.pdfview.PDFPage;

/**
 * Interface of all pre- and post-normalizers working on a page pair.
 */
public interface Normalizer2 {

  /**
   * Performs a normalization of two pages.
   *
   * @param page1 the first page
   * @param page2 the second page
   * @param config the configuration
   */
  public void normalizePages( PDFPage page1, PDFPage page2, IConfiguration config );

  /**
   * Normalizes a comparison result.
   *
   * @param result the result
   * @param config the configuration
   */
  public void normalizeResult( IPageResult result, IConfiguration config );

}
