package com.inet.lib.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * <p>
 * {@link LayoutManager} similar to {@link java.awt.FlowLayout} but the width is recalculated and realigned when the width of the {@link Container} is changing.
 * </p>
 * 
 */
public class JustifiedRowLayout implements LayoutManager {

  private int hGap;

  private int vGap;

  /**
   * Written by layoutContainer and read by getLayoutSize; it is 0 before the first layout.
   */
  private int layoutHeight;

  private boolean compactRows = true;

  /**
   * Create a justified layout manager.
   * 
   * @param hGap the horizontal gap between the components
   * @param vGap the vertical gap between the rows
   */
  public JustifiedRowLayout( int hGap, int vGap ) {
    this( hGap, vGap, true );
  }

  /**
   * Create a justified layout manager.
   * 
   * @param hGap the horizontal gap between the components
   * @param vGap the vertical gap between the rows
   * @param compactRows true - all rows use the extra gap computed for the first wrapped row, false - the free space of each wrapped row is spread over its gaps
   */
  public JustifiedRowLayout( int hGap, int vGap, boolean compactRows ) {
    this.hGap = hGap;
    this.vGap = vGap;
    this.compactRows = compactRows;
  }

  /**
   * Do nothing
   * 
   * @param str the component name
   * @param component the component
   * @see JustifiedRowLayout
   */
  @Override
  public void addLayoutComponent( String str, Component component ) {
  }

  /**
   * Do nothing
   * 
   * @param component the component
   * @see JustifiedRowLayout
   */
  @Override
  public void removeLayoutComponent( Component component ) {
  }

  /**
   * Returns the minimum size of the container.
   * 
   * @param parent the container
   * @return the minimum size
   * @see JustifiedRowLayout
   */
  @Override
  public Dimension minimumLayoutSize( Container parent ) {
    // The minimum equals the preferred single-row size.
    return preferredLayoutSize( parent );
  }

  /**
   * Returns the preferred size for placing all visible components in one row.
   * 
   * @param parent the container
   * @return the preferred size
   * @see JustifiedRowLayout
   */
  @Override
  public Dimension preferredLayoutSize( Container parent ) {
    // One row, with hGap on both sides and vGap above and below.
    synchronized( parent.getTreeLock() ) {
      Dimension dim = new Dimension( 0, 0 );
      int nmembers = parent.getComponentCount();
      boolean firstVisibleComponent = true;
      for( int i = 0; i < nmembers; i++ ) {
        Component m = parent.getComponent( i );
        if( m.isVisible() ) {
          Dimension d = m.getPreferredSize();
          dim.height = Math.max( dim.height, d.height );
          if( firstVisibleComponent ) {
            firstVisibleComponent = false;
          }
          else {
            dim.width += hGap;
          }
          dim.width += d.width;
        }
      }
      Insets insets = parent.getInsets();
      dim.width += insets.left + insets.right + hGap * 2;
      dim.height += insets.top + insets.bottom + vGap * 2;
      return dim;

    }
  }

  /**
   * Lays out the container. Each component takes its preferred size and the components are placed in rows.
   * 
   * @param parent the specified component being laid out.
   * @see Container
   * @see JustifiedRowLayout
   */
  @Override
  public void layoutContainer( Container parent ) {
    synchronized( parent.getTreeLock() ) {
      Insets insets = parent.getInsets();
      int maxGapinRow = 0;
      int maxwidth = (parent.getWidth() - (insets.left + insets.right + hGap * 2));
      int nmembers = parent.getComponentCount();
      int x = 0;
      int y = insets.top + vGap;
      int rowHeight = 0;
      int start = 0;

      for( int i = 0; i < nmembers; i++ ) {
        Component m = parent.getComponent( i );
        if( m.isVisible() ) {
          Dimension d = m.getPreferredSize();
          // The size must be set here because placeRow positions components by getWidth and
          // getHeight.
          m.setSize( d.width, d.height );

          // Wraps when the component plus a gap would pass the row width; the first component of a
          // row is always placed.
          if( x > 0 && (x + d.width + hGap) > maxwidth ) {
            // The extra gap is computed once, from the first row to wrap, as free space over i-1
            // gaps. For example, width 300, x 260 and i 5 give 10 px, and compact mode reuses it
            // for every later row.
            if( start == 0 && i > 1 ) {
              maxGapinRow = (maxwidth - x) / (i - 1);
            }
            // maxwidth - x is the free space left in the finished row.
            placeRow( parent, insets.left + hGap, y, maxwidth - x, rowHeight, start, i, maxGapinRow );
            x = d.width;
            y += vGap + rowHeight;
            rowHeight = d.height;
            start = i;
          }
          else {
            if( x > 0 ) {
              x += hGap;
            }
            x += d.width;
            rowHeight = Math.max( rowHeight, d.height );
          }
        }
      }
      // The last row is placed after the loop. Only in compact mode does it get the extra gap.
      placeRow( parent, insets.left + hGap, y, maxwidth - x, rowHeight, start, nmembers, maxGapinRow );
      // Read back by getLayoutSize.
      layoutHeight = y + rowHeight + vGap;
    }
  }

  private void placeRow( Container parent, int x, int y, int maxSpace, int rowHeight, int start, int end, int maxGapinRow ) {
    synchronized( parent.getTreeLock() ) {
      if( compactRows ) {
        for( int i = start; i < end; i++ ) {
          Component m = parent.getComponent( i );
          if( m.isVisible() ) {
            int xgab = i == start ? 0 : maxGapinRow;
            // Components are aligned to the bottom of their row.
            m.setLocation( x + xgab, y + (rowHeight - m.getHeight()) );
            x += m.getWidth() + hGap + xgab;
          }
        }
      }
      else {
        int nmembers = parent.getComponentCount();
        int maxGapinRowWithRest = 0;
        // The last row and single-component rows get no extra gap.
        if( nmembers != end && end - start != 1 ) {
          // Free space is shared over the gaps, with at least 1 px when some space is left; for
          // example, 7 px over 3 gaps gives 2.
          maxGapinRowWithRest = maxSpace / (end - start - 1);
          if( maxSpace > 0 && maxGapinRowWithRest == 0 )
            maxGapinRowWithRest = 1;
        }

        for( int i = start; i < end; i++ ) {
          Component m = parent.getComponent( i );
          if( m.isVisible() ) {
            int xgab = i == start ? 0 : maxGapinRowWithRest;
            if( maxGapinRowWithRest != 0 && i == end - 1 ) {
              // The last component takes the whole remaining space, so its right edge meets the
              // row end. In the example above it gets 3 px instead of 2.
              m.setLocation( x + maxSpace, y + (rowHeight - m.getHeight()) );
            }
            else {
              m.setLocation( x + xgab, y + (rowHeight - m.getHeight()) );
              maxSpace -= xgab;
              // Once the space is used up, the remaining components get no extra gap.
              if( maxSpace <= 0 )
                maxGapinRowWithRest = 0;
            }
            x += m.getWidth() + hGap + xgab;
          }
        }

      }
    }
  }

  /**
   * The width is fixed; the height comes from the most recent layoutContainer call.
   */
  public Dimension getLayoutSize( Container parent ) {
    return new Dimension( 100, layoutHeight );
  }
}
