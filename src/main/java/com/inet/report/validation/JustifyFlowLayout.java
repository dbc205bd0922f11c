package com.inet.report.validation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A flow layout that wraps components into rows and can optionally spread
 * the remaining space of a row between its components.
 */
public class JustifyFlowLayout
    implements
      LayoutManager
{

  private int hGap;

  private int vGap;

  /**
   * Height of the last layoutContainer pass including the bottom gap. It is 0 until the first
   * layout.
   */
  private int lastHeight;

  private boolean justify = true;

  /**
   * @param hGap the horizontal gap
   * @param vGap the vertical gap
   */
  public JustifyFlowLayout( int hGap, int vGap )
  {
    this( hGap, vGap, true );
  }

  /**
   * @param hGap the horizontal gap
   * @param vGap the vertical gap
   * @param justify the justify flag
   */
  public JustifyFlowLayout( int hGap, int vGap, boolean justify )
  {
    this.hGap = hGap;
    this.vGap = vGap;
    this.justify = justify;
  }

  /**
   * {@inheritDoc}
   */
  public void addLayoutComponent( String name, Component c )
  {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  public void removeLayoutComponent( Component c )
  {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  public Dimension minimumLayoutSize( Container c )
  {
    // The minimum equals the preferred size, so the layout never asks to shrink.
    return preferredLayoutSize( c );
  }

  /**
   * {@inheritDoc}
   */
  public Dimension preferredLayoutSize( Container c )
  {
    synchronized( c.getTreeLock() )
    {
      // We will calculate all this ourselves
      Dimension result = new Dimension( 0, 0 );

      // We look at all the visible components to get the original size of each
      int n = c.getComponentCount();
      // The preferred size puts all visible components in one row. Widths 50 and 30 with hGap 5
      // give 50 + 5 + 30 + 10 = 95, plus insets.
      boolean isFirst = true;
      for( int i = 0; i < n; i++ )
      {
        Component comp = c.getComponent( i );
        if( comp.isVisible() )
        {
          Dimension d = comp.getPreferredSize();
          result.height = Math.max( result.height, d.height );
          if( isFirst )
            isFirst = false;
          else
            result.width += hGap;
          result.width += d.width;
        }
      }

      // Add on the appropriate margin
      Insets insets = c.getInsets();
      result.width += insets.left + insets.right + hGap * 2;
      result.height += insets.top + insets.bottom + vGap * 2;

      return result;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void layoutContainer( Container c )
  {
    synchronized( c.getTreeLock() )
    {
      Insets insets = c.getInsets();
      // Row width available after insets and the gap margin on both sides.
      int maxwidth = c.getWidth() - ( insets.left + insets.right + hGap * 2 );
      int space = 0;
      int x = 0;
      int y = insets.top + vGap; // Now adjust for the top insets / margin
      int n = c.getComponentCount();
      int start = 0, maxheight = 0;
      for( int i = 0; i < n; i++ )
      {
        Component comp = c.getComponent( i );
        if( comp.isVisible() )
        {
          Dimension d = comp.getPreferredSize();
          comp.setSize( d.width, d.height );
          // The first component of a row is always placed, so one wider than maxwidth gets a row
          // of its own.
          if( x == 0 || x + d.width + hGap <= maxwidth )
          {
            if( x > 0 )
              x += hGap;
            x += d.width;
            maxheight = Math.max( maxheight, d.height );
          }
          else
          {
            // The row ends before i, and maxwidth - x is its unused width.
            layoutRow( c, insets.left + hGap, y, maxwidth - x, maxheight, start, i, space );
            x = d.width;
            y += vGap + maxheight;
            maxheight = d.height;
            start = i;
          }
        }
      }
      // The last row is flushed after the loop, with n as its end.
      layoutRow( c, insets.left + hGap, y, maxwidth - x, maxheight, start, n, space );
      lastHeight = y + maxheight + vGap;
    }
  }

  /**
   * lay out one row of the layout
   * 
   * @param cont the container
   * @param x the left position of the row
   * @param y the top position of the row
   * @param space the unused width of the row
   * @param height the height of the row
   * @param start the index of the first component in the row
   * @param end the index after the last component in the row
   * @param firstinset the inset before every component but the first
   */
  private void layoutRow( Container cont, int x, int y, int space, int height, int start, int end, int firstinset )
  {
    synchronized( cont.getTreeLock() )
    {
      if( !justify )
      {
        for( int i = start; i < end; i++ )
        {
          Component comp = cont.getComponent( i );
          if( comp.isVisible() )
          {
            int inset = i == start ? 0 : firstinset;
            // Components are bottom aligned within the row height.
            comp.setLocation( x + inset, y + ( height - comp.getHeight() ) );
            x += comp.getWidth() + hGap + inset;
          }
        }
      }
      else
      {
        int inset = 0;

        int c = cont.getComponentCount();
        // Unused width is split over the gaps, except in the last row and in single-component
        // rows. If the space is smaller than the gap count, gaps get 1 pixel until it runs out.
        if( c != end && end - start != 1 )
        {
          inset = space / ( end - start - 1 );
          if( space > 0 && inset == 0 )
          {
            inset = 1;
          }
        }

        for( int i = start; i < end; i++ )
        {
          Component comp = cont.getComponent( i );
          if( comp.isVisible() )
          {
            int offset = i == start ? 0 : inset;
            // The last component takes whatever space is left. With 11 pixels over three
            // components, the second shifts by 5 and the last by 6.
            if( inset != 0 && i == ( end - 1 ) )
            {
              comp.setLocation( x + space, y + ( height - comp.getHeight() ) );
            }
            else
            {
              comp.setLocation( x + offset, y + ( height - comp.getHeight() ) );
              space -= offset;

              if( space <= 0 )
              {
                inset = 0;
              }
            }
            x += comp.getWidth() + hGap + offset;
          }
        }
      }
    }
  }

  /**
   * get a Dimension with a fixed width and the height of the last layout
   * 
   * @param c the container
   * @return the size
   */
  public Dimension getFixedWidthSize( Container c )
  {
    int hs = 100;
    // The height is only valid after layoutContainer has run.
    return new Dimension( hs, lastHeight );
  }
}
