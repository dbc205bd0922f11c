package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.DecimalProperty;
import com.inet.report.config.model.units.Unit;
import com.inet.report.validation.MessageValidator;
import com.inet.report.validation.UiHelper;
import com.inet.report.validation.ValidationField;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Editor for a single value.
 *
 */
public class MeasureEditor extends FieldEditor<Number> {

    /**
     * standard serial number
     */
    private static final long serialVersionUID = 1L;

    /**
     * the measure property to edit
     */
    private final DecimalProperty property;

    /**
     * holder for the size measure fields
     */
    private UnitInputBox measureField;

    /**
     * holder for the name of the property
     */
    private JLabel label;

    /**
     * Timer used to delay the update while the value field has the focus.
     * Waits 1/2 second.
     */
    private Timer focusTimer = new Timer(500, new ActionListener() {

        /**
         * Updates the message and notifies about the change.
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Runs on the Swing event thread 500 ms after the last scheduleUpdate; with repeats
            // off it fires once per start.
            updateMessages(true);
            notifyChanged();
        }
    });

    /**
     * @param property the property to edit
     * @param presenter the current category view context
     */
    public MeasureEditor( DecimalProperty property, CategoryPresenter presenter )
    {
        super( property, presenter );
        this.property = property;

        // fire only once per start
        focusTimer.setRepeats( false );

        // set up the label
        label = new JLabel(property.getLabel());
        label.setName("SelectRenderer_lblPropertyName");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent buildComponent()
    {
        setLayout(UiHelper.twoColumnLayout());

        measureField = new UnitInputBox();
        measureField.setUnit( Unit.PIXEL );

        // values and settings in twips
        double value = ((Number) property.getValue()).doubleValue();
        // The field holds twips while the property holds pixels, so the value is scaled by the
        // pixel factor and rounded. The property value must be a non-null Number.
        measureField.setTwips( (int)Math.round( Unit.PIXEL.getFactor() * value ) );

        add(label, "0,0");
        add(measureField, "1,0");

        // bind needs measureField, so it must follow its creation.
        bind();

        label.setLabelFor(measureField);

        ValidationField vf = measureField.getValueField();

        // define the error message without unit (!)
        MessageValidator<Number> vd = new MessageValidator<Number>(property.getConverters(), property) {

            @Override
            public String getErrorMessage(String value)
            {
                // The message uses the field's current twips converted back to pixels, giving a
                // bare number rather than the typed text with its unit.
                return super.getErrorMessage( Double.toString( Unit.PIXEL.fromTwips( measureField.getTwips() ) ) );
            }
        };

        vf.setValidator(vd);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        label.setEnabled( enabled );
        measureField.setEnabled( enabled );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        label.setToolTipText( text );
        measureField.setToolTipText( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JLabel getTitleLabel()
    {
        return label;
    }

    /**
     * Bind the field to the model.
     */
    private void bind()
    {
        measureField.getValueField().addFocusListener( new FocusAdapter() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void focusGained( FocusEvent e )
            {
                scheduleUpdate();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void focusLost( FocusEvent e )
            {
                // A pending timer is stopped so the update is not repeated after the focus-loss
                // update below.
                focusTimer.stop();
                valueChanged();
                notifyChanged();
            }
        } );

        measureField.addPropertyChangeListener( "twips", new PropertyChangeListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                Object newVal = evt.getNewValue();

                if( newVal instanceof Integer )
                {
                    Integer ni = (Integer) newVal;

                    // The value is stored as a Float in pixels; non-Integer events leave the
                    // property as it was.
                    property.setValue(Float.valueOf( (float) Unit.PIXEL.fromTwips( ni.intValue() ) ) );
                }
                // This checks the editor panel, not the value field; edits in the value field are
                // reported by its focus listener and the timer.
                if( isFocusOwner() )
                {
                    valueChanged();
                    notifyChanged();
                }
            }
        } );
    }

    /**
     * Stops a running focus timer and starts it again if the value field has the focus.
     */
    protected void scheduleUpdate()
    {
        if( focusTimer.isRunning() )
        {
            focusTimer.stop();
        }
        ValidationField c = measureField.getValueField();

        // The timer is started again only while the value field owns focus, so leaving the field
        // cancels a pending delayed update.
        if( !c.isFocusOwner() )
        {
            return;
        }
        focusTimer.start();
    }
}
