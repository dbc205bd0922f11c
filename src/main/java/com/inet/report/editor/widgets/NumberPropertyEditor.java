package com.inet.report.editor.widgets;

import com.inet.logging.LogManager;
import com.inet.report.config.properties.NullSafeStrings;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.property.LogLevelItem;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.PropertyException;
import com.inet.report.config.item.codec.ItemGroup;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.io.Serializable;

/**
 * Editor for log levels.
 *
 */
public class NumberPropertyEditor extends ComboBoxRenderer {

    /**
     * @param model the property to edit
     * @param categoryModel the categories to switch to
     */
    public NumberPropertyEditor( LogLevelItem model, CategoryPresenter categoryModel )
    {
        super( model, categoryModel );
    }

    /**
     * Sets the value and updates the referenced field.
     * @param value the new value
     */
    public void setValue( Number value )
    {
        // The value is stored first, so the reference field below receives the new value as a
        // string. A null value fails at intValue.
        super.setValue2( value );

        // update also the referenced field
        if( value.intValue() != LogLevelItem.LEVEL_CUSTOM.intValue() )
        { // don't overwrite a custom setting
            // The referenced property is looked up from the property's context on every call.
            Property pii = getModel();
            Property referenceField = NullSafeStrings.findProperty( pii.getContext(), ConfigProperty.logLevels, ItemGroup.class.getName() );
            try
            {
                referenceField.setValueAsString( getModel().getValueAsString() );
            }
            catch( PropertyException e )
            {
                // A failed update of the reference is only logged; this editor's own value stays
                // set.
                LogManager.getDefaultLogger().error( e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyValue( Serializable data )
    {
        // The data must be a Number, or the cast fails.
        setValue( (Number)data );
    }
}
