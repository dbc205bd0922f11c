/*
 * Edits a UnitConfigProperty in a UnitInputBox built from the property's units. The box takes the
 * stored value as a Double and hands back its value, which is stored in its string form.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.swing.configuration.util.DataFactory;

import javax.swing.JComponent;

/**
 * An input for a number with a choice of unit; the property holds the value in the base unit.
 */
public class UnitNumberRenderer extends AbstractInputBoxRenderer<String> {

    private UnitInputBox box;

    /**
     * @param propertyKey the key of the property, a {@link UnitConfigProperty}
     * @param dataFactory the data of the category
     * @param noLabel true to leave out the label
     */
    public UnitNumberRenderer( String propertyKey, DataFactory dataFactory, boolean noLabel ) {
        super( propertyKey, dataFactory, noLabel );
        refreshValue();
    }

    @Override
    protected JComponent createTextComponent() {
        UnitConfigProperty property = (UnitConfigProperty)getProperty();
        // A type containing "FixNumber" makes the box use Integer values; every other type uses
        // Double.
        box = new UnitInputBox( property.getUnits(), property.getType().contains( "FixNumber" ) ? Integer.class : Double.class );
        return box;
    }

    @Override
    protected String getEnteredValue() {
        Object value = box.getValue();
        return value == null ? null : value.toString();
    }

    @Override
    public void refreshValue() {
        Object value = getProperty().getValue();
        try {
            // A null or empty stored value, or one that Double.valueOf cannot parse such as "abc",
            // clears the box, while "1500" is passed as 1500.0.
            box.setValue( value == null || value.toString().isEmpty() ? null : Double.valueOf( value.toString() ) );
        } catch( NumberFormatException e ) {
            box.setValue( null );
        }
    }
}
