package com.inet.lib.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * Similar to {@link GridLayout}
 * <ul>
 * <li>
 * uses the preferred size of the components, limited to the cell size</li>
 * <li>
 * aligns each component in its cell by its alignment X and Y</li>
 * <li>
 * works with the component orientation</li>
 * </ul>
 */
public class FitGridLayout extends GridLayout {

  /**
   * Create a grid layout manager with the default settings
   */
  public FitGridLayout() {
    super();
  }

  /**
   * Create a grid layout manager with a row and column plus hgap and vgap settings
   * 
   * @param rows the number of rows
   * @param cols the number of columns
   * @param hgap the horizontal gap between components
   * @param vgap the vertical gap between components
   */
  public FitGridLayout( int rows, int cols, int hgap, int vgap ) {
    super( rows, cols, hgap, vgap );
  }

  /**
   * Create a grid layout manager with a row and column setting.
   * 
   * @param rows the number of rows
   * @param cols the number of columns
   */
  public FitGridLayout( int rows, int cols ) {
    super( rows, cols );
  }

  @Override
  public void layoutContainer( Container parent ) {
    synchronized( parent.getTreeLock() ) {
      Insets insets = parent.getInsets();
      int ncomponents = parent.getComponentCount();
      int nrows = super.getRows();
      int ncols = super.getColumns();

      if( ncomponents == 0 )
        return;
      // A row count takes precedence and the columns are derived from it; for example, 7
      // components in 2 rows gives 4 columns.
      if( nrows > 0 )
        ncols = (ncomponents + nrows - 1) / nrows;
      else
        nrows = (ncomponents + ncols - 1) / ncols;
      int hgap = super.getHgap();
      int vgap = super.getVgap();

      // All the space available for all cells
      int fullWidth = parent.getWidth();
      int fullHeight = parent.getHeight();
      fullWidth -= (insets.left + insets.right);
      fullHeight -= (insets.top + insets.bottom);

      // compute the size of a single cell
      int width = (fullWidth - (ncols - 1) * super.getHgap()) / ncols;
      int height = (fullHeight - (nrows - 1) * super.getVgap()) / nrows;

      // define the left position
      int x = 0;
      boolean ltr = parent.getComponentOrientation().isLeftToRight();
      if( ltr ) {
        x = insets.left;
      }
      else {
        // Right to left starts at the right edge and the loop then steps leftwards.
        x = parent.getWidth() - insets.right - width;
      }
      // iterate over all cells - column by column, top to bottom
      int ycell = insets.top;
      for( int c = 0; c < ncols; c++, x += (ltr ? (width + hgap) : -(width + hgap)) ) {
        for( int r = 0, y = ycell; r < nrows; r++, y += height + vgap ) {
          // Iteration goes column by column, but the index is row-major, so component order
          // matches GridLayout.
          int i = r * ncols + c;

          // the component size is adjusted to cell size
          if( i < ncomponents ) {
            placeComponent( parent.getComponent( i ), x, y, width, height );
          }
        }
      }
    }
  }

  /**
   * The preferred size is capped at the cell, and the free space is shared by alignment: 0 is left
   * or top, 0.5 centred, 1 right or bottom. For example, a 30 px cell, preferred 20 and alignment
   * 0.5 gives an offset of 5. Alignment X is not mirrored for right to left.
   */
  public void placeComponent( Component c, int x, int y, int cellwidth, int cellheight ) {
    Dimension d = c.getPreferredSize();

    d.width = Math.min( cellwidth, d.width );
    d.height = Math.min( cellheight, d.height );
    c.setBounds( x + (int)((cellwidth - d.width) * c.getAlignmentX()), y + (int)((cellheight - d.height) * c.getAlignmentY()), d.width, d.height );
  }

}
