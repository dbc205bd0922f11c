package com.inet.pdfc.gui.util;

import com.inet.pdfc.gui.contextmenu.BasePopupMenu;
import com.inet.pdfc.i18n.Messages;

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
 * A context menu for text components, which is based on the standard Java text
 * editor actions.
 *
 */
public class TextContextMenu {

    /**
     * Register a JTextComponent to get a context menu, when
     * right-clicking on it.
     *
     * @param component to register at
     */
    public static void install(final JTextComponent component)
    {
        // Both press and release are checked, because platforms differ on which mouse event is the
        // popup trigger.
        component.addMouseListener(new MouseAdapter(){

            @Override
            public void mousePressed( MouseEvent e )
            {
                if (e.isPopupTrigger()) {
                    showContextMenu(component, e);
                }
            }

            @Override
            public void mouseReleased( MouseEvent e )
            {
                if (e.isPopupTrigger()) {
                    showContextMenu(component, e);
                }
            }});
    }

    /**
     * Show context menu, which is prebuilt from standard JTextComponent.
     *
     * @param component the text component to show the menu for
     * @param event the mouse event eliciting the popup
     */
    public static void showContextMenu(final JTextComponent component, MouseEvent event) {
        // The menu is built anew for every popup.
        BasePopupMenu popup = new BasePopupMenu();
        // These DefaultEditorKit actions act on the focused text component; only select-all is
        // bound directly to component.
        DefaultEditorKit.CopyAction copyAction = new DefaultEditorKit.CopyAction();
        DefaultEditorKit.CutAction cutAction = new DefaultEditorKit.CutAction();
        DefaultEditorKit.PasteAction pasteAction = new DefaultEditorKit.PasteAction();
        AbstractAction selectAllAction = new AbstractAction(Messages
                .getMsg("Contextmenu.selectAll")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                component.selectAll();
            }
        };
        JMenuItem cut = new JMenuItem(cutAction);
        cut.setText(Messages.getMsg("Contextmenu.cut"));
        // Accelerators use the platform menu shortcut key; here they are only shown in the menu,
        // as the popup exists only while open.
        cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMask()));
        popup.add(cut);
        JMenuItem copy = new JMenuItem(copyAction);
        copy.setText(Messages.getMsg("Contextmenu.copy"));
        copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMask()));
        popup.add(copy);
        JMenuItem paste = new JMenuItem(pasteAction);
        paste.setText(Messages.getMsg("Contextmenu.paste"));
        paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMask()));
        popup.add(paste);
        JMenuItem selectAll = new JMenuItem(selectAllAction);
        selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        popup.add(selectAll);

        // The menu opens at the mouse position, in the component's coordinates.
        popup.show( component, event.getX(), event.getY() );
    }

}
