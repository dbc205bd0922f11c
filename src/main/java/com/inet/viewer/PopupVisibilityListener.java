/*
 * Reacts to the combo box popup opening and closing. On close it records the time under
 * KEY_POPUP_INVISIBLE_TIME, which the drop-down button reads so it does not reopen at once, and it
 * then returns focus to the text field. On open it highlights and scrolls to the first visible
 * item whose text equals the field text.
 */
package com.inet.viewer;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A listener that updates the list selection and the focus when the pop up menu is shown or hidden.
 *
 */
final class PopupVisibilityListener implements PopupMenuListener {
    final MultiSelectComboBox combo;

    PopupVisibilityListener(MultiSelectComboBox multiSelectComboBox) {
        this.combo = multiSelectComboBox;
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        combo.getPopupMenu().putClientProperty("KEY_POPUP_INVISIBLE_TIME", new Long(System.currentTimeMillis()));
        // The focus request is deferred so it runs after the current event has been handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // return the focus to the text field
                combo.textField.requestFocus();
                combo.textField.requestFocusInWindow();
            }
        });
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        String text = combo.textField.getText();
        combo.list.clearSelection();
        // With empty text nothing is highlighted, since the selection was just cleared. The search
        // covers only items visible under the current filter and stops at the first exact,
        // case-sensitive match.
        if (text.length() > 0) {
            // select item from text value
            MultiSelectComboBox.ItemListModel model = (MultiSelectComboBox.ItemListModel)combo.list.getModel();
            for (int i = 0; i < model.getSize(); i++) {
                MultiSelectComboBox.Item item = (MultiSelectComboBox.Item)model.getElementAt(i);
                if (item.toString().equals(text)) {
                    combo.list.setSelectedIndex(i);
                    combo.list.ensureIndexIsVisible(i);
                    break;
                }
            }
        }
    }
}
