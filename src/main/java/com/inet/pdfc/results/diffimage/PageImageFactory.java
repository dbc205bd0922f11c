package com.inet.pdfc.results.diffimage;

import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;

import java.awt.image.BufferedImage;

/**
 *
 * Image factory getting its pages from an existing {@link ResultModel}
 */
public class PageImageFactory implements ImageFactory {

  private ResultModel model;

  /**
   * @param model the result model providing the pages
   */
  public PageImageFactory( ResultModel model ) {
    this.model = model;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImageFactory.PageImage getPageImage( int localPageIndex, boolean left, double scale ) {
    // Every page is rendered, whether or not it already has an image.
    ResultPage page = model.getPage( localPageIndex, left );
    if (page == null) {
      return null;
    }
    BufferedImage bufferedImage = page.getPageImage( scale );
    // Callers get null both for a missing page and for a page that produced no image.
    if (bufferedImage == null) {
      return null;
    }
    // The size is taken from the rendered image, so it already reflects the scale.
    return new ImageFactory.PageImage( bufferedImage.getWidth(), bufferedImage.getHeight(), bufferedImage );
  }

}
