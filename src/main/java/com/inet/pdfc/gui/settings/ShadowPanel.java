/*
 * Paints a shadow strip along the right edge of a light grey BorderLayout panel, lengthening it by
 * the bottom height the ComparePanel reports, and keeps the panel at least 30 pixels wide for
 * layout.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.ui.GaussShadow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.beans.Transient;

import javax.swing.JPanel;

/**
 * A JPanel which is drawing a shadow on its border.
 */
public class ShadowPanel extends JPanel implements Palette
{
  private GaussShadow shadow;

  private ComparePanel context;

  /**
   * Create a new ShadowPanel.
   * 
   * @param context the ComparePanel
   */
  public ShadowPanel( ComparePanel context )
  {
    super( new BorderLayout() );
    this.shadow = new GaussShadow();
    this.context = context;
    setBackground( lightGrey );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void paintComponent( Graphics g )
  {
    super.paintComponent( g );
    Graphics2D g2 = (Graphics2D)g;
    int additionalHeight = context.getBottomHeight();
    // The strip starts at x = getWidth(), just right of the panel, 12 wide, and reaches 6 above
    // the top; for width 200 and bottom height 40 it is (200, -6, 12, 46).
    Rectangle shadowBounds = new Rectangle( getWidth(), -6, 12, 6 + additionalHeight );
    shadow.paintShadow( shadowBounds, new Rectangle( getSize() ), g2, false );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Transient
  public Dimension getMinimumSize()
  {
    Dimension d = super.getMinimumSize();
    // Only the width gets a floor of 30; a width of 12 becomes 30, and the height passes through
    // unchanged.
    return new Dimension( Math.max( d.width, 30 ), d.height );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Transient
  public Dimension getPreferredSize()
  {
    // Same floor as the minimum size, so layouts that use the preferred size never shrink the
    // panel below 30 pixels.
    Dimension d = super.getPreferredSize();
    return new Dimension( Math.max( d.width, 30 ), d.height );
  }
}
