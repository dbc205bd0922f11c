/*
 * Edits a list property as a one-column table without a header, with + and - buttons below it.
 * refreshValue turns the stored value into rows through rows. A model listener, attached only
 * after that first fill, rebuilds the whole list from all rows on every change, stores it and
 * confirms it. The table model is therefore the one place that the buttons and cell edits change.
 */
package com.inet.swing.configuration.renderer;

import com.inet.lib.json.Json;
import com.inet.swing.LaF;
import com.inet.swing.configuration.util.DataFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A list of values shown as an editable one column table with buttons to add and remove rows; the property holds the
 * list of the row values.
 */
public class TableRenderer extends BaseRenderer<ArrayList<String>> {

    private final DefaultTableModel model;

    private final JTable table;

    private final JLabel label;

    private final JButton add;

    private final JButton remove;

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     * @param noLabel true to leave out the label
     */
    public TableRenderer( String propertyKey, DataFactory dataFactory, boolean noLabel ) {
        super( propertyKey, dataFactory );
        setOpaque( false );
        setLayout( new BorderLayout( 0, 5 ) );
        String name = getProperty().getDisplayName();
        // The label is always created so getLabelElement can return it, but it is placed only when
        // a name exists and noLabel is false.
        label = new JLabel( name );
        if( !noLabel && name != null ) {
            add( label, BorderLayout.NORTH );
        }
        // The column is named after the property, although the header is removed below.
        model = new DefaultTableModel( new Object[] { name }, 0 );
        table = new JTable( model );
        table.setTableHeader( null );
        JScrollPane scroll = new JScrollPane( table );
        // The scroll pane asks for 300 by 120 pixels, so the size hint stays fixed whatever the
        // row count.
        scroll.setPreferredSize( new Dimension( 300, 120 ) );
        add( scroll, BorderLayout.CENTER );

        add = LaF.BUTTONFACTORY.createPlainButton( "+" );
        remove = LaF.BUTTONFACTORY.createPlainButton( "-" );
        add.addActionListener( e -> {
            model.addRow( new Object[] { "" } );
            // A new row starts empty and goes straight into editing, so the user can type its
            // value at once.
            table.editCellAt( model.getRowCount() - 1, 0 );
        } );
        remove.addActionListener( e -> {
            int row = table.getSelectedRow();
            if( row >= 0 ) {
                // Any edit in progress is discarded first, so the open editor does not write into
                // a row index that is about to be removed.
                if( table.isEditing() ) {
                    table.getCellEditor().cancelCellEditing();
                }
                model.removeRow( row );
            }
        } );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
        buttons.setOpaque( false );
        buttons.add( add );
        buttons.add( remove );
        add( buttons, BorderLayout.SOUTH );

        refreshValue();
        model.addTableModelListener( e -> {
            ArrayList<String> rows = new ArrayList<>();
            for( int i = 0; i < model.getRowCount(); i++ ) {
                Object cell = model.getValueAt( i, 0 );
                // Null cells are stored as empty strings, so rows "a" and null give ["a", ""].
                rows.add( cell == null ? "" : cell.toString() );
            }
            setValue( rows );
            valueChangedConfirmed();
        } );
    }

    @Override
    protected JComponent renderComponent0() {
        return this;
    }

    @Override
    public void refreshValue() {
        model.setRowCount( 0 );
        for( Object row : rows( getProperty().getValue() ) ) {
            model.addRow( new Object[] { row } );
        }
    }

    /**
     * @param value a collection, an array or a JSON array
     * @return the rows
     */
    private static Collection<?> rows( Object value ) {
        // A collection is used as it is and an array as a list view of it. A string starting with
        // "[" after trimming is parsed as a JSON list, so "[\"a\",\"b\"]" gives two rows, and a
        // JSON result of null gives none.
        if( value instanceof Collection ) {
            return (Collection<?>)value;
        }
        if( value instanceof Object[] ) {
            return Arrays.asList( (Object[])value );
        }
        if( value != null && value.toString().trim().startsWith( "[" ) ) {
            List<?> list = new Json().fromJson( value.toString(), List.class );
            return list == null ? new ArrayList<>() : list;
        }
        // Any other value becomes one row, so "x" gives ["x"], while null or an empty string gives
        // no rows.
        return value == null || value.toString().isEmpty() ? new ArrayList<>() : Arrays.asList( value );
    }

    @Override
    public void focusInput() {
        table.requestFocus();
    }

    @Override
    public JLabel getLabelElement() {
        return label;
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        // The inner components are null while the super constructor runs, and the check on table
        // stands for all three.
        if( table != null ) {
            table.setEnabled( enabled );
            add.setEnabled( enabled );
            remove.setEnabled( enabled );
        }
    }
}
