package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.UnitProperty;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Editor for unit properties that shows the unit as an extra label.
 */
public class LabelRenderer extends IntegerEditor
{

    public LabelRenderer( UnitProperty model, CategoryPresenter context )
    {
        super( model, context );
    }

    /** {@inheritDoc} */
    @Override
    public Component createExtraComponent()
    {
        // The cast holds because the constructor only accepts a UnitProperty.
        UnitProperty p = (UnitProperty)getModel();
        // The unit text is shown as returned by getUnit, without a message lookup.
        return new JLabel( p.getUnit() );
    }

}
