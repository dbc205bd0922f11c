/*
 * Maps a configuration property to its editor component by testing the property's runtime type
 * against a fixed sequence of classes. The tests run top to bottom and the first match returns. A
 * property that implements several of the tested types therefore gets the editor of the earliest
 * one, and reordering the tests changes which editor appears. A property that matches none of the
 * types gets a text editor if its value is a String, and an empty placeholder editor otherwise.
 */
package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.BooleanProperty;
import com.inet.report.config.d.b.property.CheckProperty;
import com.inet.report.config.d.b.property.ConnectionProperty;
import com.inet.report.config.d.b.property.DecimalProperty;
import com.inet.report.config.d.b.property.DeletableItem;
import com.inet.report.config.d.b.property.DelimiterProperty;
import com.inet.report.config.d.b.property.LabeledProperty;
import com.inet.report.config.d.b.property.LogLevelItem;
import com.inet.report.config.d.b.property.MarkedStringProperty;
import com.inet.report.config.d.b.property.MultiValueProperty;
import com.inet.report.config.d.b.property.NumberItem;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.StringListItem;
import com.inet.report.config.d.b.property.TextProperty;
import com.inet.report.config.d.b.property.ToggleProperty;
import com.inet.report.config.d.b.property.UnitProperty;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;
import com.inet.report.license.TrialLicensePanel;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Chooses the editor for a property after its type.
 */
public class RendererFactory
{

    /**
     * Creates the editor of a property.
     *
     * @param option the property to edit
     * @param context the current category view context
     * @return the editor, never null
     */
    public static ValueRenderer createRenderer( Property<?> option, CategoryPresenter context )
    {
        // Raw-typed alias for the constructors that take an untyped Property. The option must not
        // be null: every instanceof test fails for null, and the call to getValue below would then
        // throw.
        Property raw = option;
        if( option instanceof BooleanProperty )
        {
            return new CheckBoxEditor( (BooleanProperty)option, context );
        }
        if( option instanceof LabeledProperty )
        {
            return new GroupRenderer( (LabeledProperty)option, context );
        }
        if( option instanceof ConnectionProperty )
        {
            return new ValidateEditor( (ConnectionProperty)option, context );
        }
        if( option instanceof DelimiterProperty )
        {
            return new TextEditor2( (DelimiterProperty)option, context );
        }
        if( option instanceof ToggleProperty )
        {
            return new FileChooserEditor( (ToggleProperty)option, context );
        }
        if( option instanceof CheckProperty )
        {
            return new FileChooserEditor( (CheckProperty)option, context );
        }
        if( option instanceof MarkedStringProperty )
        {
            return new IpFilterEditor( (MarkedStringProperty)option, context );
        }
        if( option instanceof DeletableItem )
        {
            return new RemoveButtonEditor( raw, context );
        }
        if( option instanceof StringListItem )
        {
            return new TrialLicensePanel( (StringListItem)option, context );
        }
        if( option instanceof LogLevelItem )
        {
            return new NumberPropertyEditor( (LogLevelItem)option, context );
        }
        // A TextProperty with an empty choice list skips the combo box and falls through to the
        // later tests, for example to the text editor when its value is a String. Any other
        // MultiValueProperty, and a TextProperty with at least one choice, gets a combo box.
        if( option instanceof MultiValueProperty
            && ( !( option instanceof TextProperty ) || !( (MultiValueProperty<?>)option ).getChoices().isEmpty() ) )
        {
            return new ComboBoxRenderer( (MultiValueProperty)option, context );
        }
        if( option instanceof DecimalProperty )
        {
            return new MeasureEditor( (DecimalProperty)option, context );
        }
        if( option instanceof UnitProperty )
        {
            return new LabelRenderer( (UnitProperty)option, context );
        }
        if( option instanceof NumberItem )
        {
            return new IntegerEditor( (NumberItem)option, context );
        }
        // A null value also fails this test and ends in the placeholder below.
        if( option.getValue() instanceof String )
        {
            return new TextEditor( raw, context );
        }
        // no value to edit (e.g. a composite or a placeholder): shows the messages and the children
        return new FieldEditor<Serializable>( raw, context )
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected JComponent buildComponent()
            {
                // Non-opaque, so the background of the surrounding view shows through the empty
                // cell.
                JPanel panel = new JPanel();
                panel.setOpaque( false );
                return panel;
            }
        };
    }
}
