package com.inet.report.beans;

import com.inet.report.PictureHelper;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A component that renders an image from a path or URL
 */
public class ImageBean extends Component {

  private static final long serialVersionUID = 3520480259836221498L;

  private String pathOrUrlToImage;

  private boolean scaleToFit;

  private boolean keepRatio;

  /**
   * @return the url from path/url or null
   */
  private URL getUrl() {
    // A path such as C:/picture.jpg is not a valid URL (unknown protocol "c"), so it falls through
    // to the file form.
    URL url = null;
    try {
      url = new URL(pathOrUrlToImage);
    } catch (MalformedURLException e) {
      // ignore
    }
    if (url == null) {
      try {
        url = new File(pathOrUrlToImage).toURI().toURL();
      } catch (MalformedURLException e) {
        // ignore
      }
    }
    return url;
  }

  /**
   * @see java.awt.Component#paint(java.awt.Graphics)
   */
  @Override
  public void paint(Graphics g) {
    // Draws nothing when no image is set or the width is 0 or less; a failed load also draws
    // nothing.
    if (pathOrUrlToImage != null && getWidth() > 0 && !pathOrUrlToImage.equals("")) {
      Image loadedImage = PictureHelper.loadImageFromUrl(getUrl(), getWidth(), getHeight());
      if (loadedImage == null) {
        return;
      }
      int imageHeight = loadedImage.getHeight(this);
      int imageWidth = loadedImage.getWidth(this);
      if (scaleToFit) {
        if (keepRatio) {
          // Fit to the width first. For a 200x100 image in a 100x100 box, factorX is 2 and the
          // image is drawn 100x50. A 100x200 image would be 200 high, so it falls back to height:
          // factorY 2 gives 50x100.
          double factorX = (double)imageWidth / (double)getWidth();
          double factorY = (double)imageHeight / (double)getHeight();
          int toY = (int)(imageHeight / factorX);
          int toX = getWidth();
          // too high when fitted to the width: fit to the height instead
          if (toY > getHeight()) {
            toY = getHeight();
            toX = (int)(imageWidth / factorY);
          }
          g.drawImage(loadedImage, 0, 0, toX, toY, 0, 0, imageWidth, imageHeight, this);
        } else {
          g.drawImage(loadedImage, 0, 0, getWidth(), getHeight(), this);
        }
      } else {
        // Without scaling, the image keeps its natural size and is cropped at the component's
        // right and bottom edges.
        int width = Math.min(getWidth(), imageWidth);
        int height = Math.min(getHeight(), imageHeight);
        g.drawImage(loadedImage, 0, 0, width, height, 0, 0, width, height, this);
      }
    }
  }

  /**
   * @return Returns keep ratio.
   */
  public boolean isKeepRatio() {
    return keepRatio;
  }

  /**
   * @param keepRatio
   *          The keepRatio to set.
   */
  public void setKeepRatio(boolean keepRatio) {
    this.keepRatio = keepRatio;
  }

  /**
   * @return Returns scaleToFit.
   */
  public boolean isScaleToFit() {
    return scaleToFit;
  }

  /**
   * @param scaleToFit
   *          The scaleToFit to set.
   */
  public void setScaleToFit(boolean scaleToFit) {
    this.scaleToFit = scaleToFit;
  }

  /**
   * @return Returns the pathOrUrlToImage.
   */
  public String getPathOrUrlToImage() {
    return pathOrUrlToImage;
  }

  /**
   * Keep a path or URL to the image (e.g. 'file:c:/picture.jpg' or 'C:/picture.jpg' )
   * 
   * @param pathOrUrlToImage
   *          a path or URL to the image (e.g. 'file:c:/picture.jpg' or 'C:/picture.jpg' )
   */
  public void setPathOrUrlToImage(String pathOrUrlToImage) {
    // An empty string is stored as null, so paint and the getter treat it like an unset value.
    if ("".equals(pathOrUrlToImage)) {
      this.pathOrUrlToImage = null;
    } else {
      this.pathOrUrlToImage = pathOrUrlToImage;
    }
  }

}
