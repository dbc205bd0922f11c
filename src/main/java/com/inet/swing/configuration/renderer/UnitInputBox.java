/*
 * Edits a number through a formatted text field next to a unit combo box, and stores the value in
 * the unit whose factor is 1. The shown number is the stored base value times the selected unit's
 * factor. Typing divides the shown number by that factor to get the base value. Switching units
 * multiplies the base value by the new factor and writes the result into the field, while
 * insertGuard suppresses the change event this causes. The number of fraction digits kept for each
 * unit is worked out once from its factor.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.swing.configuration.util.FormattedTextBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.DocumentListener;

/**
 * A combination of input box and unit selector
 *
 */
public class UnitInputBox extends JComponent {
    private static final long serialVersionUID = 1L;

    private FormattedTextBox numericField;
    private JComboBox<UnitConfigProperty.Unit> unitField;
    private LocalBehavior changeListener = new LocalBehavior();
    /**
     * Integer selects an integer format and makes getValue truncate to int.
     */
    private final Class numberClass;

    /**
     * The unit the field is currently shown in; stays null if no unit has factor 1.
     */
    private UnitConfigProperty.Unit currentUnit = null;
    /**
     * The base unit. If no unit has factor 1, it is whatever the combo selected when items were
     * added, which is the first item.
     */
    private UnitConfigProperty.Unit defaultUnit = null;
    private Number baseNumericValue = 0; // the currently stored value in default (base) unit
    private NumberFormat numberInstance = NumberFormat.getNumberInstance();
    /**
     * True only while a unit switch writes the converted number into the field.
     */
    private boolean insertGuard = false;
    /**
     * Unit to the number of fraction digits its values are rounded to.
     */
    private HashMap<UnitConfigProperty.Unit, Double> roundingFactors = new HashMap<>();

    /**
     * Create an input box with adjacent unit
     *
     * @param units The defined units. The one with factor 1 is the base unit
     * @param numberClass Class of the underlying value; Integer values are returned as Integer
     */
    public UnitInputBox(List<UnitConfigProperty.Unit> units, Class numberClass) {
        this.numberClass = numberClass;

        // Sets the fraction digits on the default number format. For Integer the format is
        // replaced below, so these digits do not apply there.
        calculateRoundingFactors(units);

        setLayout(new BorderLayout());
        if (numberClass == Integer.class) {
            numberInstance = NumberFormat.getIntegerInstance();
        }
        numberInstance.setGroupingUsed(false);
        numericField = new FormattedTextBox(numberInstance, null);
        numericField.addPropertyChangeListener("valueChange", changeListener);
        numericField.setName("UnitInputBox_numericField");
        unitField = new JComboBox<>();
        for (UnitConfigProperty.Unit unit : units) {
            unitField.addItem(unit);
            if (unit.getFactor() == 1) {
                unitField.setSelectedItem(unit);
                currentUnit = unit;
            }
        }
        defaultUnit = unitField.getItemAt(unitField.getSelectedIndex());
        unitField.setEditable(false);
        unitField.addActionListener(changeListener);
        unitField.setName("UnitInputBox_unitfield");

        add(numericField, BorderLayout.CENTER);
        add(unitField, BorderLayout.EAST);
    }

    /**
     * Factor above 1 gives 0 digits and factor 1 gives 2. A smaller factor adds one digit per
     * multiplication by 10 until it reaches 0.5. For example, 0.001 goes to 0.01, 0.1 and then 1,
     * which gives 5 digits. A factor of 0.5 keeps 2.
     */
    private void calculateRoundingFactors(List<UnitConfigProperty.Unit> units) {
        double maxRounding = 0;
        for (int i = 0, c = units.size(); i < c; i++) {
            UnitConfigProperty.Unit unit = units.get(i);
            double cFactor = unit.getFactor();
            double cRounding = 2;
            double cRoundingFactor = cFactor;

            if (cRoundingFactor > 1) {
                cRounding = 0;
            } else if (cRoundingFactor < 1) {
                while (cRoundingFactor < 0.5) {
                    cRoundingFactor *= 10;
                    cRounding++;
                }
            }
            maxRounding = Math.max(maxRounding, cRounding);
            roundingFactors.put(unit, cRounding);
        }
        // The display format allows as many fraction digits as the most precise unit needs.
        numberInstance.setMaximumFractionDigits((int)maxRounding);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        numericField.setToolTipText(text);
        unitField.setToolTipText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        numericField.setEnabled(enabled);
        unitField.setEnabled(enabled);
    }

    /**
     * The value is stored as the base value as given, with no conversion or rounding.
     */
    public void setValue(Number value) {
        numericField.setValue(value);
        baseNumericValue = value;
    }
    
    /**
     * Returns null when the field holds no number. Integer values are truncated, so 2.7 becomes 2.
     */
    public Object getValue() {
        if (numberClass == Integer.class && baseNumericValue != null) {
            return baseNumericValue.intValue();
        }
        return baseNumericValue;
    }

    /**
     * The listener fires on every text edit of the numeric field.
     */
    public void addDocumentListener(DocumentListener l) {
        numericField.addDocumentListener(l);
    }

    /**
     * Behavior Class
     */
    class LocalBehavior implements ActionListener, PropertyChangeListener {

        private void changeValues(Object source) {
            if (source == unitField) { // Unit changed: read current field, convert and display
                UnitConfigProperty.Unit selectedUnit = (UnitConfigProperty.Unit)unitField.getSelectedItem();
                //Unit changed: a) set value in display unit b) callback to parent
                if (currentUnit == selectedUnit) {
                    return;
                }
                if (baseNumericValue == null) {
                    currentUnit = selectedUnit;
                    return;
                }
                // For example, base 1234.5678 with a unit of factor 0.001 gives 1.2345678. With 5
                // digits for that unit it is shown as 1.23457.
                double value = baseNumericValue.doubleValue() * selectedUnit.getFactor();
                double rndFactor = Math.pow(10, roundingFactors.get(selectedUnit));
                double rvalue = (double)Math.round(value*rndFactor) / rndFactor;
                // Without the guard, the field's change event would convert the rounded display
                // back into the base value and lose precision.
                insertGuard = true;
                numericField.setValue(rvalue);
                insertGuard = false;
                currentUnit = selectedUnit;
            } else { // Number changed: read value and present the base value
                if (insertGuard) { // ignore calls from the unit selection
                    return;
                }
                Object value = numericField.getValue();
                if (value instanceof Number) {
                    double numberValue = ((Number)value).doubleValue();
                    UnitConfigProperty.Unit selectedUnit = (UnitConfigProperty.Unit)unitField.getSelectedItem();
                    // For example, 2 typed with a unit of factor 0.001 gives base 2000. Rounding
                    // uses the base unit's digits, so 1 with factor 60 becomes 0.02.
                    double baseValue = numberValue / selectedUnit.getFactor();
                    // now limit the baseValue numeric precision
                    double rndFactor = Math.pow(10, roundingFactors.get(defaultUnit));
                    double rvalue = (double)Math.round(baseValue*rndFactor) / rndFactor;
                    baseNumericValue = rvalue;

                } else {
                    // A non-number entry, such as empty text, clears the stored value and asks the
                    // field to fire its change event.
                    baseNumericValue = null;
                    numericField.fireChangeUpdateEvent();
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The combo box is the source here, so the unit branch runs.
            changeValues(e.getSource());
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // The numeric field is the source here, so the number branch runs.
            changeValues(e.getSource());
        }

    }
}
