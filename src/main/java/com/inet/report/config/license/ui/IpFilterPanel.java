package com.inet.report.config.license.ui;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.license.ui.IpFilterTableModel.IpFilterEntry;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Panel for displaying and editing a list of allowed/blocked IP addresses
 * and IP ranges.
 *
 */
public class IpFilterPanel extends JPanel
{
    /**
     * Padding area within the panel.
     */
    public static final int PANEL_PADDING = 20;

    /** Key code for enter key */
    public static final int KEY_ENTER = 10;

    /** Number of pixels for gaps between fields */
    public static final int GAP = 5;

    // Short and long names for each type
    private final String[] typeNames = { LicenseMessages.getInstance().getMsg( "IPFilterPanel.allowSingle" ), LicenseMessages.getInstance().getMsg( "IPFilterPanel.blockSingle" ), LicenseMessages.getInstance().getMsg( "IPFilterPanel.allowRange" ) };
    /**
     * This is indexed by the type constants 0 to 2. Range rows show the same short name as allow
     * rows.
     */
    private final String[] shortTypeNames = { LicenseMessages.getInstance().getMsg( "IPFilterPanel.allowShort" ), LicenseMessages.getInstance().getMsg( "IPFilterPanel.blockShort" ), LicenseMessages.getInstance().getMsg( "IPFilterPanel.allowShort" ) };

    /** JPanel which holds widgets for single mode */
    private JPanel singleEntryPanel;

    /** JPanel which holds widgets for range mode */
    private JPanel rangeEntryPanel;

    /** Button which adds single entries to table */
    private JButton addSingleButton;

    /** Event handler for all UI events */
    private IpFilterEventHandler eventHandler = new IpFilterEventHandler(this);

    /** Combo where allow/deny and range is chosen */
    private JComboBox typeCombo;

    /** Textbox where single entry value is entered */
    private JTextField singleEntryField;

    /** Textbox where range entry start address is entered */
    private JTextField rangeFromField;

    /** Textbox where range entry end address is entered */
    private JTextField rangeToField;

    /** Button which adds range entries to table */
    private JButton addRangeButton;

    /** Model which backs the table */
    private IpFilterTableModel model = new IpFilterTableModel();

    /** Validator which ensures entered IP addresses are valid */
    private IpRangeValidator validator = new IpRangeValidator();

    /** Table to show existing rows */
    private JTable table;

    /** Renderer/editor for cells of each table row to display remove buttons */
    private LicenseButtonCellEditor actionColumn;

    /** The label containing any error messages */
    private JLabel errorLabel;

    /** The scroll pane holding the table view */
    private JScrollPane scrollPane;

    /**
     * Default constructor.
     */
    public IpFilterPanel()
    {
        initLayout();
    }

    /**
     * Each direct child is enabled, then the table and button editor inside the scroll pane, which
     * the loop does not reach. Only the entry panel currently added is a direct child.
     */
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );

        // Set state of children rather than propagating down so that disabled
        // children stay disabled.
        Component[] comps = getComponents();
        for( int i = 0; i < comps.length; i++ )
        {
            Component comp = comps[i];
            comp.setEnabled( enabled );
        }
        scrollPane.setEnabled( enabled );
        table.setEnabled( enabled );
        actionColumn.setEnabled( enabled );
    }

    /**
     * Sets the addresses which are displayed in the table view.
     *
     * @param addresses Comma separated list of IPs/IP ranges
     */
    public void setAddresses( String addresses )
    {
        // This replaces all rows, and addresses must not be null.
        model.parseEntries( addresses );
    }

    /**
     * @return a comma separated list of all addresses in the table
     */
    public String getAddresses()
    {
        return model.toText();
    }

    /**
     * Set table and scroll pane tool tip.
     *
     * @see java.awt.Component#setToolTipText(java.lang.String)
     */
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        scrollPane.setToolTipText( text );
        table.setToolTipText( text );
    }

    /**
     * Checks for a value which has been typed but not added and asks the user
     * what to do with it.
     *
     * @return false if the user cancelled or the typed value could not be added
     */
    public boolean validateInput()
    {
        // Index 2 of the type combo is the range type. In that mode, text in either field counts
        // as pending unless the exact range already exists.
        if( typeCombo.getSelectedIndex() == 2 )
        {
            String from = rangeFromField.getText();
            String to = rangeToField.getText();

            // See if there's text which hasn't been added
            if( ( from.length() > 0 || to.length() > 0 ) && !model.containsRange( from, to ) )
            {
                // See if user wants to keep updated values
                return showUnaddedValueDialog( false );
            }
        }
        else
        {
            String entry = singleEntryField.getText();

            // See if there's text which hasn't been added
            if( entry.length() > 0 && !model.containsSingle( entry ) )
            {
                // See if user wants to keep updated values
                return showUnaddedValueDialog( true );
            }
        }
        // Nothing is pending, or the pending text already exists in the table.
        return true;
    }

    /**
     * Display dialog informing user that a value that has been typed but not
     * added
     *
     * @param isSingle true if the single entry field holds the value, false for the range fields
     */
    private boolean showUnaddedValueDialog( boolean isSingle )
    {
        String[] buttons = new String[] { LicenseMessages.getInstance().getMsg( "IPFilterPanel.ApplyNewValue" ), LicenseMessages.getInstance().getMsg( "IPFilterPanel.DiscardValue" ), LicenseMessages.getInstance().getMsg( "IPFilterPanel.CancelNext" ) };
        // The option indices are 0 apply, 1 discard and 2 cancel. Closing the dialog gives -1,
        // which falls through to the final return and counts as cancel.
        int result = JOptionPane.showOptionDialog( this, LicenseMessages.getInstance().getMsg( "IPFilterPanel.ValueNotAddedMessage" ), LicenseMessages.getInstance().getMsg( "IPFilterPanel.ValueNotAddedTitle" ), JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, buttons, LicenseMessages.getInstance().getMsg( "IPFilterPanel.ApplyNewValue" ) );
        switch( result )
        {
        case 0: // Add typed entry
            if( isSingle )
            {
                addSingleEntry();
            }
            else
            {
                addRangeEntry();
            }
            // The add methods report failure only through the error label, so success means the
            // label ended up hidden.
            return !errorLabel.isVisible();

        case 1: // Discard
            // All three fields are cleared, whichever mode is shown, so no typed text remains in
            // the hidden panel either.
            rangeFromField.setText( "" );
            rangeToField.setText( "" );
            singleEntryField.setText( "" );
            return true;

        case 2: // Cancel
            return false;
        }
        return false;
    }

    /**
     * Initialise layout of panel and all child components
     */
    private void initLayout()
    {
        // Set border
        setBorder( BorderFactory.createEmptyBorder() );

        double[][] size = { { TableLayoutConstants.PREFERRED, 5, TableLayoutConstants.FILL }, { TableLayoutConstants.PREFERRED, 5, TableLayoutConstants.FILL, 5, TableLayoutConstants.PREFERRED } };

        setLayout( new TableLayout( size ) );

        // Combo to select between allow/block/range mode
        typeCombo = new JComboBox( typeNames );
        typeCombo.setName( "iptype" );
        typeCombo.addItemListener( eventHandler );
        typeCombo.addPopupMenuListener( eventHandler );
        add( typeCombo, "0, 0" );

        // The entry panels must be created before showPanel, which reads their text fields. They
        // must also come after typeCombo, whose height sizes their add buttons.
        singleEntryPanel = createSinglePanel();
        rangeEntryPanel = createRangePanel();

        showPanel( 0 ); // Always show allow panel initially

        // Table to display all existing entries
        table = new JTable( model )
        {

            // JTable calls removeEditor after both stopping and cancelling an edit, so the error
            // label is hidden whenever an edit ends.
            public void removeEditor()
            {
                super.removeEditor();

                // When the editor is removed, clear out the error
                errorLabel.setVisible( false );
            }
        };
        // setupColumns sizes columns from typeCombo. errorLabel is assigned below and is only read
        // by the editors and listeners when they run.
        setupColumns(); // Set up columns and their editors/renderers
        // Rows are as tall as the combo so the type editor combo fits inside a cell.
        table.setRowHeight( typeCombo.getPreferredSize().height );
        table.getSelectionModel().addListSelectionListener( eventHandler );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        table.getTableHeader().setReorderingAllowed( false );
        // The table starts unfocusable. refreshTable makes it focusable only while it has rows.
        table.setFocusable( false );

        scrollPane = new JScrollPane( table );

        add( scrollPane, "0, 2, 2, 1" );

        // Label at bottom which displays any error message from table edit
        errorLabel = new JLabel();
        errorLabel.setName( "lblError" );
        errorLabel.setForeground( Color.RED );
        errorLabel.setVisible( false );

        add( errorLabel, "0, 4, 2, 1" );
    }

    /**
     * Sets up column renderers and editors.
     */
    private void setupColumns()
    {
        TableColumnModel columns = table.getColumnModel();

        // Set remove column to fixed size
        columns.getColumn( 2 ).setPreferredWidth( 25 );
        columns.getColumn( 2 ).setMaxWidth( 25 );

        // Set type column to fixed size
        columns.getColumn( 0 ).setPreferredWidth( typeCombo.getPreferredSize().width );
        columns.getColumn( 0 ).setMaxWidth( typeCombo.getPreferredSize().width );

        // Set up cell renderer for type column
        DefaultTableCellRenderer typeRenderer = new DefaultTableCellRenderer()
        {
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
            {
                JLabel label = (JLabel) super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                // The value is the Integer type from column 0 and indexes shortTypeNames, so it
                // must be 0 to 2.
                label.setText( shortTypeNames[( ( Integer) value ).intValue()] );
                // This adds 5 pixels of padding left and right inside the label's existing border.
                label.setBorder( BorderFactory.createCompoundBorder( label.getBorder(), BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) ) );

                return label;
            }
        };
        columns.getColumn( 0 ).setCellRenderer( typeRenderer );

        // Set up cell renderer for entry column
        DefaultTableCellRenderer entryRenderer = new DefaultTableCellRenderer()
        {
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
            {
                // The text comes from the entry, not from the cell value. Row is used as a model
                // index, which holds because the table has no sorter.
                IpFilterEntry entry = model.getEntry( row );

                String start = entry.getStartAddress();
                String end = entry.getEndAddress();
                String text = end == null ? start : start + " - " + end;
                JLabel label = (JLabel) super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );

                label.setText( text );
                label.setBorder( BorderFactory.createCompoundBorder( label.getBorder(), BorderFactory.createEmptyBorder( 0, 5, 0, 5 ) ) );

                return label;
            }
        };
        columns.getColumn( 1 ).setCellRenderer( entryRenderer );

        // Set up action column renderer and editor
        actionColumn = new LicenseButtonCellEditor();
        actionColumn.addRowListener( new LicenseButtonCellEditor.RowButtonListener()
        {
            public void onButtonClick( int row, int col )
            {
                // Remove just added button
                JButton lastButton = actionColumn.removeLastButton( row );

                // Remove the entry from the model
                model.removeEntry( row );

                // If row just removed is the last row, destroy the button
                // component object as well.
                if( row == model.size() && lastButton != null )
                {
                    table.remove( lastButton );
                }

                // Clear up editing state
                table.setEditingColumn( -1 );

                if (model.size() == 0)
                {
                    // refreshTable makes an empty table unfocusable, so focus goes to the type
                    // combo instead.
                    typeCombo.requestFocusInWindow();
                }

                refreshTable();

                // firePropertyChange only notifies when the old and new values differ, so every
                // FILTER_CHANGED event is sent as false to true.
                firePropertyChange(FILTER_CHANGED, false, true);
            }
        } );
        columns.getColumn( 2 ).setCellRenderer( actionColumn );
        columns.getColumn( 2 ).setCellEditor( actionColumn );

        // Set up cell editor for type column
        final JComboBox typeEditorCombo = new JComboBox( typeNames )
        {
            // The table hands the model's Integer type to this editor, and it is mapped to the
            // matching long name so the combo can select it. Values must be 0 to 2.
            public void setSelectedItem( Object item )
            {
                if( item instanceof Integer )
                {
                    item = typeNames[( ( Integer) item ).intValue()];
                }
                super.setSelectedItem( item );
            }
            
        };
        columns.getColumn( 0 ).setCellEditor( new DefaultCellEditor( typeEditorCombo )
        {
            public Object getCellEditorValue()
            {
                firePropertyChange(FILTER_CHANGED, false, true);
                // The index, not the display name, goes back to the model, whose setValueAt for
                // column 0 expects an Integer. FILTER_CHANGED fires whenever the value is read,
                // even if the type was not changed.
                return typeEditorCombo.getSelectedIndex();
            }
        } );

        // Set up cell editor for entry column
        JTextField editorField = new JTextField();

        columns.getColumn( 1 ).setCellEditor( new DefaultCellEditor( editorField )
        {
            public Object getCellEditorValue()
            {
                return editorField.getText();
            }

            public void cancelCellEditing()
            {
                super.cancelCellEditing();
                // When cancelling an edit, clear out the error
                errorLabel.setVisible( false );
            }

            public boolean stopCellEditing()
            {
                String res = editorField.getText();

                int editingRow = table.getEditingRow();
                // Shouldn't happen
                if( editingRow == -1 )
                {
                    return super.stopCellEditing();
                }

                IpFilterEntry entry = model.getEntry( editingRow );

                // If the new text, stripped of leading '-' for block entries,
                // is the same as current then ignore the edit
                String current = entry.toText();
                if( current.startsWith( "-" ) )
                {
                    current = current.substring( 1 );
                }

                if( current.equals( res.replace( " ", "" ) ) )
                {
                    // Discard any changes and exit
                    return super.stopCellEditing();
                }

                int newType = entry.getEntryType();
                // Text with two or more dashes, such as "a-b-c", is also validated as a single
                // address.
                boolean isRange = res.matches("[^-]+-[^-]+"); // Must be at least one character before and
                                                                        // after dash - eg "-10" should be single not range
                String messageError = isRange ? validator.validateRange( res ) : validator.validateSingle( res );
                
                if (messageError == null)
                {
                    //new value is valid
                
                    //check for duplicates
                    boolean contains = false;
                    if (isRange)
                    {
                        // Both halves are split at the dash with the spaces around it dropped.
                        // containsRange normalizes them before comparing with the stored
                        // addresses.
                        contains = model.containsRange(res.split("\\s*-\\s*")[0], res.split("\\s*-\\s*")[1]);
                    }
                    else
                    {
                        contains = model.containsSingle(res);
                    }
                    
                    // Only valid text reaches the duplicate check. Returning false keeps the
                    // editor open with the message shown.
                    if (contains)
                    {
                        String errorMessage = LicenseMessages.getInstance().getMsg("IPFilterPanel.errorDuplicate");
                        errorLabel.setText(errorMessage );
                        errorLabel.setVisible(true);
                        return false;
                    }
                }

                // Should change entry to range/single mode?
                if( isRange && newType == IpFilterTableModel.TYPE_ALLOW )
                {
                    entry.setEntryType( IpFilterTableModel.TYPE_RANGE );
                    firePropertyChange(FILTER_CHANGED, false, true);

                }
                else if( !isRange && newType == IpFilterTableModel.TYPE_RANGE )
                {
                    entry.setEntryType( IpFilterTableModel.TYPE_ALLOW );
                    newType = IpFilterTableModel.TYPE_ALLOW;
                    firePropertyChange(FILTER_CHANGED, false, true);
                }

                if( messageError == null )
                {
                    // Valid value, so clear error label and continue
                    errorLabel.setVisible( false );
                    firePropertyChange(FILTER_CHANGED, false, true);
                    return super.stopCellEditing();
                }
                else
                {
                    // Show error and don't exit until valid or canceled
                    errorLabel.setText( messageError );
                    errorLabel.setVisible( true );
                    // Returning false keeps the cell editor open until the text is valid or the
                    // edit is cancelled.
                    return false;
                }
            }
        } );
    }

    private void showPanel( int type )
    {
        remove( singleEntryPanel );
        remove( rangeEntryPanel );

        if( type == 2 )
        {
            // Range mode
            add( rangeEntryPanel, "2, 0" );
            rangeFromField.requestFocusInWindow();

            // Text typed in single mode becomes the range start, and the end field is cleared.
            if( singleEntryField.getText().length() > 0 )
            {
                rangeFromField.setText( singleEntryField.getText() );
                rangeToField.setText( "" );
            }
        }
        else
        {
            // Allow/block mode
            add( singleEntryPanel, "2, 0" );
            singleEntryField.requestFocusInWindow();
            if( rangeFromField.getText().length() > 0 )
            {
                // Copy any text typed in from start over
                singleEntryField.setText( rangeFromField.getText() );
            }
        }

        // The container has to be laid out again after its children are swapped.
        validate();
        repaint();
    }

    /**
     * Creates the components shown when range is selected. Basically two
     * textboxes and +.
     *
     * @return the range entry panel
     */
    private JPanel createRangePanel()
    {
        JPanel panel = new JPanel()
        {
            public void setEnabled( boolean enabled )
            {
                super.setEnabled( enabled );

                // Set state of children rather than propagating down so that
                // disabled children stay disabled.
                Component[] comps = getComponents();
                for( int i = 0; i < comps.length; i++ )
                {
                    Component comp = comps[i];
                    comp.setEnabled( enabled );
                }
            }
        };
        panel.setOpaque( false );

        // The even columns hold the label, from field, label, to field and button. The odd columns
        // are GAP-pixel gaps.
        double[][] size = { { TableLayoutConstants.PREFERRED, GAP, TableLayoutConstants.FILL, GAP, TableLayoutConstants.PREFERRED, GAP, TableLayoutConstants.FILL, GAP, TableLayoutConstants.PREFERRED }, { TableLayoutConstants.PREFERRED } };
        panel.setLayout( new TableLayout( size ) );

        // Add range start label and textbox
        JLabel label = new JLabel( LicenseMessages.getInstance().getMsg( "IPFilterPanel.rangeEntryLabel" ) );
        panel.add( label, "0,0" );

        rangeFromField = new JTextField();
        rangeFromField.setName( "txtRangeFromField" );
        rangeFromField.addKeyListener( eventHandler );
        panel.add( rangeFromField, "2, 0" );

        label = new JLabel( LicenseMessages.getInstance().getMsg( "IPFilterPanel.rangeEntryLabelTo" ) );
        panel.add( label, "4, 0" );

        rangeToField = new JTextField();
        rangeToField.setName( "txtRangeToField" );
        rangeToField.addKeyListener( eventHandler );
        panel.add( rangeToField, "6, 0" );

        // Create button with plus image or text fallback
        addRangeButton = new JButton();
        // The "+" text is used only when loading the icon throws.
        try
        {
            URL url = getClass().getResource( "/com/inet/report/config/icons/add_16.png" );
            ImageIcon plusIcon = url != null ? new ImageIcon( url ) : null;
            addRangeButton.setIcon( plusIcon );
        }
        catch( Exception ex )
        {
            addRangeButton.setText( "+" );
        }
        // The button is square, with the combo's height as its side.
        addRangeButton.setPreferredSize( new Dimension( typeCombo.getPreferredSize().height, typeCombo.getPreferredSize().height ) );
        addRangeButton.setName( "btnAddRange" );
        addRangeButton.addActionListener( eventHandler );

        panel.add( addRangeButton, "8, 0" );

        return panel;
    }

    /**
     * Creates the components shown when allow or block are selected. Basically
     * a textbox and +.
     * 
     * @return the single entry panel
     */
    private JPanel createSinglePanel()
    {
        JPanel panel = new JPanel()
        {
            public void setEnabled( boolean enabled )
            {
                super.setEnabled( enabled );

                // Set state of children rather than propagating down so that
                // disabled children stay disabled.
                Component[] comps = getComponents();
                for( int i = 0; i < comps.length; i++ )
                {
                    Component comp = comps[i];
                    comp.setEnabled( enabled );
                }
            }
        };
        panel.setOpaque( false );

        double[][] size = { { TableLayoutConstants.PREFERRED, GAP, TableLayoutConstants.FILL, GAP, TableLayoutConstants.PREFERRED }, { TableLayoutConstants.FILL } };
        panel.setLayout( new TableLayout( size ) );

        // Add single entry label and textbox
        JLabel label = new JLabel( LicenseMessages.getInstance().getMsg( "IPFilterPanel.singleEntryLabel" ) );
        panel.add( label, "0,0" );

        singleEntryField = new JTextField();
        singleEntryField.setName( "txtSingleEntryField" );
        singleEntryField.addKeyListener( eventHandler );
        panel.add( singleEntryField, "2, 0" );

        // Create button with plus image or text fallback
        addSingleButton = new JButton();
        addSingleButton.setName( "btnAddSingle" );
        addSingleButton.setPreferredSize( new Dimension( typeCombo.getPreferredSize().height, typeCombo.getPreferredSize().height ) );
        try
        {
            URL url = getClass().getResource( "/com/inet/report/config/icons/add_16.png" );
            ImageIcon plusIcon = url != null ? new ImageIcon( url ) : null;
            addSingleButton.setIcon( plusIcon );
        }
        catch( Exception ex )
        {
            addSingleButton.setText( "+" );
        }
        addSingleButton.addActionListener( eventHandler );

        panel.add( addSingleButton, "4, 0" );
        return panel;
    }

    private void refreshTable()
    {
        // This keeps the table out of the focus cycle while it is empty.
        table.setFocusable( table.getRowCount() > 0 );
        table.invalidate();
        table.validate();
        table.repaint();
    }

    /***
     * Add the text in the range fields
     */
    void addRangeEntry()
    {
        String rangeText = rangeFromField.getText() + " - " + rangeToField.getText();

        String messageText = validator.validateRange( rangeText );
        if( messageText == null )
        {
            // Check for duplicates
            if( model.containsRange( rangeFromField.getText(), rangeToField.getText() ) )
            {
                showError( LicenseMessages.getInstance().getMsg( "IPFilterPanel.errorDuplicate" ) );
                return;
            }

            // Validated, so add to table and clear fields
            model.addRangeEntry( typeCombo.getSelectedIndex(), rangeFromField.getText(), rangeToField.getText() );
            clearRangeFields();
            firePropertyChange(FILTER_CHANGED, false, true);
        }
        else
        {
            // Either "from" value greater than "to" value or there are validation errors
            // Swap from/to and try again too see what happens
            rangeText = rangeToField.getText() + " - " + rangeFromField.getText();
            String swappedMessageText = validator.validateRange( rangeText );
            if( swappedMessageText == null )
            {
                // Check for duplicates
                if( model.containsRange( rangeToField.getText(), rangeFromField.getText() ) )
                {
                    showError( LicenseMessages.getInstance().getMsg( "IPFilterPanel.errorDuplicate" ) );
                    return;
                }

                // Got a valid range now, add to model and validate
                model.addRangeEntry( typeCombo.getSelectedIndex(), rangeToField.getText(), rangeFromField.getText() );
                clearRangeFields();
                firePropertyChange(FILTER_CHANGED, false, true);
            }
            else
            {
                // Still an problem so just show error for original range
                showError( messageText );
            }
        }

    }

    protected void clearRangeFields()
    {
        rangeFromField.setText( "" );
        rangeToField.setText( "" );
        errorLabel.setVisible( false );
        rangeFromField.requestFocusInWindow();
    }

    /**
     * Adds the text entered in the single entry field
     */
    void addSingleEntry()
    {
        String entry = singleEntryField.getText();

        String messageText = null;

        // A dash in the single field makes the text a range. It is stored as a range entry
        // whatever allow or block type the combo shows.
        if( entry.contains( "-" ) )
        {
            // Text contains dash so must be range
            messageText = validator.validateRange( entry );
        }
        else
        {
            // No dash so must be single entry
            messageText = validator.validateSingle( entry );
        }

        if( messageText == null )
        {
            // If contains dash then import as range
            if( entry.contains( "-" ) )
            {
                String[] parts = entry.split( "\\s*-\\s*" );
                // Avoid duplicates
                if( model.containsRange( parts[0].trim(), parts[1].trim() ) )
                {
                    showError( LicenseMessages.getInstance().getMsg( "IPFilterPanel.errorDuplicate" ) );
                    return;
                }
                model.addRangeEntry( IpFilterTableModel.TYPE_RANGE, parts[0].trim(), parts[1].trim() );
                firePropertyChange(FILTER_CHANGED, false, true);
            }
            else
            {
                // Avoid duplicates
                if( model.containsSingle( entry ) )
                {
                    // The error is set directly rather than through showError, which would move
                    // focus to the range fields.
                    errorLabel.setText( LicenseMessages.getInstance().getMsg( "IPFilterPanel.errorDuplicate" ) );
                    errorLabel.setVisible( true );
                    return;
                }
                model.addSingleEntry( typeCombo.getSelectedIndex(), entry );
                firePropertyChange(FILTER_CHANGED, false, true);
            }
            singleEntryField.setText( "" );
            errorLabel.setVisible( false );
            singleEntryField.requestFocusInWindow();
        }
        else
        {
            errorLabel.setText( messageText );
            errorLabel.setVisible( true );
        }
    }

    protected void showError( String errorText )
    {
        errorLabel.setText( errorText );
        errorLabel.setVisible( true );
        // Focus goes to the field whose text appears in the message. An empty to field is
        // contained in every message, so focus then lands there.
        if( errorText.contains( rangeToField.getText() ) )
        {
            rangeToField.requestFocusInWindow();
            rangeToField.selectAll();
        }
        else
        {
            rangeFromField.requestFocusInWindow();
            rangeFromField.selectAll();
        }

    }

    /**
     * Handles all events so members of panel can be private
     */
    private static class IpFilterEventHandler extends KeyAdapter implements ActionListener, ItemListener, ListSelectionListener, PopupMenuListener
    {
        private final IpFilterPanel panel;

        private IpFilterEventHandler( IpFilterPanel panel )
        {
            this.panel = panel;
        }

        @Override
        public void keyPressed( KeyEvent e )
        {
            // KEY_ENTER equals KeyEvent.VK_ENTER. Enter in the single field clicks the single add
            // button, and Enter in any other watched field clicks the range add button. The event
            // is consumed so no other handler sees it.
            if( e.getKeyCode() == IpFilterPanel.KEY_ENTER )
            {
                if( e.getSource() == panel.singleEntryField )
                {
                    panel.addSingleButton.doClick();
                }
                else
                {
                    panel.addRangeButton.doClick();
                }
                e.consume();
            }
        }

        public void itemStateChanged( final ItemEvent e )
        {
            // This is deferred so the panel is switched after the combo has finished processing
            // the change. While the popup is open, the switch waits for
            // popupMenuWillBecomeInvisible.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    if( !panel.typeCombo.isPopupVisible() )
                    {
                        panel.showPanel( panel.typeCombo.getSelectedIndex() );
                    }
                }
            } );
        }

        public void actionPerformed( ActionEvent ae )
        {
            if( ae.getSource() == panel.addRangeButton )
            {
                panel.addRangeEntry();
            }
            else if( ae.getSource() == panel.addSingleButton )
            {
                panel.addSingleEntry();
            }
            // This runs after every add attempt so table focusability follows the row count.
            panel.refreshTable();
        }

        public void valueChanged( ListSelectionEvent e )
        {
            int row = panel.table.getSelectedRow();
            // -1 means the selection was cleared.
            if( row == -1 )
            {
                return;
            }

            // Get current values from model
            String rangeText = (String) panel.table.getValueAt( row, 1 );
            int type = ( (Integer) panel.table.getValueAt( row, 0 ) ).intValue();

            if( rangeText.contains( "-" ) )
            {
                String[] parts = rangeText.split( "\\s*-\\s*" );

                panel.rangeFromField.setText( parts[0].trim() );
                panel.rangeToField.setText( parts[1].trim() );
            }
            else
            {
                panel.singleEntryField.setText( rangeText );
            }

            // Setting the type last triggers itemStateChanged. That switches the visible entry
            // panel later on the event thread and may copy text between the single and range
            // fields.
            panel.typeCombo.setSelectedIndex( type );
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax
         * .swing.event.PopupMenuEvent)
         */
        public void popupMenuWillBecomeVisible( PopupMenuEvent e )
        {
            // Do nothing (we want to wait for an item to be selected/closed)
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(
         * javax.swing.event.PopupMenuEvent)
         */
        public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
        {
            // isVisible is the panel's own visibility flag, which stays set while the panel is
            // removed from this container and which nothing here clears. Both branches therefore
            // redisplay the panel for the chosen type.
            int selectedIndex = panel.typeCombo.getSelectedIndex();
            if( selectedIndex == 2 )
            {
                // Update and show the panel for the selected type
                if( panel.rangeEntryPanel.isVisible() )
                {
                    // Range mode
                    panel.showPanel( selectedIndex );
                }
            }
            else
            {
                // Update and show the panel for the selected type
                if( panel.rangeEntryPanel.isVisible() )
                {
                    // Block/allow mode
                    panel.showPanel( selectedIndex );
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing
         * .event.PopupMenuEvent)
         */
        public void popupMenuCanceled( PopupMenuEvent e )
        {
        }
    }

    /**
     * Notifies listener that an item has been added/removed/edited
     */
    public final static String FILTER_CHANGED = "IpFIlterChanged";

    /**
     * removes the error label
     */
    public void clearError()
    {
        errorLabel.setText( "" );
        errorLabel.setVisible( false );
    }
}
