package com.inet.report.editor.widgets;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.units.Unit;
import com.inet.report.validation.ValidationField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Implements a combobox for selecting a unit + a Textfield for the value.
 */
public class UnitInputBox extends JComponent
{

    private static final long serialVersionUID = 1L;

    /**
     * twips is the stored value. The text field only shows it converted into the unit selected in
     * the combobox.
     */
    private int twips;

    private JComboBox unitBox;

    private ValidationField valueField;

    private ListenerHandler listener = new ListenerHandler();

    /**
     * Name of the property change fired when the value in twips changes.
     */
    public static final String TWIPS_PROPERTY = "twips";

    /**
     * Default number format of the textfield.
     */
    private static DecimalFormat defaultFormat = new DecimalFormat( "#.##" );

    /**
     * Creates a new instance of this component which selects a unit and a value.
     */
    public UnitInputBox()
    {
        this( 10, defaultFormat );
    }

    /**
     * Creates a new instance of this component which selects a unit and a value.
     */
    public UnitInputBox(int twips, DecimalFormat defaultFormat)
    {
        setLayout( new BorderLayout() );

        // The constructor parameter shadows the static defaultFormat, so the field starts with the
        // passed format. updateFormat later falls back to the static one.
        valueField = new ValidationField( defaultFormat, null );
        valueField.addActionListener( listener );
        valueField.addKeyListener( listener );
        valueField.addFocusListener( listener );
        valueField.setName( "UnitInputBox_textfield" );

        // There is one item per Unit constant, in enum order. The combobox selects the first item,
        // so getSelectedItem is not null as long as Unit has constants.
        Vector<UnitItem> units = new Vector<>();
        for( Unit u : Unit.values() )
        {
            units.add( new UnitItem( u ) );
        }
        unitBox = new JComboBox( units );
        unitBox.setEditable( false );
        unitBox.addActionListener( listener );
        unitBox.addFocusListener( listener );
        unitBox.setName( "UnitInputBox_unitfield" );

        add( valueField, BorderLayout.CENTER );
        add( unitBox, BorderLayout.EAST );

        setTwips( twips );
    }

    /**
     * Updates the number format of the input box to represent the actual value of {@link #twips} in {@link Unit} of the
     * combobox.
     */
    void updateFormat()
    {
        UnitItem itm = (UnitItem)unitBox.getSelectedItem();
        Unit u = itm.getUnit();

        // This only converts for display; twips itself is not changed by switching units.
        double val = u.fromTwips( twips );

        // Example: a value of 12.345 is shown as "12.3" in MM or POINT, "12.35" in CM or INCH, and
        // "12" in TWIPS.
        DecimalFormat f = defaultFormat;
        if( u.equals( Unit.MM ) )
        {
            f = new DecimalFormat( "#####0.#" );
        }
        else if( u.equals( Unit.CM ) )
        {
            f = new DecimalFormat( "#####0.##" );
        }
        else if( u.equals( Unit.INCH ) )
        {
            f = new DecimalFormat( "#####0.##" );
        }
        else if( u.equals( Unit.POINT ) )
        {
            f = new DecimalFormat( "#####0.#" );
        }
        else if( u.equals( Unit.TWIPS ) )
        {
            f = new DecimalFormat( "#####0" );
        }

        // The format is set before the value so that the value is rendered with the new precision.
        valueField.setFormat( f );
        valueField.setValue( val );
    }

    /**
     * Updates the value in twips from the value in the valueField and fires a property change.
     */
    void updateValue()
    {
        // The old value is kept so that the event carries it. firePropertyChange sends nothing
        // when the old and new ints are equal.
        int oldTwips = twips;
        Object val = valueField.getValue();
        // A non-Number value, such as empty or unparsable text, leaves twips unchanged and fires
        // no event.
        if( val instanceof Number )
        {
            twips = ( ( (UnitItem)unitBox.getSelectedItem() ).getUnit().toTwips( ( (Number)val ).doubleValue() ) );
            firePropertyChange( TWIPS_PROPERTY, oldTwips, twips );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        valueField.setToolTipText( text );
        unitBox.setToolTipText( text );
    }

    /**
     * Handles all changes of the {@link UnitInputBox}.
     */
    class ListenerHandler implements ActionListener, FocusListener, KeyListener
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // A unit change only re-renders the stored twips in the new unit. Only edits in the
            // text field recompute twips.
            if( e.getSource() == unitBox )
            {
                updateFormat();
            }
            else
            {
                updateValue();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void focusGained( FocusEvent e )
        {
            // nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void focusLost( FocusEvent e )
        {
            if( e.getSource() == unitBox )
            {
                updateFormat();
            }
            else
            {
                // The typed value is committed before reformatting. In the reverse order the field
                // would be overwritten with the previous twips and the input lost.
                updateValue();
                updateFormat();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void keyPressed( KeyEvent e )
        {
            // nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void keyReleased( KeyEvent e )
        {
            if( e.getSource() == unitBox )
            {
                updateFormat();
            }
            else
            {
                // Every key release in the text field recomputes twips, so listeners get changes
                // while the user is typing.
                updateValue();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void keyTyped( KeyEvent e )
        {
            // nothing
        }

    }

    /**
     * Returns the value in twips.
     * 
     * @return the value in twips.
     */
    public int getTwips()
    {
        return twips;
    }

    /**
     * Sets the value in twips.
     * 
     * @param twips the value in twips.
     */
    public void setTwips( int twips )
    {
        // This only re-renders the value and fires no TWIPS_PROPERTY change.
        this.twips = twips;
        updateFormat();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        valueField.setEnabled( enabled );
        unitBox.setEnabled( enabled );
    }

    /**
     * Sets the unit of the value.
     * 
     * @param unit the unit as {@link Unit} enum value.
     */
    public void setUnit( Unit unit )
    {
        // A fresh item matches the listed one because UnitItem equality compares unit names. A
        // unit not in the list leaves the selection unchanged.
        unitBox.setSelectedItem( new UnitItem( unit ) );
    }

    public ValidationField getValueField()
    {
        return valueField;
    }

    private static class UnitItem
    {
        private final Unit unit;

        public UnitItem( Unit unit )
        {
            this.unit = unit;
        }

        public Unit getUnit()
        {
            return unit;
        }

        @Override
        public String toString()
        {
            // The unit's toString is used as the message key for the displayed label.
            return LicenseMessages.getInstance().getMsg( unit.toString() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object obj )
        {
            if( obj instanceof UnitItem )
            {
                UnitItem o = (UnitItem)obj;
                // Equality and hashCode both use only the enum name, so the two stay consistent.
                return (unit.name().equals( o.getUnit().name() ));
            }

            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            return unit.name().hashCode();
        }

    }

}
