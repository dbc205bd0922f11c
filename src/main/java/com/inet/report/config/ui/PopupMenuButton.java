package com.inet.report.config.ui;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A Button which displays a popup menu when clicked.
 */
public class PopupMenuButton extends JButton {
   
   private static final long serialVersionUID = 1L;
   private final JPopupMenu popup = new JPopupMenu();

   /** Creates a new PopupMenuButton object.
    */
   public PopupMenuButton() {
      // A null icon leaves the button without an icon.
      this( null );
   }
   
   /** Creates a new PopupMenuButton object.
    * 
    * @param i the icon.
    */
   public PopupMenuButton( Icon i ) {
      this.setIcon(i);
      
      this.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            Point location = computePopupLocation();
            // The location is in the button's own coordinates.
            popup.show(PopupMenuButton.this, location.x, location.y);
          }
      });
   }

   /** Add button actions to the popup menu.
    * 
    * @param actions the actions to add as menu items
    */
   public void addMenuActions(List<AbstractAction> actions) {
      for (AbstractAction act : actions) {
         JMenuItem item = new JMenuItem(act);
         // Each action must carry a "Name" value; without one, toString() fails with a
         // NullPointerException.
         item.setName(act.getValue("Name").toString());
         popup.add(item);
      }
   }
   
   /** 
    * @return true if the popup menu has items.
    */
   public boolean hasMenuItems() {
      // Counts every component in the popup, including any added through getPopup().
      return popup.getComponentCount() > 0;
   }
   
   /** Computes the popup location.
    * @return Point location.
    */
   private Point computePopupLocation() {
      Point point = new Point();
      // Puts the popup just under the button's bottom-left corner. A 24 px high button gives (0,
      // 24).
      point.y += 0 + this.getHeight();
      point.x += 0;
      return point;
   }
   
   /** Return the popup menu.
    * 
    * @return the popup menu.
    */
   public JPopupMenu getPopup() {
      return popup;
   }
}
