package com.inet.pdfc.results.diffimage;

import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;

import java.awt.image.BufferedImage;

/**
 * PageImageFactory returning images only for pages which do not yet have a page image.
 */
public class PendingPageImageFactory implements ImageFactory {

  /**
   * Pages are looked up on every call, so the factory follows later changes to the model.
   */
  private ResultModel model;

  /**
   * @param model the result model providing the pages
   */
  public PendingPageImageFactory( ResultModel model ) {
    this.model = model;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImageFactory.PageImage getPageImage( int localPageIndex, boolean left, double scale ) {
    ResultPage page = model.getPage( localPageIndex, left );
    // Pages that already hold an image yield null, so only pending pages get rendered.
    if( page != null && !page.hasPageImage() ) {
      BufferedImage image = page.getPageImage( scale );
      if (image == null) {
        return null;
      }
      // Width and height come from the rendered image, so they already include the scale.
      return new ImageFactory.PageImage( image.getWidth(), image.getHeight(), image );
    } else {
      return null;
    }
  }

}
