/*
 * Underlines a component's font while the mouse is over it and restores the saved font when the
 * mouse leaves. The target is the component given to the constructor, or otherwise the event
 * source. Disabled targets are left untouched on both events.
 */
package com.inet.pdfc.ui.listener;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A {@link MouseAdapter} to display components with an underlined font while the user hovers the mouse over the component. 
 */
public class UnderlineOnHoverListener extends MouseAdapter {

  /**
   * Set on each enter of an enabled target and read on exit. One instance keeps only one saved
   * font, so it relies on enter and exit alternating for one target at a time.
   */
  private Font originalFont;
  private JComponent component;

  /**
   * Creates a new instance of {@link UnderlineOnHoverListener} which will underline 
   * the source component of the {@link MouseEvent}. 
   */
  public UnderlineOnHoverListener() {
    super();
  }
  
  /**
   * Create a new instance of {@link UnderlineOnHoverListener} and 
   * underline the provided component. 
   * 
   * @param component The component to underline. 
   */
  public UnderlineOnHoverListener(JComponent component) {
    
    super();
    this.component = component;
  }

  /** {@inheritDoc} */
  @Override
  public void mouseEntered(MouseEvent e) {

    Component target = component != null ? component : e.getComponent();
    if (target.isEnabled() == false)
    {
      return;
    }
    //save the font to restore it when the mouse leaves
    originalFont = target.getFont();
    // UNDERLINE_ON is put into the font's attribute map, and deriveFont builds a new font with
    // every other attribute kept as it was.
    Map fontAttributes = originalFont.getAttributes();
    fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    target.setFont(originalFont.deriveFont(fontAttributes));
  }

  /** {@inheritDoc} */
  @Override
  public void mouseExited(MouseEvent e) {
    
    Component target = component != null ? component : e.getComponent();
    if (target.isEnabled() == false)
    {
      return;
    }
    target.setFont(originalFont);
  }
}
