/*
 * Gives a Swing text component a right-click menu. A mouse listener watches for the platform's
 * popup trigger, and each trigger builds a fresh menu with cut, copy, paste and select-all items.
 */
package com.inet.pdfc.gui.util;

import com.inet.pdfc.gui.contextmenu.TranslucentPopupMenu;
import com.inet.pdfc.i18n.Msg;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * Controller to install a context menu on a text component
 */
public class TextContextMenu {

    /**
     * Installs a context menu on the text field
     *
     * @param textComponent the field to install on
     */
    public static void install(JTextComponent textComponent) {
        // Both press and release are checked because platforms differ on which of the two events
        // counts as the popup trigger.
        textComponent.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showContextMenu(textComponent, e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showContextMenu(textComponent, e);
                }
            }
        });
    }

    /**
     * A new menu is built on every call, so nothing is shared between two triggers or two
     * installed components.
     */
    public static void showContextMenu(JTextComponent textComponent, MouseEvent e) {
        TranslucentPopupMenu contextMenu = new TranslucentPopupMenu();
        // These editor-kit actions act on the text component that has focus rather than on a field
        // passed to them.
        DefaultEditorKit.CopyAction defaultCopyAction = new DefaultEditorKit.CopyAction();
        final DefaultEditorKit.CutAction defaultCutAction = new DefaultEditorKit.CutAction();
        final DefaultEditorKit.PasteAction defaultPasteAction = new DefaultEditorKit.PasteAction();
        // The action's name becomes the item's label, so this item needs no setText, unlike the
        // other three.
        AbstractAction selectAll = new AbstractAction(Msg.getMsg("Contextmenu.selectAll")) { //$NON-NLS-1$

            @Override
            public void actionPerformed(ActionEvent evt) {
                textComponent.selectAll();
            }

        };

        JMenuItem defaultMenuItemCut = new JMenuItem(defaultCutAction);
        defaultMenuItemCut.setText(Msg.getMsg("Contextmenu.cut")); //$NON-NLS-1$
        // The shortcut mask is the platform's menu modifier, so the shown accelerator follows
        // local conventions.
        defaultMenuItemCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        contextMenu.add(defaultMenuItemCut);
        JMenuItem defaultMenuItemCopy = new JMenuItem(defaultCopyAction);
        defaultMenuItemCopy.setText(Msg.getMsg("Contextmenu.copy")); //$NON-NLS-1$
        defaultMenuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        contextMenu.add(defaultMenuItemCopy);
        JMenuItem defaultMenuItemPaste = new JMenuItem(defaultPasteAction);
        defaultMenuItemPaste.setText(Msg.getMsg("Contextmenu.paste")); //$NON-NLS-1$
        defaultMenuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        contextMenu.add(defaultMenuItemPaste);

        JMenuItem defaultMenuItemSelectAll = new JMenuItem(selectAll);
        defaultMenuItemSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        contextMenu.add(defaultMenuItemSelectAll);

        // The event coordinates are relative to the component whose listener fired, which is
        // textComponent when install added the listener.
        contextMenu.show(textComponent, e.getX(), e.getY());
    }

}
