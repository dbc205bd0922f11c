/*
 * Combines a text field, an arrow button and a lazily built popup into a combo box whose entries
 * are Item objects, each with its own selected flag. The JList selection is separate from these
 * flags and only marks the highlighted row. ItemListModel keeps all entries plus an optional array
 * of positions matching a text prefix, and key listeners on the text field set that filter. In
 * single mode a pick replaces the selection, writes the item text into the field and closes the
 * popup; in multiple mode picks toggle items and the field can show a count instead. The
 * select-all box and the text are kept in step through updateSelectAllState and updateText after
 * each change.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.inet.ui.controls.ArrowButton;
import com.inet.viewer.messages.Messages;

/**
 * A combo box with several features:
 * <ul>
 * <li> multi selection mode
 * <li> auto text filtering
 * <li> select all entries
 * </ul>
 * 
 */
public class MultiSelectComboBox extends JPanel
{
    /**
     * The message serves both as the client property key on the text field that holds the selected
     * count and as the template whose first {0} is replaced by that count.
     */
    static final String multiSelectionText = Messages.getMsg( "MultiBox.multiSelection" );
    
    private ListCellRenderer checkRenderer = new CheckItemRenderer();

    private ListCellRenderer plainRenderer = new PlainItemRenderer();

    /**
     * Whenever the count property is set, paints the count message over the field in gray italic,
     * 4 pixels from the left and 8 above the bottom. updateText sets the property and
     * clearTextListener removes it.
     */
    JTextField textField = new JTextField()
    {
        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );
            Integer selectedCount = (Integer)getClientProperty( multiSelectionText );
            if( selectedCount != null )
            {
                g.setColor( Color.GRAY );
                int y = getHeight() - 8;
                g.setFont( g.getFont().deriveFont( Font.ITALIC ) );
                g.drawString( multiSelectionText.replaceFirst( "\\{0\\}", selectedCount.toString() ), 4, y );
            }
        }
    };

    private ArrowButton dropDownButton = new ArrowButton( SwingConstants.BOTTOM );

    /**
     * The list's own selection only marks the highlighted row; which items are chosen is kept in
     * each Item's selected flag.
     */
    JList list = new JList( new ItemListModel() );

    private JCheckBox multipleCheck = new JCheckBox( Messages.getMsg( "MultiBox.multiple" ) );

    private JCheckBox selectAllCheck = new JCheckBox( Messages.getMsg( "MultiBox.selectAll" ) );

    private JLabel infoLabel = new JLabel();

    /**
     * Built on first use by getPopupMenu; the constructor already triggers this through
     * installListeners.
     */
    private JPopupMenu popupMenu;

    /**
     * Create a new instance of a {@link MultiSelectComboBox}.
     */
    public MultiSelectComboBox()
    {
        super( new BorderLayout() );
        initLayout();
        installListeners();
    }

    /**
     * Init the layout for this component.
     */
    private void initLayout()
    {
        add( textField, BorderLayout.CENTER );
        add( dropDownButton, BorderLayout.EAST );

        dropDownButton.setName( "btnDropDownMultiSelectionCombo" );
        list.setName( "listMultiSelection" );
        multipleCheck.setName( "chkMulti" );
        selectAllCheck.setName( "chkAll" );
        infoLabel.setName( "lInfo" );

        dropDownButton.setFocusable( false );
        dropDownButton.setMargin( 4 );

        // button height follows the preferred height of this component
        dropDownButton.setPreferredSize( new Dimension( dropDownButton.getPreferredSize().width,
                                                        getPreferredSize().height ) );
    }

    /**
     * Get the popup menu with the item list.
     * 
     * @return the pop up.
     */
    JPopupMenu getPopupMenu()
    {
        // The popup and its panel are created only once; later calls return the same menu, so
        // listeners added to it stay in place.
        if( popupMenu == null )
        {
            final JPanel popUpComponent = new JPanel( new BorderLayout() );

            list.setCellRenderer( plainRenderer );
            list.setVisibleRowCount( 6 ); // Always show 6 rows
            list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            JScrollPane listScroller = new JScrollPane( list );
            listScroller.setBorder( null );
            listScroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

            JPanel infoComponent = new JPanel( new BorderLayout() );
            infoComponent.add( new JSeparator(), BorderLayout.NORTH );
            infoComponent.setBackground( list.getBackground() );

            JPanel infoLine = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
            infoLine.setBackground( list.getBackground() );

            // Both check boxes get 30 extra pixels of width as spacing in the left-aligned row,
            // and the select-all box reuses the height of the multiple box.
            Dimension d = multipleCheck.getPreferredSize();
            multipleCheck.setPreferredSize( new Dimension( d.width + 30, d.height ) );

            infoLine.add( multipleCheck );
            multipleCheck.setOpaque( false );
            multipleCheck.setFocusable( false );
            infoLine.add( selectAllCheck );

            selectAllCheck.setPreferredSize( new Dimension( selectAllCheck.getPreferredSize().width + 30, d.height ) );
            // Select-all starts disabled and is enabled only while multiple mode is on, by the
            // listener on multipleCheck.
            selectAllCheck.setEnabled( false );
            selectAllCheck.setOpaque( false );
            selectAllCheck.setFocusable( false );
            infoLine.add( infoLabel );
            infoComponent.add( infoLine, BorderLayout.CENTER );

            popUpComponent.add( listScroller, BorderLayout.CENTER );
            popUpComponent.add( infoComponent, BorderLayout.SOUTH );

            popupMenu = new JPopupMenu()
            {
                @Override
                public Dimension getPreferredSize()
                {
                    // Make the popup same width as the combo field
                    Dimension popupSize = super.getPreferredSize();
                    int width = MultiSelectComboBox.this.getSize().width;
                    return new Dimension( width, popupSize.height );
                }
            };
            popupMenu.add( popUpComponent );
        }
        return popupMenu;
    }

    /**
     * Installs listeners for several components.
     */
    private void installListeners()
    {
        // Show the popup when the drop down button is pressed
        dropDownButton.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                // Do not show the menu again, if the menu has been closed by clicking on the
                // dropdown button. The popup menu closes before the button handler is executed.
                if( !getPopupMenu().isVisible() )
                {
                    // The popup stores the time it was hidden under this key (see
                    // PopupVisibilityListener). A press within 200 ms of hiding counts as the
                    // click that closed it, so the popup stays closed. Example: hidden at t and
                    // pressed at t+150 gives no reopen; at t+250 it opens.
                    Long invisibleTime = (Long)getPopupMenu().getClientProperty( "KEY_POPUP_INVISIBLE_TIME" );
                    if( invisibleTime == null || System.currentTimeMillis() - invisibleTime.longValue() > 200 )
                    {
                        ((ItemListModel)list.getModel()).filter( null );
                        // The filter is cleared first so the list shows every entry, and focus
                        // moves into the list for the arrow, Enter and Space keys.
                        setPopupVisible( true );
                        list.requestFocusInWindow();
                    }
                }
            }
        } );

        // Filters the list from the typed text and opens the popup on arrow keys.
        textField.addKeyListener( new FilterKeyListener( this ) );

        multipleCheck.addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                // Switching mode clears every chosen item, including those hidden by a filter, and
                // swaps the renderer, so no choice carries over from one mode to the other.
                boolean isMulti = e.getStateChange() == ItemEvent.SELECTED;

                // clear selection before changing
                ((ItemListModel)list.getModel()).deselectAllEntries();

                list.setCellRenderer( isMulti ? checkRenderer : plainRenderer );
                selectAllCheck.setEnabled( isMulti );
                // With nothing chosen, the select-all box ends up checked only if the visible list
                // is empty, since allSelected is true for no items.
                updateSelectAllState();
                updateText();
                list.repaint();
            }
        } );

        selectAllCheck.addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                // just process event, if state was changed manually
                if( selectAllCheck.getClientProperty( "KEY_OFF_LISTENER" ) == null )
                {
                    // The guard property is set while updateSelectAllState changes this box in
                    // code, so only user clicks reach here. A click selects or clears just the
                    // items visible under the current filter.
                    boolean isAll = e.getStateChange() == ItemEvent.SELECTED;
                    ((ItemListModel)list.getModel()).setAllSelected( isAll );
                    list.repaint();
                    updateText();
                }
            }
        } );

        // All rows use the height of the check box renderer
        list.setFixedCellHeight( ((Component)checkRenderer).getPreferredSize().height );

        // Shared by mouse clicks and by the Enter and Space handlers below, which feed it a
        // synthetic press at the highlighted row.
        final MouseListener selectionListener = new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                int index = list.locationToIndex( e.getPoint() );
                // locationToIndex gives -1 for an empty list, so a press then does nothing.
                if( index != -1 )
                {
                    final Item item = (Item)list.getModel().getElementAt( index );
                    if( isMultiple() )
                    {
                        // In multiple mode a press toggles the item and keeps the popup open, then
                        // refreshes the field text and the select-all box.
                        item.selected = !item.selected;
                        updateText();
                        updateSelectAllState();
                        list.repaint();
                    }
                    else
                    {
                        // clear selection before changing
                        ((ItemListModel)list.getModel()).deselectAllEntries();
                        // Single mode clears all items first so only the pressed one stays chosen.
                        // It then closes the popup and writes the item's text straight into the
                        // field, without going through updateText.
                        item.selected = true;
                        setPopupVisible( false );
                        textField.setText( item.toString() );
                    }
                }
            }
        };
        list.addMouseListener( selectionListener );

        list.addMouseMotionListener( new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved( MouseEvent e )
            {
                int index = list.locationToIndex( e.getPoint() );
                if( index != -1 )
                {
                    // Hovering moves the list selection, which the renderers draw as the highlight
                    // and which the Enter and Space keys act on.
                    list.setSelectedIndex( index );
                    list.repaint();
                }
            }
        } );

        // This call also creates the popup, so it exists before any later call needs it.
        getPopupMenu().addPopupMenuListener( new PopupVisibilityListener( this ) );

        list.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                // Only plain Enter or Space, with no modifier keys, picks the highlighted row.
                if( (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE )
                    && e.getModifiers() == 0 )
                {
                    // indexToLocation returns null when no row is highlighted (index -1), so
                    // nothing is picked then.
                    Point location = list.indexToLocation( list.getSelectedIndex() );
                    if( location != null )
                    {
                        selectionListener.mousePressed( new MouseEvent( list, MouseEvent.MOUSE_PRESSED,
                                                                        System.currentTimeMillis(), 0, location.x,
                                                                        location.y, 1, false, MouseEvent.BUTTON1 ) );
                    }
                }
            }
        } );

        textField.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Enter in the text field picks the highlighted row only while the popup is open;
                // otherwise the action does nothing.
                if( getPopupMenu().isVisible() )
                {
                    Point location = list.indexToLocation( list.getSelectedIndex() );
                    if( location != null )
                    {
                        selectionListener.mousePressed( new MouseEvent( list, MouseEvent.MOUSE_PRESSED,
                                                                        System.currentTimeMillis(), 0, location.x,
                                                                        location.y, 1, false, MouseEvent.BUTTON1 ) );
                    }
                }
            }
        } );

        // Removes the painted count from the field as soon as the user clicks or types in it, and
        // repaints only when a count was shown.
        final ActionListener clearTextListener = new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if( textField.getClientProperty( multiSelectionText ) != null )
                {
                    textField.putClientProperty( multiSelectionText, null );
                    textField.repaint();
                }
            }
        };

        textField.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                clearTextListener.actionPerformed( null );
            }
        } );

        textField.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                clearTextListener.actionPerformed( null );
            }

            @Override
            public void keyTyped( KeyEvent e )
            {
                clearTextListener.actionPerformed( null );
            }
        } );
    }

    /**
     * Set the text of the field.
     */
    private void updateText()
    {
        // Values are collected over all entries, including ones hidden by the filter.
        Object selected[] = ((ItemListModel)list.getModel()).getSelectedValues();
        // Example: in multiple mode with three items chosen, the field text is emptied, the count
        // 3 is stored for painting and the info label shows the message with 3. With one item
        // chosen, the field shows that item's text and no count is stored.
        boolean showInfo = isMultiple() && selected.length > 1;

        textField.putClientProperty( multiSelectionText, isMultiple() && selected.length > 1 ? new Integer( selected.length )
                                                                                             : null );
        switch( selected.length )
        {
            case 0:
                textField.setText( "" );
                break;
            case 1:
                // An item holding null has no value text, so the field becomes empty.
                textField.setText( selected[0] != null ? selected[0].toString() : "" );
                break;
            default:
                textField.setText( "" );
        }
        infoLabel.setText( showInfo ? multiSelectionText.replaceFirst( "\\{0\\}", String.valueOf( selected.length ) )
                                   : "" );
        textField.repaint();
    }

    /**
     * Synchronizing 'select All' with selection state of all items.
     */
    private void updateSelectAllState()
    {
        // The guard property tells the select-all listener to ignore the change made by
        // setSelected below.
        selectAllCheck.putClientProperty( "KEY_OFF_LISTENER", Boolean.TRUE );
        selectAllCheck.setSelected( ((ItemListModel)list.getModel()).allSelected() );
        // setSelected fires its item event at once, while the guard is still set; the guard is
        // removed afterwards on the event thread.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                selectAllCheck.putClientProperty( "KEY_OFF_LISTENER", null );
            }
        } );
    }

    /**
     * Show/hide the popup.
     * 
     * @param show
     */
    public void setPopupVisible( boolean show )
    {
        // Does nothing when the popup already has the requested state; showing places it directly
        // below this component, at its left edge.
        if( show != getPopupMenu().isVisible() )
        {
            if( show )
            {
                getPopupMenu().show( this, 0, getHeight() );
            }
            else
            {
                getPopupMenu().setVisible( false );
            }
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        // returns a size with at least 400 pixel width
        Dimension t = textField.getPreferredSize();
        Dimension b = dropDownButton.getPreferredSize();
        // Example: a text field 120 wide and a button 20 wide give 400, while 450 and 20 give 470;
        // the height is the larger of the two.
        return new Dimension( Math.max( 400, t.width + b.width ), Math.max( t.height, b.height ) );
    }

    /**
     * Model that handles filtering of items.
     * 
     */
    class ItemListModel extends AbstractListModel
    {
        /**
         * All items in the order they were added, each wrapped as an Item.
         */
        private List entries = new ArrayList();

        /**
         * Null means no filter. Otherwise it holds, in ascending order, the positions in entries
         * of the matching items; an empty array is a filter with no match, so the list shows
         * nothing.
         */
        private int filteredIndices[] = null;

        private ItemListModel()
        {
        }

        public int getSize()
        {
            return isFiltered() ? filteredIndices.length : entries.size();
        }

        public Object getElementAt( int index )
        {
            // Indexes are positions in the filtered view, and an index out of range throws
            // IllegalArgumentException.
            if( index >= 0 && index < getSize() )
            {
                // Example: entries Apple, Banana, Apricot filtered by "Ap" give positions [0, 2],
                // so index 1 returns Apricot.
                return entries.get( isFiltered() ? filteredIndices[index] : index );
            }
            throw new IllegalArgumentException( "index is out of range " + index );
        }

        public void filter( String pattern )
        {
            // The size is taken before the filter changes, so the change event covers the rows
            // shown until now.
            int size = getSize();
            if( pattern == null || pattern.length() <= 0 )
            {
                filteredIndices = null;
            }
            else
            {
                List indices = new ArrayList();
                for( int i = 0; i < entries.size(); i++ )
                {
                    // The match is a case-sensitive prefix test on each item's text, so "ap" does
                    // not match Apple.
                    if( entries.get( i ).toString().startsWith( pattern ) )
                    {
                        indices.add( new Integer( i ) );
                    }
                }
                filteredIndices = new int[indices.size()];
                for( int i = 0; i < indices.size(); i++ )
                {
                    filteredIndices[i] = ((Integer)indices.get( i )).intValue();
                }
            }
            // Select-all is resynced because it reflects only the visible items.
            updateSelectAllState();
            fireContentsChanged( this, 0, size - 1 );
        }

        public boolean isFiltered()
        {
            return filteredIndices != null;
        }

        /**
         * Get the selected items.
         * 
         * @return values
         */
        public Object[] getSelectedValues()
        {
            List values = new ArrayList();
            for( int i = 0; i < entries.size(); i++ )
            {
                Item item = (Item)entries.get( i );
                if( item.selected )
                {
                    values.add( item.value );
                }
            }
            // Returns the wrapped values, not the Item objects, in entry order.
            return values.toArray();
        }

        public void setAllSelected( boolean selected )
        {
            // Only items visible under the current filter are changed.
            for( int i = 0; i < getSize(); i++ )
            {
                Item item = (Item)getElementAt( i );
                item.selected = selected;
            }
        }

        public void deselectAllEntries()
        {
            // The loop uses all entries, so items hidden by the filter are cleared too.
            for( int i = 0; i < entries.size(); i++ )
            {
                Item item = (Item)entries.get( i );
                item.selected = false;
            }
        }

        public boolean allSelected()
        {
            // Checks only the visible items and returns true when none are visible.
            for( int i = 0; i < getSize(); i++ )
            {
                Item item = (Item)getElementAt( i );
                if( !item.selected )
                {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Add an item to the item list.
     * 
     * @param item to add.
     */
    public void addItem( Object item )
    {
        ((ItemListModel)list.getModel()).entries.add( new Item( item ) );
    }

    /**
     * Get the text field used as entry editor.
     * 
     * @return the filed.
     */
    public JTextField getTextField()
    {
        return textField;
    }

    /**
     * Check if more then one item could be selected.
     * 
     * @return true, if more then one item could be selected.
     */
    public boolean isMultiple()
    {
        return multipleCheck.isSelected();
    }

    /**
     * Get the selected items or the entered text.
     * 
     * @return list of selected items or the text from the editor field, if nothing is selected.
     */
    public Object[] getSelectedItems()
    {
        Object selected[] = ((ItemListModel)list.getModel()).getSelectedValues();
        String text = textField.getText();
        // Example: nothing chosen and the field holding "abc" gives {"abc"}, while nothing chosen
        // and an empty field gives an empty array. Any chosen items win over the text.
        return selected.length == 0 && text.length() > 0 ? new Object[]{text} : selected;
    }

    /**
     * Render a list entry as check item with a check box.
     * 
     */
    private class CheckItemRenderer extends JCheckBox implements ListCellRenderer
    {

        public CheckItemRenderer()
        {
            setOpaque( true );
        }

        /**
         * One check box is reused for every row; its check mark comes from the Item's flag, not
         * from the list selection.
         */
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus )
        {
            final Item item = (Item)value;
            if( item != null )
            {
                setSelected( item.selected );
                setText( item.toString() );
            }
            // The highlight follows the list's selected index, which is the hovered row; the
            // opaque setting in the constructor lets this background show.
            setBackground( list.getSelectedIndex() == index ? list.getSelectionBackground() : list.getBackground() );
            return this;
        }
    }

    /**
     * Render the list entry as simple list cell.
     * 
     */
    private class PlainItemRenderer extends DefaultListCellRenderer
    {
        /**
         * Indents the text by 4 pixels.
         */
        private Border border = BorderFactory.createEmptyBorder( 0, 4, 0, 0 );

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus )
        {
            // DefaultListCellRenderer returns itself, so the background set below applies to this
            // label.
            JLabel label = (JLabel)super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            label.setBorder( border );
            final Item item = (Item)value;
            if( item != null )
            {
                // Text comes from Item.toString, so a null value shows as an empty row.
                label.setText( item.toString() );
            }
            setBackground( list.getSelectedIndex() == index ? list.getSelectionBackground() : list.getBackground() );
            return label;
        }
    }

    /**
     * An entry in the selection list.
     */
    static class Item
    {
        private Object value;

        /**
         * Marks the item as chosen; it is independent of the JList selection and stays set while
         * the item is hidden by a filter.
         */
        boolean selected;

        public Item( Object value )
        {
            this.value = value;
        }

        public String toString()
        {
            return value == null ? "" : value.toString();
        }
    }
}
