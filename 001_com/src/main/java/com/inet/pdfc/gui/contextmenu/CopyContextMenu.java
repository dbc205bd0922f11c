package com.inet.pdfc.gui.contextmenu;

import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.i18n.Messages;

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
 * The {@link JPopupMenu} with a copy entry for a list selection.
 *
 */
public class CopyContextMenu extends BasePopupMenu {

    private JMenuItem copyItem;

    private ListSelectionModel selectionModel;

    /**
     * Create an new instance.
     *
     * @param selectionModel {@link ListSelectionModel} to check the selection
     * @param action the {@link Action} to invoke on press on menu entry
     */
    public CopyContextMenu( final ListSelectionModel selectionModel, final Action action ) {
        super();
        this.selectionModel = selectionModel;

        copyItem = new JMenuItem( new AbstractAction( Messages.getMsg( "Contextmenu.copy" ) ) {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Forwards the menu's event to the action given to the constructor.
                action.actionPerformed( e );
            }
        } );
        copyItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) );

        add( copyItem );
    }

    /**
     * Displays the menu at the current mouse position.
     *
     * @param evt on which to show the menu
     */
    public void showMenu( final MouseEvent evt ) {
        // copying is only possible if something is selected
        copyItem.setEnabled( selectionModel.getMinSelectionIndex() > -1 );

        //update the menu state and show if at least one item is enabled
        for( int i = 0; i < getComponentCount(); i++ ) {
            if( getComponent( i ).isEnabled() ) {
                show( evt.getComponent(), evt.getX(), evt.getY() );
                // The popup window only exists after show(), so its background can be made
                // transparent only now.
                if( SwingUtilities.getWindowAncestor( this ) instanceof JWindow ) {
                    SwingUtilities.getWindowAncestor( this ).setBackground( GuiConstants.transparent );
                }
                break;
            }
        }
    }
}
