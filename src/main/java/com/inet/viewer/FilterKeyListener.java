/*
 * Drives the combo box's filtering from keys pressed in its text field. Up and Down open the popup
 * with the full list and move focus into it, or, once it is open, are passed on to the list. Other
 * non-action keys, except Escape and Enter, reapply the text as a prefix filter and then show or
 * hide the popup depending on whether anything matches.
 */
package com.inet.viewer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

/**
 * A listener that update filtering on key actions.
 */
final class FilterKeyListener extends KeyAdapter
{
    final MultiSelectComboBox combo;

    FilterKeyListener( MultiSelectComboBox multiSelectComboBox )
    {
        this.combo = multiSelectComboBox;
    }

    public void keyPressed( KeyEvent e )
    {
        if( e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN )
        {
            // With the popup closed the filter is dropped first, so the list opens showing all
            // entries.
            if( !combo.getPopupMenu().isVisible() )
            {
                ((MultiSelectComboBox.ItemListModel)combo.list.getModel()).filter( null );
                combo.setPopupVisible( true );
                combo.list.requestFocusInWindow();
            }
            else
            {
                combo.list.dispatchEvent( e );
            }
        }
    }

    public void keyReleased( KeyEvent e )
    {
        if( !e.isActionKey() && e.getKeyCode() != KeyEvent.VK_ESCAPE && e.getKeyCode() != KeyEvent.VK_ENTER )
        {
            MultiSelectComboBox.ItemListModel model = (MultiSelectComboBox.ItemListModel)combo.list.getModel();

            // clear manual selection before the filter is set
            for( int i = 0; i < combo.list.getModel().getSize(); i++ )
            {
                // The loop bound is the size under the filter from before this key, so only items
                // visible until now lose their selected flag.
                MultiSelectComboBox.Item item = (MultiSelectComboBox.Item)combo.list.getModel().getElementAt( i );
                item.selected = false;
            }

            model.filter( combo.textField.getText() );
            // Empty text clears the filter, so isFiltered is false and the popup is left as it
            // was.
            if( model.isFiltered() )
            {
                // The visibility is fixed now from the match count, and the popup change runs
                // later on the event thread; a filter with no matches hides the popup.
                final boolean showPopup = model.getSize() > 0;
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        combo.setPopupVisible( showPopup );
                        if( showPopup )
                        {
                            // Popup request the focus, the request must be overridden
                            combo.textField.requestFocusInWindow();
                        }
                    }
                } );
            }
        }
    }
}
