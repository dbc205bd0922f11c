package com.inet.pdfc.gui.contextmenu;

import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.i18n.Msg;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Context menu with a copy item.
 */
public class CopyContextMenu extends TranslucentPopupMenu {

    private JMenuItem copyItem;

    private ListSelectionModel selectionModel;

    /**
     * Create a new CopyContextMenu
     * 
     * @param selectionModel selectionModel is used for the enablement of the copy menu item.
     * @param action the action to run for copying
     */
    public CopyContextMenu(ListSelectionModel selectionModel, Action action) {
        // The passed action is wrapped so the item always shows the localized copy label, whatever
        // name the action carries.
        super();
        this.selectionModel = selectionModel;
        copyItem = new JMenuItem(new AbstractAction(Msg.getMsg("Contextmenu.copy")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                action.actionPerformed(e);
            }
        });
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        add(copyItem);
    }

    /**
     * Show Context menu at event
     * @param e event
     */
    public void showAt(MouseEvent e) {
        // getMinSelectionIndex returns -1 for an empty selection, so copy is enabled only when at
        // least one row is selected.
        copyItem.setEnabled(selectionModel.getMinSelectionIndex() > -1);
        // The menu is shown only when an item is enabled.
        for (int i = 0; i < getComponentCount(); i++) {
            if (getComponent(i).isEnabled()) {
                show(e.getComponent(), e.getX(), e.getY());
                // This runs after show, so it applies to the popup's own window, if it has one.
                if (SwingUtilities.getWindowAncestor(this) instanceof JWindow) {
                    SwingUtilities.getWindowAncestor(this).setBackground(Palette.transparent);
                }
                break;
            }
        }
    }
}
