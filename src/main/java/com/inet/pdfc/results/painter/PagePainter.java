package com.inet.pdfc.results.painter;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.PagedElement;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a certain page including comparison results and differences. Used when producing images of pages.
 */
public class PagePainter {

  private ResultModel model;

  /**
   * @param model the result model providing the pages and differences
   */
  public PagePainter(ResultModel model) {
    this.model = model;
  }

  /**
   * Creates an image for the given page
   *
   * @param left {@code true} for the left side, {@code false} for right side in comparison
   * @param localPageIndex the page index
   * @return a BufferedImage of suitable size
   */
  public Image createPageImage(boolean left, int localPageIndex) {
    ResultPage page = model.getPage(localPageIndex, left);
    if (page == null) {
      return null;
    }
    Dimension size = page.getSize();
    BufferedImage img = renderPage(left, page, size);
    return img;
  }

  /**
   * Creates an image of the given page at a predetermined size.
   *
   * @param left {@code true} for the left side, {@code false} for right side in comparison
   * @param localPageIndex the page index
   * @param size the desired size of the image
   * @return a BufferedImage of suitable size
   */
  public Image createScaledImage(boolean left, int localPageIndex, Dimension size) {
    // A zero or negative target size yields null instead of an empty image.
    if (size.getWidth() <= 0 || size.getHeight() <= 0) {
      return null;
    }
    ResultPage page = model.getPage(localPageIndex, left);
    if (page == null) {
      return null;
    }
    // A zero width would make the scale below infinite.
    if (page.getWidth() <= 0) {
      return null;
    }

    BufferedImage img = renderPage(left, page, size);
    return img;
  }

  private BufferedImage renderPage(boolean left, ResultPage page, Dimension size) {
    // Scale is worked out per axis, so the image may be stretched. For example, a 595-wide page
    // rendered 1190 wide gives scaleX 2.0.
    double scaleX = size.width / (double) page.getWidth();
    double scaleY = size.height / (double) page.getHeight();
    BufferedImage img = page.getPageImage(scaleX, scaleY);
    Graphics2D g2 = img.createGraphics();
    // Highlights are drawn at 30% opacity over the page image. The group colors are made opaque
    // first, so only this composite sets their transparency.
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
    // The scale is applied after the page image is created. Element bounds are in page units, and
    // this maps them onto image pixels.
    g2.scale(scaleX, scaleY);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    for (GroupType groupType : DiffGroup.GroupType.valuesVisible()) {
      if (groupType.isTypePainted()) {
        paintGroups(g2, left, model, page.getPageIndex(), groupType);
      }
    }
    return img;
  }

  private Color opaque(Color color) {
    // The palette alpha is dropped here, so the only transparency comes from the graphics
    // composite.
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), 255);
  }

  private void paintGroups(Graphics2D g2, boolean isLeft, ResultModel differences, int pageIndex, GroupType groupType) {
    List<PagedElement> elementsToHighlight = collectElements(pageIndex, differences, isLeft, groupType);
    g2.setColor(opaque(GroupColors.getBorderColor(groupType)));
    for (PagedElement el : elementsToHighlight) {
      g2.fill(RectangleUtils.getDrawBounds(el));
    }
  }

  private List<PagedElement> collectElements(int pageIndex, ResultModel differences, boolean isLeft,
                                             GroupType groupType) {
    List<PagedElement> elementsToHighlight = new ArrayList<>();
    // Removed elements are marked on the left page and added elements on the right.
    for (DiffGroup group : differences.getDifferences(true)) {
      if (group.getType() != groupType) {
        continue;
      }
      for (PagedElement el : isLeft ? group.getRemovedElements() : group.getAddedElements()) {
        // Only elements on the requested page are kept. Groups of other types were already skipped
        // above.
        if (el.getPageIndex() == pageIndex) {
          elementsToHighlight.add(el);
        }
      }
    }
    return elementsToHighlight;
  }

  /**
   * Paints the given page.
   *
   * @param left {@code true} for the left side, {@code false} for right side in comparison
   * @param pageIndex the page on the side to paint
   * @param zoom the zoom level
   * @param g2 the graphics output
   * @param renderDifferences {@code true} if differences should be drawn as well
   */
  public void paintPage(boolean left, int pageIndex, double zoom, Graphics2D g2, boolean renderDifferences) {
    ResultPage page = model.getPage(pageIndex, left);
    if (page == null) {
      return;
    }
    // The page is rendered into its own copy of the graphics, so any transform or state it changes
    // does not reach the caller's context.
    Graphics2D g2clone = (Graphics2D) g2.create();
    page.renderPage(zoom, g2clone);
    g2clone.dispose();

    // A fresh copy starts again from the caller's transform. The zoom is applied only once here,
    // for the highlight layer.
    g2clone = (Graphics2D) g2.create();
    g2clone.scale(zoom, zoom);
    g2clone.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));

    if (renderDifferences) {
      for (GroupType groupType : DiffGroup.GroupType.valuesVisible()) {
        if (groupType.isTypePainted()) {
          paintGroups(g2clone, left, model, pageIndex, groupType);
        }
      }
    }
    g2clone.dispose();
  }

  /**
   * Indicates whether the page paints should be cached.
   *
   * @return true if caching makes sense, false otherwise
   */
  public boolean isCacheable() {
    // This always returns false.
    return false;
  }

}
