package com.inet.report.config.license.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Simple button editor for tables. Creates a new button for every row.
 */
public class LicenseButtonCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{

    private static final long serialVersionUID = 5647725208335645741L;

    /**
     * Set in the no-arg constructor, which the other constructor calls, so the null checks on
     * handlers always pass.
     */
    private List<RowButtonListener> handlers;

    private List<JButton> buttons;

    private ButtonCreatedListener buttonCreatedListener;

    private boolean enabled = true;

    /**
     * Standard button editor for tables. Creates a new button for every row.
     */
    public LicenseButtonCellEditor()
    {
        handlers = new ArrayList<RowButtonListener>();
        buttons = new ArrayList<JButton>();
    }

    /**
     * Editor for tables. Creates a new button for every row. Use the buttonCreatedListener to set the text or icon of
     * the button.
     * 
     * @param buttonCreatedListener Listener to create buttons with name or icon.
     */
    public LicenseButtonCellEditor( ButtonCreatedListener buttonCreatedListener )
    {
        this();
        this.buttonCreatedListener = buttonCreatedListener;
    }

    /**
     * Enables or disables the components.
     * 
     * @param b the new enabled state
     */
    public void setEnabled( boolean b )
    {
        enabled = b;
    }

    /**
     * Add a {@link RowButtonListener} which fires events if the buttons are pressed. (each row has a single button)
     * 
     * @param rowListener the listener
     */
    public void addRowListener( RowButtonListener rowListener )
    {
        if( handlers != null )
        {
            handlers.add( rowListener );
        }
    }

    /**
     * Remove this {@link RowButtonListener}.
     * 
     * @param rowListener the listener
     */
    public void removeRowListener( RowButtonListener rowListener )
    {
        if( handlers != null )
        {
            handlers.remove( rowListener );
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object,
     * boolean, boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent( JTable table, final Object value, boolean isSelected,
                                                    boolean hasFocus, final int row, final int column )
    {
        // Buttons are created on first request and then reused. Renderer and editor share this
        // list, and each new button is stored at the index of its row.
        JButton button = getButton( row );
        if( button == null )
        {
            button = new JButton();

            if( buttonCreatedListener != null )
            {
                // The listener runs before the icon is set, so an icon it sets is replaced below,
                // while its text is kept.
                buttonCreatedListener.onButtonCreated( button, row, column );
            }
            try
            {
                // A missing resource gives a null icon, not the "-" text. The text is used only
                // when loading throws.
                URL iconURL = getClass().getResource( "/com/inet/report/config/icons/delete_16.png" );
                button.setIcon( iconURL != null ? new ImageIcon( iconURL ) : null );
            }
            catch( Exception e )
            {
                // fallback to string
                button.setText( "-" );
            }

            button.addActionListener( new ActionListener()
            {

                // row and column are captured when the button is made, so a click always reports
                // the creating row. Editing is stopped before listeners run.
                public void actionPerformed( ActionEvent e )
                {
                    stopCellEditing();
                    if( handlers != null )
                    {
                        for( RowButtonListener listener: handlers )
                        {
                            listener.onButtonClick( row, column );
                        }
                    }
                }
            } );
            setButton( row, button );
        }
        // Focus and border are painted only on the focused cell. The enabled flag is applied on
        // every render, so setEnabled shows on the next repaint.
        button.setFocusPainted( hasFocus );
        button.setBorderPainted( hasFocus );
        button.setEnabled( enabled );
        return button;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean,
     * int, int)
     */
    @Override
    public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
    {
        JButton button = getButton( row );
        if( button == null )
        {
            button = new JButton();
            if( buttonCreatedListener != null )
            {
                buttonCreatedListener.onButtonCreated( button, row, column );
            }
            // The cell value becomes the text only when the button is created here. Existing
            // buttons keep their text.
            if( value != null && value instanceof String )
            {
                button.setText( (String)value );
            }
            setButton( row, button );
        }
        return button;
    }

    /**
     * Returns the button of a row.
     * @param row the row
     * @return the button, or null if none was created for the row
     */
    private JButton getButton( int row )
    {
        return row < buttons.size() ? buttons.get( row ) : null;
    }

    /**
     * Stores a new button at the index of its row.
     * @param row the row
     * @param button the button
     */
    private void setButton( int row, JButton button )
    {
        while( buttons.size() <= row )
        {
            buttons.add( null );
        }
        buttons.set( row, button );
    }

    /**
     * Sets the name of this button. Better set the name of the button (and not use the value of the editor).
     * 
     * @param row of the buttons
     * @param value name
     */
    public void setButtonText( int row, String value )
    {
        JButton button = getButton( row );
        if( button != null )
        {
            button.setText( value );
        }
    }

    /**
     * Remove the last button if a button exists for the given row.
     * 
     * @param row the row of the deleted button
     * @return the button (or null if not available)
     */
    public JButton removeLastButton( int row )
    {
        // row only checks that a button exists at that index, and the last button is always the
        // one removed. With three buttons, row 1 removes index 2.
        if( buttons.size() > row )
        {
            return buttons.remove( buttons.size() - 1 );
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.CellEditor#getCellEditorValue()
     */
    @Override
    public Object getCellEditorValue()
    {
        return null;
    }

    /**
     * Dispose the editor by removing all row listeners.
     */
    public void dispose()
    {
        // Only listeners are cleared; the cached buttons stay in the list.
        if( handlers != null )
        {
            handlers.clear();
        }
    }

    /**
     * Buttonlistener for the {@link LicenseButtonCellEditor}.
     */
    public interface RowButtonListener
    {
        /**
         * Event if a button from {@link LicenseButtonCellEditor} was pressed.
         * 
         * @param row button row
         * @param column button column
         */
        public void onButtonClick( int row, int column );
    }

    /**
     * Listener to create the buttons.
     */
    public interface ButtonCreatedListener
    {
        /**
         * Cells will create a single button for each row, use this to set text or icon.
         * 
         * @param button the row button
         * @param row number
         * @param column number
         */
        public void onButtonCreated( JButton button, int row, int column );
    }
}
