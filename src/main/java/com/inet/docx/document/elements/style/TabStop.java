package com.inet.docx.document.elements.style;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageProperties;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

public class TabStop {

  private int startx;

  private int defaultTabStop;

  private Tab[] tabs = new Tab[0];

  private int offsetX = 0;

  /**
   * Create a new TabStop
   * 
   * @param startx the start position
   */
  public TabStop(final int startx) {
    // Default interval between automatic tab stops, in the same unit as startx.
    this(startx, 720);
  }

  /**
   * Create a new TabStop
   * 
   * @param startx the start position
   * @param defaultTabStop
   */
  public TabStop(final int startx, final int defaultTabStop) {
    this.startx = startx;
    this.defaultTabStop = defaultTabStop;
  }

  public TabStop(final DocumentProperties documentProperties, final PageProperties properties, final Tab[] tabStop,
                 final Indent indent) {
    this(properties.getMarginLeft(), documentProperties.getSettings().getDefaultTabStop());
    // Uses the left indent only when a hanging indent is set, otherwise 0.
    this.offsetX = indent == null ? 0 : indent.getHanging() == 0 ? 0 : indent.getLeft();
    this.tabs = tabStop;
    final List<Tab> tabList = new ArrayList<Tab>();
    // tabStop must not be null. When there are no explicit tabs or no hanging offset, explicit
    // tabs are kept unchanged; a tab at the offset plus default stops is built only when there are
    // no explicit tabs and the offset is nonzero.
    if ((tabs.length == 0) || (offsetX == 0)) {
      if (offsetX != 0) {
        tabList.add(new Tab(offsetX));
        while ((defaultTabStop > 0) && (properties.getPageWidth() > tabList.get(tabList.size() - 1).getPosition())) {
          // Next multiple of defaultTabStop strictly past the last tab: last 1000, default 720
          // gives factor 2 and 1440. The loop stops once a tab reaches the page width, so the last
          // tab may lie beyond it.
          final int factor = tabList.get(tabList.size() - 1).getPosition() / defaultTabStop + 1;
          tabList.add(new Tab(defaultTabStop * factor));
        }
        this.tabs = tabList.toArray(new Tab[0]);
      }
    } else {
      boolean wasAdded = false;
      for (final Tab tab : tabs) {
        // The offset tab is inserted before the first tab past the offset; with tabs 500 and
        // 1500 and offset 1000, the result starts with 500, 1000 and 1500.
        if (tab.getPosition() >= offsetX && !wasAdded) {
          wasAdded = true;
          if (tab.getPosition() > offsetX) {
            tabList.add(new Tab(offsetX));
          }
          tabList.add(tab);
        } else {
          tabList.add(tab);
        }
      }
      if (!wasAdded) {
        tabList.add(new Tab(offsetX));
      }
      while ((defaultTabStop > 0) && (properties.getPageWidth() > tabList.get(tabList.size() - 1).getPosition())) {
        final int factor = tabList.get(tabList.size() - 1).getPosition() / defaultTabStop + 1;
        tabList.add(new Tab(defaultTabStop * factor));
      }
      this.tabs = tabList.toArray(new Tab[0]);
    }
  }

  /**
   * Get the alignment of the next tab stop
   * 
   * @param x the x-position
   * @return the alignment of the corresponding tab-stop
   */
  public STTabJc.Enum getAligmnent(final double x) {
    double width = x - startx;
    for (final Tab tab : tabs) {
      // Positions are compared relative to offsetX here and in getPlaceholder, but not in
      // getNextTabStopPosition.
      if (tab.getPosition() - offsetX > width) {
        return tab.getTabStyle();
      }
    }
    return STTabJc.Enum.forString("left");
  }

  /**
   * Calculate the next tabstop position
   * 
   * @param x the x-position
   * @return the corresponding tab-stop
   */
  public double getNextTabStopPosition(double x) {
    if (x < startx) {
      Util.LOGGER.debug("The x position ( " + x + " ) cannot greater than the start position for calculation the tabsStop " + startx);
      x = startx;
    }
    if (x < 0 || startx < 0) {
      Util.LOGGER.warn("The tab in negativ area are not implemented, yet");
      x = 0;
    }
    double width = x - startx;
    for (final Tab tab : tabs) {
      // Tabs of every alignment are compared with the distance from startx.
      if (tab.getPosition() > width) {
        return startx + tab.getPosition();
      }
    }
    if (defaultTabStop <= 0) {// avoid division by zero
      return x;
    }
    // Width 560 with default 720 gives 1 tab, so with startx 1440 the result is 2160.
    int numOfTabs = (int)(width / defaultTabStop) + 1;
    return startx + numOfTabs * defaultTabStop;
  }
  
  /**
   * get the placeholder value instead of the tab
   * @param x the x position
   * @param font the render font
   * @param foreground the color
   * @param background the background color
   * @return return the placeholder from the tab stop
   */
  public String getPlaceholder(double x, RenderFont font, Color foreground, Color background) {
    double width = x - startx;
    for (final Tab tab : tabs) {
      if (tab.getPosition() - offsetX > width) {
        return tab.getPlaceholder(font, foreground, background).getText();
      }
    }
    return null;
  }


}
