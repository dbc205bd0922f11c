/*
 * Offers the options of a select property in a combo box and stores the key of the chosen
 * LocalizedKey, or the plain text for any other entry. An action listener writes each new
 * selection back and confirms it.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.swing.configuration.util.DataFactory;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * A choice of the options of a select property; the property holds the key of the chosen option.
 */
public class SelectRenderer extends AbstractInputBoxRenderer<String> {

    private JComboBox<Object> comboBox;

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     */
    public SelectRenderer( String propertyKey, DataFactory dataFactory ) {
        this( propertyKey, dataFactory, false );
    }

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     * @param noLabel true to leave out the label
     */
    protected SelectRenderer( String propertyKey, DataFactory dataFactory, boolean noLabel ) {
        // comboBox must already be set by createTextComponent when the super constructor returns,
        // because the next lines use it.
        super( propertyKey, dataFactory, noLabel );
        // the chosen option is drawn on the light field of the combo box, not in the color of the dialog's labels
        comboBox.setForeground( UIManager.getColor( "ComboBox.foreground" ) );
        // The listener is added after the first refresh, so filling in the initial selection is
        // not written back as a user change.
        refreshValue();
        comboBox.addActionListener( e -> {
            String value = getEnteredValue();
            if( value != null ) {
                setValue( value );
                valueChangedConfirmed();
            }
        } );
    }

    @Override
    protected JComponent createTextComponent() {
        comboBox = new JComboBox<>();
        comboBox.setRenderer( new LocalizedKeyCellRenderer() );
        // Options come from the property itself when it is a SelectConfigProperty, otherwise from
        // the data factory by property key; a null list leaves the box empty.
        List<LocalizedKey> options = getProperty() instanceof SelectConfigProperty ? ( (SelectConfigProperty)getProperty() ).getOptions()
                        : getDataFactory().getSelectValues( getProperty().getKey(), null );
        if( options != null ) {
            for( LocalizedKey option : options ) {
                comboBox.addItem( option );
            }
        }
        return comboBox;
    }

    /**
     * @return the combo box
     */
    protected JComboBox<Object> getComboBox() {
        return comboBox;
    }

    @Override
    protected String getEnteredValue() {
        // An editable box is read from its editor's text, so the value is whatever the field
        // currently shows.
        Object item = comboBox.isEditable() && comboBox.getEditor().getEditorComponent() instanceof JTextComponent
                        ? ( (JTextComponent)comboBox.getEditor().getEditorComponent() ).getText() : comboBox.getSelectedItem();
        if( item instanceof LocalizedKey ) {
            return ( (LocalizedKey)item ).getKey();
        }
        return item == null ? null : item.toString();
    }

    @Override
    public void refreshValue() {
        Object value = getProperty().getValue();
        String key = value == null ? null : value.toString();
        for( int i = 0; i < comboBox.getItemCount(); i++ ) {
            Object item = comboBox.getItemAt( i );
            // For example, a stored value "b" with entries keyed "a" and "b" selects index 1.
            if( item instanceof LocalizedKey && ( (LocalizedKey)item ).getKey().equals( key ) ) {
                comboBox.setSelectedIndex( i );
                return;
            }
        }
        // When no key matches, the raw value is set as the selected item, which a non-editable
        // JComboBox ignores if it is not in the list.
        comboBox.setSelectedItem( key );
    }
}
