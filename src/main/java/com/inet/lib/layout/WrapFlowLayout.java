package com.inet.lib.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * 
 * Similar to {@link FlowLayout}. But the preferred size considers the wrapping of the components at the width of the container.
 * 
 */
public class WrapFlowLayout extends FlowLayout {

  /**
   * Constructs a new WrapFlowLayout:
   */
  public WrapFlowLayout() {
    super();
  }

  /**
   * Constructs a new WrapFlowLayout:
   * 
   * @param align - the alignment value
   */
  public WrapFlowLayout( int align ) {
    super( align );
  }

  /**
   * Constructs a new WrapFlowLayout:
   * 
   * @param align - the alignment value
   * @param hgap - the horizontal gap between components
   * @param vgap - the vertical gap between components
   */
  public WrapFlowLayout( int align, int hgap, int vgap ) {
    super( align, hgap, vgap );
  }

  /**
   * Width and height are the smallest preferred values taken separately, so they may come from
   * different components. The result is 0x0 when nothing is visible.
   */
  @Override
  public Dimension minimumLayoutSize( Container target ) {
    synchronized( target.getTreeLock() ) {
      int minx = Integer.MAX_VALUE;
      int miny = Integer.MAX_VALUE;
      boolean found_one = false;
      int n = target.getComponentCount();

      for( int i = 0; i < n; i++ ) {
        Component c = target.getComponent( i );
        if( c.isVisible() ) {
          found_one = true;
          Dimension d = c.getPreferredSize();
          minx = Math.min( minx, d.width );
          miny = Math.min( miny, d.height );
        }
      }
      if( found_one ) {
        return new Dimension( minx, miny );
      }
      return new Dimension( 0, 0 );
    }
  }

  /**
   * The height depends on the current container width, so a width change followed by revalidation
   * gives a new preferred height.
   */
  @Override
  public Dimension preferredLayoutSize( Container target ) {
    synchronized( target.getTreeLock() ) {
      // Rows wrap at the width of the container.
      int targetWidth = target.getWidth();
      // A container without a width yet puts all components in one row
      if( targetWidth == 0 ) {
        targetWidth = Integer.MAX_VALUE;
      }

      int hGap = getHgap();
      int vGap = getVgap();
      Insets insets = target.getInsets();
      if( insets == null ) {
        insets = new Insets( 0, 0, 0, 0 );
      }
      // Row width minus the insets and one gap on each side.
      int extraWidthAvailable = (targetWidth - (insets.left + insets.right + (hGap * 2)));
      int x = 0;
      int y = insets.top + vGap;
      int rowHeight = 0;

      int nmembers = target.getComponentCount();

      int maxRowWidth = 0;

      for( int i = 0; i < nmembers; i++ ) {
        Component m = target.getComponent( i );
        if( m.isVisible() ) {
          Dimension d = m.getPreferredSize();
          // The first component of a row is always taken, even when it is too wide, so a row is
          // never empty.
          if( (x == 0) || ((x + d.width) <= extraWidthAvailable) ) {
            if( x > 0 ) {
              x += hGap;
            }
            x += d.width;
            rowHeight = Math.max( rowHeight, d.height );
          }
          else {
            x = d.width;
            y += vGap + rowHeight;
            rowHeight = d.height;
          }
          maxRowWidth = Math.max( maxRowWidth, x );
        }
      }
      // The last row and the closing gap are added here. The width is the widest row plus insets,
      // without the outer gaps.
      y += rowHeight + vGap + insets.bottom;
      return new Dimension( maxRowWidth + insets.left + insets.right, y );
    }
  }

  /**
   * Serial ID
   */
  private static final long serialVersionUID = 1L;

}
