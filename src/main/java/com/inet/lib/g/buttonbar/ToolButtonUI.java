/*
 * Button delegate that paints a UiStyles gradient bar for each button state, then the icon and the
 * text laid out by SwingUtilities.layoutCompoundLabel. createUI hands out one shared instance, so
 * nothing per-button is kept in the delegate. update fills the background of opaque buttons
 * outside tool bars and then calls paint, which draws the state highlights before the icon and
 * text so those stay visible on top.
 */
package com.inet.lib.g.buttonbar;

import com.inet.lib.swing.UiStyles;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.View;

/**
 * Button UI which paints gradient backgrounds for the different button states.
 */
public class ToolButtonUI extends BasicButtonUI {

  /**
   * Shared delegate for all buttons, created on the first createUI call.
   */
  private static ToolButtonUI instance = null;

  /**
   * Create Button UI
   * 
   * @param c
   *            the Component
   */
  public ToolButtonUI( JComponent c ) {
  }

  @Override
  protected void installDefaults( AbstractButton b ) {
    super.installDefaults( b );
  }

  /**
   * Create the button UI
   * 
   * @param c
   *            the component
   * @return ComponentUI
   */
  public static ComponentUI createUI( JComponent c ) {
    // The component passed on the first call is ignored by the constructor; later calls reuse the
    // same instance.
    if( instance == null ) {
      instance = new ToolButtonUI( c );
    }
    return instance;
  }

  /**
   * Update the button
   */
  @Override
  public void update( Graphics g, JComponent c ) {

    if( c.isOpaque() ) {
      AbstractButton b = (AbstractButton)c;
      // A button directly in a tool bar, or one container below it, is made non-opaque, so this
      // and later updates skip the background fill.
      if( isInToolBar( b ) ) {
        c.setOpaque( false );
      } else if( b.isContentAreaFilled() ) {
        UiStyles.paintGradientBar( g, UiStyles.SEPARATOR_COLOR, 0, 0, c.getWidth(), c.getHeight() );
      }
    }
    paint( g, c );
  }

  private boolean isInToolBar( AbstractButton b ) {
    Container parent = b.getParent();
    return parent != null && (parent instanceof JToolBar || parent.getParent() instanceof JToolBar);
  }

  /**
   * 
   * Paint the BackGrounds of the Button in different States
   * 
   * @param g
   *            Graphics
   * @param c
   *            JComponent
   */
  @Override
  public void paint( Graphics g, JComponent c ) {
    AbstractButton b = (AbstractButton)c;
    ButtonModel model = b.getModel();

    Rectangle viewRect = new Rectangle();
    Rectangle textRect = new Rectangle();
    Rectangle iconRect = new Rectangle();

    FontMetrics fm = g.getFontMetrics();
    Insets i = c.getInsets();

    // The view area is the button minus its insets; a 100x30 button with insets of 2 on each side
    // gives a 96x26 area at (2,2).
    viewRect.x = i.left;
    viewRect.y = i.top;
    viewRect.width = b.getWidth() - (i.right + viewRect.x);
    viewRect.height = b.getHeight() - (i.bottom + viewRect.y);

    textRect.height = 0;
    textRect.width = 0;
    textRect.y = 0;
    textRect.x = 0;

    iconRect.height = 0;
    iconRect.width = 0;
    iconRect.y = 0;
    iconRect.x = 0;
    g.setFont( c.getFont() );

    // Fills iconRect and textRect and returns the text, possibly clipped to fit; the icon-text gap
    // is 0 when there is no text.
    String text =
                  SwingUtilities.layoutCompoundLabel( c, fm, b.getText(), b.getIcon(), b.getVerticalAlignment(),
                                                      b.getHorizontalAlignment(), b.getVerticalTextPosition(),
                                                      b.getHorizontalTextPosition(), viewRect, iconRect, textRect,
                                                      b.getText() == null ? 0 : b.getIconTextGap() );
    clearTextShiftOffset();

    // Paint the highlights

    if( b.isEnabled() ) {
      // Highlights are stacked in this order, so for a focused, rolled-over and pressed button the
      // orange bar ends on top.
      if( b.isFocusPainted() && b.hasFocus() ) {
        UiStyles.paintGradientBar( g, UiStyles.DARK_BLUE, 0, 0, c.getWidth(), c.getHeight() );
      }
      if( model.isRollover() ) {
        UiStyles.paintGradientBar( g, UiStyles.GOLD, 0, 0, c.getWidth(), c.getHeight() );
      }
      if( (model.isArmed() && model.isPressed()) || model.isSelected() ) {
        UiStyles.paintGradientBar( g, UiStyles.ORANGE, 0, 0, c.getWidth(), c.getHeight() );
      }
    } else {
      UiStyles.paintGradientBar( g, UiStyles.MID_GRAY, 0, 0, c.getWidth(), c.getHeight() );
    }

    // Paint the Icon
    if( b.getIcon() != null ) {
        paintIcon( g, c, iconRect );
    }

    if( text != null && !text.equals( "" ) ) {
      // HTML text is drawn by the View stored under the "html" client property instead of
      // paintText.
      View v = (View)c.getClientProperty( "html" );
      if( v != null ) {
        v.paint( g, textRect );
      } else {
        paintText( g, b, textRect, text );
      }
    }
  }
}
