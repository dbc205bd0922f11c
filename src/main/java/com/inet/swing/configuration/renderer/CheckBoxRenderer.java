/*
 * Shows a boolean property as a single check box labelled with the property's display name, and
 * stores the choice as the string "true" or "false". The constructor fills the box from the
 * property before it attaches the action listener. After that, each click stores the new state and
 * confirms the change at once.
 */
package com.inet.swing.configuration.renderer;

import com.inet.swing.LaF;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.GUIUtils;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box for a property with the values "true" and "false".
 */
public class CheckBoxRenderer extends BaseRenderer<String> {

    private final JCheckBox checkBox;

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     */
    public CheckBoxRenderer( String propertyKey, DataFactory dataFactory ) {
        super( propertyKey, dataFactory );
        setOpaque( false );
        setLayout( GUIUtils.getInlineRendererLayout() );
        checkBox = new JCheckBox( getProperty().getDisplayName() );
        checkBox.setOpaque( false );
        // The dialog's foreground color is applied only when the look and feel supplies one.
        if( LaF.DIALOGFACTORY.getForegroundColor() != null ) {
            checkBox.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
        }
        add( checkBox, "0,0" );
        refreshValue();
        checkBox.addActionListener( e -> {
            setValue( String.valueOf( checkBox.isSelected() ) );
            valueChangedConfirmed();
        } );
    }

    @Override
    protected JComponent renderComponent0() {
        return this;
    }

    @Override
    public void refreshValue() {
        Object value = getProperty().getValue();
        // Only a value that parses as true, ignoring case, checks the box, so null, "yes" or "1"
        // all leave it unchecked.
        checkBox.setSelected( value != null && Boolean.parseBoolean( value.toString() ) );
    }

    @Override
    public void focusInput() {
        checkBox.requestFocus();
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        // checkBox is still null if this runs before the constructor assigns it, and then only the
        // panel itself changes.
        if( checkBox != null ) {
            checkBox.setEnabled( enabled );
        }
    }
}
