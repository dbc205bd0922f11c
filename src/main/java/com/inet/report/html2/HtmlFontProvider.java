/*
 * Supplies layout settings for HTML output: text is never auto-sized, repeated or selectable,
 * clipping follows the single-layout flag, and fonts are built from a resolved family with the
 * size converted to pixels.
 */
package com.inet.report.html2;

import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontHolder2;
import com.inet.report.graphics.DefaultLayoutSettings;
import com.inet.report.graphics.LayoutSettings;

import java.awt.Font;

public class HtmlFontProvider extends DefaultLayoutSettings {

  private boolean singleLayout;

  public HtmlFontProvider(boolean single) {
    this.singleLayout = single;
  }

  @Override
  public boolean isAutoSized() {
    return false;
  }

  @Override
  public boolean isClipped() {
    return singleLayout;
  }

  public void setSingleLayout(boolean singleLayout) {
    this.singleLayout = singleLayout;
  }

  @Override
  public BaseFont2 createFontInfo(String name, int style, int size, String html) {
    // Falls back to the given name when no family is resolved; the holder keeps the unconverted
    // size.
    String family = FontFamilies.resolveFamily(name);
    if (family == null) {
      family = name;
    }
    Font f = new Font(family, style, Units.toPixels(size));
    return new FontHolder2(f, family, size);
  }

  @Override
  public int measureText(int pos, boolean bold) {
    int add = 0;
    if (bold) {
      add += 75;
    }
    // Case 2 falls through, so bold with pos 2 gives 75+30+15 = 120; pos 1, 3 or 4 adds 15, and
    // any other pos adds nothing.
    switch (pos) {
      case 2:
        add += 30;
        //no break!
      case 1:
      case 3:
      case 4:
        add += 15;
        break;
    }
    return add;
  }

  @Override
  public LayoutSettings.IndentationMode getIndentationMode() {
    return LayoutSettings.IndentationMode.Pixel;
  }

  @Override
  public boolean isRepeatable() {
    return false;
  }

  @Override
  public boolean isSelectable() {
    return false;
  }

}
